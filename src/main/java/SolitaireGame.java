/*
 * Runs one game of three-peak solitaire on a MIDP canvas. Each deal places 28 cards in four
 * overlapping rows and keeps the rest as a stock. A digit key removes an uncovered card one rank
 * away from the face-up card, and * turns the next stock card. Streaks, cleared peaks, leftover
 * time and leftover cards are scored. The loop in run() calls updateState for timed changes
 * (timer, bonuses, demo, confetti), then applies the key that keyPressed queued through handleKey.
 * When needsRepaint is set, drawScreen renders into an off-screen image, copies it into a second
 * buffer, and paint blits that buffer. A round goes deal, play, markFinished, bonus tally, then
 * another deal or midlet.showResult; pause and resume shift the stored timestamps so the clocks
 * freeze.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A card is an int 0–51: card / 13 picks the suit image and card % 13 picks the rank index into
 * ranks. The value -1 marks an empty slot in layout.
 */
final class SolitaireGame implements Runnable {
    
    /**
     * Shared slots filled by loadImages from "/0.png" to "/11.png". As used below: 0 is the suit
     * strip, 1 the rank strip, 2 the background, 3/6/5 the three timer-bar stages, 4 the card
     * back, 7 the falling peak piece, and 8/9 the sound on/off icons.
     */
    public static Image[] images;

    private static Image suitImages[]; // масти
    /**
     * drawCard uses entries 0–12 for suits 1 and 3 and entries 13–25 for suits 0 and 2.
     */
    private static Image rankImages[]; // ранги в двух цветах

    /**
     * The constructor reallocates the shared images array, so images[0] is null when newGame runs
     * at the end. That makes newGame skip its first drawScreen until loadImages has filled the
     * slots.
     */
    public SolitaireGame(Application midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        // Five rows by eleven columns, though deal fills only rows 0–3 and columns 0–9. The
        // always-empty row 4 and column 10 let the coverage test read layout[y + 1][x + 1] without
        // a bounds check.
        layout = new int[5][11];
        cards = new int[52];
        // Fifteen confetti pieces, each stored as {x, y} in pixels. A y at or beyond screenHeight
        // + 15 marks the slot as free for reuse.
        confetti = new int[15][2];
          
        images = new Image[12];

        loadSounds();
        suitImages = new Image[4];
        rankImages = new Image[26];
        newGame();
    }
    
    /**
     * Returns true if any load failed. Only null slots are attempted, so calling again retries
     * just the missing images and ticks the loader once per success.
     */
    public boolean loadImages() {
        boolean failed = false;
        int k;
        for (int q = 0; q < images.length; ++q) {
            if (images[q] == null) {
                try {
                images[q] = Image.createImage("/" + q + ".png");
                midlet.tickLoader();
                } catch (Exception e) {
                    failed = true;
                }
            }
        }
        // ранги вырезаются из общей картинки
        for (k = rankImages.length - 1; k >= 0; --k) {
            if (rankImages[k] == null && images[1] != null) {
                try {
                    rankImages[k] = Image.createImage(9, 9);
                    rankImages[k].getGraphics().drawImage(images[1], -9 * k, 0, Graphics.TOP | Graphics.LEFT);
                midlet.tickLoader();
                } catch (Exception e) {
                    failed = true;
                }
            }
        }
        // масти вырезаются из общей картинки
        for (k = suitImages.length - 1; k >= 0; --k) {
            if (suitImages[k] == null && images[0] != null) {
                try {
                    suitImages[k] = Image.createImage(7, 7);
                    suitImages[k].getGraphics().drawImage(images[0], -7 * k, 0, Graphics.TOP | Graphics.LEFT);
                midlet.tickLoader();
                } catch (Exception e) {
                    failed = true;
                }
            }
        }
        return failed;
    }
    
    /**
     * Does nothing for an empty slot (-1). A face-down card is the back image; a face-up card is a
     * white body with a one-pixel outline plus rank and suit glyphs.
     */
    private void drawCard(int card, int x, int y, boolean up) {
        if (card < 0)
            return;
        if (!up){
            offImg.drawImage(images[4], x, y, Graphics.TOP | Graphics.LEFT);
            
                }
        else {
            
            // The outline is four 1-pixel strips that each stop one pixel short of the ends, so
            // the four corner pixels stay unpainted.
            int w = Application.cardWidth, h = Application.cardHeight - 1;
            offImg.setColor(0xFFFFFF);
            offImg.fillRect(x + 1, y + 1, w - 1, h - 1);
            offImg.setColor(0x000000);
            offImg.fillRect(x + 1, y + 0, w - 1, 1);
            offImg.fillRect(x + 1, y + h, w - 1, 1);
            offImg.fillRect(x + 0, y + 1, 1    , h - 1);
            offImg.fillRect(x + w, y + 1, 1    , h - 1);
                     
            // The rank index plus 13 when the suit is even. For example, card 27 has rank 1 and
            // suit 2, giving entry 14, while card 14 has rank 1 and suit 1, giving entry 1.
            offImg.drawImage(rankImages[ (card % 13) + 13 * (1 - (card / 13) % 2) ], x + 1 + 3, y + 1 + 4, Graphics.TOP | Graphics.LEFT);
            offImg.drawImage(suitImages[ card / 13 ], x + 2 + 3, y + 11 + 5, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Blits only the finished copy in buffer, never offImage while it is being drawn. Draws
     * nothing unless the canvas is the current, shown displayable, and fills the screen with white
     * before the buffers exist.
     */
    public void paint(Graphics g) {
        if (canvas.isShown() && Application.display.getCurrent() == canvas) {
            if ( buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Application.screenWidth, Application.screenHeight);
            }
        }
    }

    /**
     * Clears needsRepaint first, so a change flagged while the frame is being drawn still triggers
     * the next one. Any exception aborts the frame silently, and buffered keeps the previous
     * image.
     */
    private void drawScreen() {
        try {
            
        needsRepaint = false;
        offImg.setFont(Application.boldFont);
        offImg.setColor(0x000000);
        offImg.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        // For the moment after the bonus round begins, the frame shows only the background and
        // this message, and the board is skipped.
        if (bonusRoundBanner != null) {
            offImg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            offImg.setColor(0xff0000);
            offImg.drawString(bonusRoundBanner, Application.screenWidth / 2, 62, Graphics.TOP | Graphics.HCENTER);
            buffered.drawImage(offImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int bonusY = 0;
        // A peak bonus amount replaces the round label and score at the top until bonusUntil
        // passes.
        if (entryBonus != null) {
            offImg.setColor(0xff0000);
            offImg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            offImg.drawString(entryBonus, Application.screenWidth / 2, bonusY, Graphics.TOP | Graphics.HCENTER);
            offImg.setFont(Application.boldFont);
        } else {
            if (blinkBonusBit) { 
                offImg.setColor(0xff0000); 
            }
            else {
                offImg.setColor(0x000000); 
            }
            // A zero score shows the label text instead of the digit 0. The color was already
            // chosen by blinkBonusBit, which flips on each pass during the bonus tally.
            String score = this.score == 0 ? "Счет" : Integer.toString(this.score);
            offImg.drawString(score, Application.screenWidth - score.length(), 0, Graphics.TOP | Graphics.RIGHT);
            // round reaches 3 only in the extra round that deal grants after a victory.
            if (round >= 3) {
                offImg.setColor(0xff0000);
                offImg.drawString("Бонус", 1, bonusY, Graphics.TOP | Graphics.LEFT);
            } else {
            offImg.setColor(0x000000); 
            offImg.drawString("Раунд " + round, 1, bonusY, Graphics.TOP | Graphics.LEFT);
            }
        }
        int timerY = Application.timerY;
        int timerX = Application.timerX;
        
        // полоса таймера укорачивается по мере истечения времени
        if (timerEnabled) {
            // The clip's right edge moves left as time runs out. For example, with a 100-pixel
            // bar, timerSet 180000 and timeSince 45000, the edge sits at timerX + 75.
            offImg.setClip(0, 0, (int) (timerX + (timerSet - timeSince) * images[3].getWidth() / timerSet), Application.screenHeight);
        }
        
        // Picks the bar image by elapsed time: image 3 for the first half, image 6 up to three
        // quarters, and image 5 for the last quarter.
        if (timerEnabled && timeSince >= timerSet / 2) {
            if (timeSince < (3 * timerSet) / 4) {
                offImg.drawImage(images[6], timerX, timerY, Graphics.TOP | Graphics.LEFT);
            } else {
                offImg.drawImage(images[5], timerX, timerY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            offImg.drawImage(images[3], timerX, timerY, Graphics.TOP | Graphics.LEFT);
        }
        offImg.setClip(0, 0, Application.screenWidth, Application.screenHeight);
        
        // Names the two ranks that match the face-up card. For face-up card 14, the rank index is
        // 1 ("K"), so the hint offers ranks[2] = "Q" and ranks[0] = "A".
        if (Application.hintsOn && pileFaceUp >= 0 && finishedAt == 0) {
            if (blinkOn) {
                offImg.setColor(0xff0000);
            } else {
            offImg.setColor(0x000000);
            }
            String hint = "Взять " + ranks[(cards[pileFaceUp] + 1) % 13] + " или " + ranks[(cards[pileFaceUp] + 12) % 13];
            offImg.drawString(hint, Application.screenWidth / 2, timerY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (!victory) {
            
                        // groupClearTime is measured from entryStart. While a peak is still within
                        // fallDuration of being cleared, its pieces drop from y 0 toward the final
                        // startY.
                        for (int j = 0; j < 3; ++j) {
                if (groupClearTime[j] != 0) {
                    int startY = Application.screenHeight - Application.cardHeight - 10;
                    if (groupClearTime[j] + fallDuration > System.currentTimeMillis() - entryStart) {
                        // Linear drop. For example, 1350 ms into the 2700 ms fall puts the pieces
                        // at half of the final startY.
                        startY = (int)(startY * (System.currentTimeMillis() - entryStart - groupClearTime[j]) / fallDuration);
                    }
                    for (int i = 0; i < 3; ++i) {
                        // Peak j is centred at (2j + 1)/6 of the screen width, so peaks 0, 1 and 2
                        // sit at 1/6, 3/6 and 5/6, with three pieces stacked 16 px apart.
                        offImg.drawImage(images[7], Application.screenWidth * (1 + j * 2) / 6, startY - i * 16 + 10 - 25, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        } else {
            // After a victory, the confetti pieces replace the peak pieces and are moved each pass
            // by updateState.
            for (int i = confetti.length - 1; i >= 0; --i) {
                offImg.drawImage(images[7], confetti[i][0], confetti[i][1], Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        
        int z = Application.boardTop;
        int w = Application.cardGap;
        
        Font savedFont = offImg.getFont();
        offImg.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        // Rows are drawn top to bottom so each lower row overlaps the one above it. Row 4 and
        // column 10 are skipped because they are always empty.
        for (int y = 0; y < layout.length - 1; ++y) {
            for (int x = layout[y].length - 2; x >= 0; --x) {
                // Each row starts half a card further left than the row above: row 3 column 0 sits
                // at 0 card widths, row 0 column 0 at 1.5. A card is face up only when both cards
                // below it, at x and x + 1, are empty.
                drawCard(layout[y][x], Application.edgePadding + Application.cardWidth * (2 * x + 3 - y) / 2, z + w * y, layout[y + 1][x] < 0 && layout[y + 1][x + 1] < 0);
                
                // Each uncovered card gets a label with the key that takes it: keys 1–9 for
                // columns 0–8 and key 0 for column 9. During the demo, the column being pressed is
                // drawn red on odd blink counts.
                if (finishedAt == 0 && layout[y][x] >= 0 && layout[y + 1][x] < 0 && layout[y + 1][x + 1] < 0) {
                    if (x == blinkColumn && demoBlinkCount % 2 == 1) {
                        offImg.setColor(0xFF0000);
                    }
                    if (x == 9) {
                        offImg.drawString("0", Application.edgePadding + Application.cardWidth * (2 * x + 3 - y + 1) / 2, z + w * y + Application.cardHeight + 2, Graphics.TOP | Graphics.HCENTER);
                    } else {
                    offImg.drawString("" + (x + 1), Application.edgePadding + Application.cardWidth * (2 * x + 3 - y + 1) / 2, z + w * y + Application.cardHeight + 2, Graphics.TOP | Graphics.HCENTER);
                }
                    if (x == blinkColumn) {
                        offImg.setColor(0x000000);
                    }
                }
            }
        }
        offImg.setFont(savedFont);
        int pileY = Application.screenHeight - Application.cardHeight - Application.pileBottomMargin;
        
        // pileFaceUp indexes the face-up card in cards, and indexes below it are the face-down
        // stock. The stock is split into two fans, with pileFaceUp / 2 cards on the right and the
        // rest on the left; for example, 23 gives 11 on the right and 12 on the left.
        if (pileFaceUp >= 0) {
            int spacing = 4;
            int x = (Application.screenWidth - Application.cardWidth) / 2 + Application.pileOffsetX;
            for (int i = pileFaceUp / 2 - 1; i >= 0; --i) {
                drawCard(0, x + Application.cardWidth + 2 + i * spacing, pileY, false);
            }
            for (int i = (pileFaceUp - pileFaceUp / 2) - 1; i >= 0; --i) {
                drawCard(0, x - Application.cardWidth - 2 - i * spacing, pileY, false);
            }
            // взятая с раскладки карта летит к колоде
            drawCard(cards[pileFaceUp], (x * (animationFrames - takeStep) + (1 + (Application.cardWidth + 2)  * (2 * takenColumn + 3 - takenRow) / 2) * takeStep) / animationFrames, (pileY * (animationFrames - takeStep) + (20 + w * takenRow) * takeStep) / animationFrames, true);
        }
        // After *, the old face-up card slides from pileY toward the bottom edge as drawStep
        // counts down, and it is no longer drawn once drawStep reaches 0.
        if (drawStep > 0 && movingCard >= 0) {
            drawCard(movingCard, (Application.screenWidth - Application.cardWidth) / 2, (Application.screenHeight * (animationFrames - drawStep) + pileY * drawStep) / animationFrames, true);
        }
        
        // At most one of these is shown: the banner, the no-more-matches prompt when only the
        // face-up card is left, or the time-up notice.
        if (banner != null) {
            offImg.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            offImg.setColor(0xFF0000);
            drawBanner(offImg, banner);
        }
        else if (!victory && finishedAt != 0 && pileFaceUp == 0 && (!timerEnabled || timeSince < timerSet)) {
            drawMessageBox(offImg, "Соответствий больше нет. Нажмите любую клавишу, чтобы продолжить.");
        }
                 else if (!victory && finishedAt != 0 && pileFaceUp > 0 && timerEnabled && timeSince >= timerSet) {
            drawMessageBox(offImg, "Время вышло");
        }
        // During the demo, hints[demoStep] explains the move that is about to be made.
        if (Application.helpOn && demoStep >= 0) {
            drawMessageBox(offImg, hints[demoStep]);
        }
        // The sound-state icon stays visible for one second after # toggles sound.
        if (modeFlashAt + 1000 > System.currentTimeMillis()) {
            if (Application.soundOn) {
                offImg.drawImage(images[8], Application.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            } else {
                offImg.drawImage(images[9], Application.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            }
        }
        buffered.drawImage(offImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch(Exception e){}
    }
    
    /**
     * Saves the caller's clip and then clips to the banner box. Repainting the background inside
     * the box first erases any earlier banner text before the outline and new text are drawn.
     */
    private void drawBanner(Graphics g, String banner) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int w = Application.smallFont.stringWidth(banner) + 10;
        int h = Application.smallFont.getHeight();
        g.setClip((Application.screenWidth - w) >> 1, Application.bannerY, w, h);
        g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.drawRect(((Application.screenWidth - w) >> 1) + 1, Application.bannerY + 1, w - 2, h - 2);
        g.setColor(0xff0000);
        g.drawString(banner, Application.screenWidth >> 1, Application.bannerY, Graphics.TOP | Graphics.HCENTER);
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    /**
     * Wraps text at spaces so each line fits the screen width in the small font. It then draws a
     * dark-blue box at the top of the screen, sized to the widest line, with each line centred in
     * white.
     */
    private void drawMessageBox(Graphics g, String text) {
        
        String[] lines = new String[10];
        int k = 0;
        g.setFont(Application.smallFont);
        // Takes the last space and backs up to earlier spaces until the prefix fits. The rest
        // becomes the new text, and the final remainder is the last line; lines holds up to 10 of
        // them.
        while(g.getFont().stringWidth(text) > Application.screenWidth) {
            int n = text.lastIndexOf(' ');
            while(g.getFont().stringWidth(text.substring(0, n)) > Application.screenWidth) {
                n = text.lastIndexOf(' ', n - 1);
            }
            lines[k++] = text.substring(0, n).trim();
            text = text.substring(n).trim();
        }
        lines[k++] = text.trim();
        
        int maxWidth = 0;
        for (int i = 0; i < k; ++i) {
            if (maxWidth < g.getFont().stringWidth(lines[i])) {
                maxWidth = g.getFont().stringWidth(lines[i]);
            }
        }
        
        int lineHeight = g.getFont().getHeight();
        g.setColor(0);
        g.drawRect((Application.screenWidth - maxWidth) / 2 - 3, 0, maxWidth + 5, k * lineHeight + 5);
        g.setColor(0x0000aa);
        g.fillRect((Application.screenWidth - maxWidth) / 2 - 2, 1, maxWidth + 4 + 1, k * lineHeight + 4 + 1);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < k; ++i) {
            g.drawString(lines[i], (Application.screenWidth - g.getFont().stringWidth(lines[i])) / 2, i * lineHeight + 3, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Runs until stopped is set. Timers read the wall clock, so time keeps passing while the
     * canvas is hidden unless pause() was called.
     */
    public void run() {
        frameDelay = 0;
        stopped = false;
        needsRepaint = true;
        startedAt = System.currentTimeMillis();
        while(!stopped) {
            // Called at the start of every pass, including passes while the canvas is hidden.
            Application.instance.refreshMainScreen();
            Displayable c = Application.display.getCurrent();
            // Sleeps 100 ms per pass while another screen is current, so hidden time skips game
            // updates without spinning.
            if (c != canvas || !canvas.isShown()) {
                try {
                    Thread.sleep(100);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            c = Application.display.getCurrent();
            if (c != canvas || !canvas.isShown()) {
                continue;
            }
            // Applying the queued key after updateState keeps the move logic on this loop's
            // thread. keyPressed on the event thread only stores the key.
            updateState();
            if (pendingKey != 0) {
                handleKey(pendingKey);
                pendingKey = 0;
            }
            c = Application.display.getCurrent();
            if (needsRepaint) {
            boolean canPaint = c == canvas && canvas.isShown();
            if (canPaint) {
            
                drawScreen();
                
                canvas.repaint();
                canvas.serviceRepaints();
            }
            }
            Thread.yield();
            // Busy-waits with yields for frameDelay ms; updateState resets frameDelay to 0 on
            // every call.
            if (frameDelay > 0) {
                long t = System.currentTimeMillis();
                while(t + frameDelay > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        }
    }
    
    /**
     * Advances every time-driven part of the game by one pass and sets needsRepaint whenever
     * something visible changes. In demo mode it returns early after scripting the moves.
     */
    private void updateState() {
        long t;
        frameDelay = 0;
        t = System.currentTimeMillis();
        if (t > bonusRoundBannerUntil) {
            bonusRoundBanner = null;
            needsRepaint = true;
        }
        // Animations advance one step per pass. With animationFrames 2, a move is drawn mid-flight
        // for just one pass.
        if (takeStep > 0) {
            takeStep--;
            needsRepaint = true;
        }
        if (drawStep > 0) {
            drawStep--;
            needsRepaint = true;
        }
        // For 3 s after blinkStart, the hint alternates every 500 ms: red during 0–499, 1000–1499
        // and 2000–2499 ms, black at other times and afterwards.
        if (Application.hintsOn) {
        long delta = t - blinkStart;
        boolean b = delta < 3000 && (delta / 500) % 2 == 0;
        if (blinkOn != b) {
            blinkOn = b;
            needsRepaint = true;
        }
        }
        
        if (timerEnabled && timerActive && !isDemo && !victory && finishedAt == 0 && (timerSet - timeSince) * images[3].getWidth() / timerSet != (t - entryStart) * images[3].getWidth() / timerSet) {
            long now = t - entryStart;
            // Plays track 3 when elapsed time crosses half or three quarters of timerSet, which is
            // 90000 and 135000 ms with the default 180000.
            if (timeSince < timerSet / 2 && now >= timerSet / 2 || timeSince < 3 * timerSet / 4 && now >= timerSet * 3 / 4) {
                SolitaireGame.playTrack(3);
            }
            timeSince = now;
            // Time is clamped to timerSet at expiry, so the bar is empty and the time bonus cannot
            // add anything.
            if (timeSince >= timerSet) {
                SolitaireGame.playSound(4);
                timeSince = timerSet;
                markFinished();
            }
            needsRepaint = true;
        }
        // Keeps repainting while any peak is still falling, plus 200 ms so its final position gets
        // drawn.
        for (int i = 0; i < 3; i++) {
            if (groupClearTime[i] != 0 && groupClearTime[i] + fallDuration + 200 > t - entryStart) {
                needsRepaint = true;
            }
        }
        if (modeFlashAt != 0 && modeFlashAt + 1000 < t && modeFlashAt + 1250 < t) {
            needsRepaint = true;
        }
        // While a peak bonus is shown, vibrate is attempted every pass; its own throttle limits
        // how often it fires.
        if (entryBonus != null) {
            if (bonusActive) {
            if (Application.vibrationOn) {
                    SolitaireGame.vibrate(50);
                }
            }
            if (bonusUntil < t) {
                entryBonus = null;
                needsRepaint = true;
                bonusActive = false;
            }
        }
        // Demo script: nothing happens for 3.5 s after entryTime, and the return below skips all
        // normal play logic.
        if (isDemo && entryTime + 3500 < t) {
            needsRepaint = true;
            // keySequence is read at demoStep, which counts down from 4. The order played is '4',
            // then '5', then three * presses, and an entry is set to 0 once pressed.
            if (demoStep >= 0 && keySequence[demoStep] != 0) {
                // A digit is pressed once its column has finished blinking; * is pressed at once.
                if (blinkColumn >= 0 && demoBlinkCount <= 0 || keySequence[demoStep] == Canvas.KEY_STAR) {
                    blinkColumn = -1;
                    handleKey(keySequence[demoStep]);
                    keySequence[demoStep] = 0;
                } else {
                    // перед нажатием цифры столбец несколько раз мигает
                    if (demoBlinkCount <= 0) {
                        // The target column blinks for 5 passes, red with a click on each odd
                        // count. KEY_NUM1 is '1', so '4' maps to column 3.
                        demoBlinkCount = 5;
                        blinkColumn = keySequence[demoStep] - Canvas.KEY_NUM1;
                    } else {
                        demoBlinkCount -= 1;
                    }
                    if (demoBlinkCount % 2 == 1) {
                        SolitaireGame.playSound(7);
                    }
                    frameDelay = 0;
                }
            } else if (takeStep == 0 && drawStep == 0 && entryTime + 5500 < t) {
                if (demoStep >= 0) {
                    demoStep -= 1;
                    entryTime = t;
                    // After the last hint, the board is cleared and the start banner is shown.
                    // entryTime moves back 1500 ms so the real game follows 1.5 s sooner.
                    if (demoStep < 0) {
                        entryTime -= 1500;
                        banner = "Начало игры";
                        
                        for (int i = 0; i < layout.length; i++) {
                            for (int j = 0; j < layout[i].length; j++) {
                                layout[i][j] = -1;
                            }
                        }
                        pileFaceUp = -1;
                    } else {
                        // Steps that only turn a stock card wait 2500 ms less.
                        if (keySequence[demoStep] == Canvas.KEY_STAR) {
                            entryTime -= 2500;
                        }
                    }
                } else {
                    // deal increments round, so this decrement keeps the demo deal from counting:
                    // newGame's round 0 becomes 1 for the demo, goes back to 0 here, and deal
                    // makes it 1 again.
                    banner = null;
                    round -= 1;
                    isDemo = false;
                    score = 0;
                    deal();
                    canvas.removeCommand(Application.nextCommand);
                    canvas.addCommand(Application.dealCommand);
                }
            }
            return;
        }
        // Runs only when the stock is empty and just the face-up card is left. If no uncovered
        // card matches it, the round ends and waits for a key.
        if (finishedAt == 0 && pileFaceUp == 0) {
            boolean hasDrop = false;
            outer:
            for (int y = layout.length - 2; y >= 0 ; --y) {
                
                for (int x = 0; x <= 9; ++x) {
                    if (layout[y][x] >= 0 && layout[y + 1][x] < 0 && layout[y + 1][x + 1] < 0
                            && (layout[y][x] % 13 == (cards[pileFaceUp] + 1) % 13
                                || layout[y][x] % 13 == (cards[pileFaceUp] + 12) % 13)) {
                        hasDrop = true;
                        break outer;
                    }
                }
            }
            if(!hasDrop) {
            markFinished();
            playSound(4);
            needsRepaint = true;
            }
        }
        if (victory) {
            needsRepaint = true;
            
            // Roughly every third pass, one free confetti slot (y at or past screenHeight + 15)
            // respawns at the top at a random x. Every piece then falls 6 px per pass.
            if ((random.nextInt() % 3) == 0) {
                int k = confetti.length - 1;
                while(k >= 0 && confetti[k][1] < Application.screenHeight + 15) {
                    --k;
                }
                if (k >= 0) {
                    confetti[k][0] = Math.abs(random.nextInt() % Application.screenWidth);
                    confetti[k][1] = 0;
                }
            }
            for (int k = confetti.length - 1; k >= 0; --k) {
                confetti[k][1] += 6;
            }
            // The victory banner changes to the round-over text 3 s after the finish, and the
            // tally waits until 6 s.
            if (finishedAt + 3000 < t && t < finishedAt + 6000) {
                banner = "Раунд окончен";
            }
            if (t < finishedAt + 6000) {
                return;
            }
            if (t < finishedAt + 6200) {
                checkSounds();
            }
            blinkBonusBit = !blinkBonusBit;
            // The time bonus runs one step per pass: +1000 ms and +100 points until the timer is
            // full. For example, 40 s left gives 40 passes and 4000 points.
            if (timerEnabled && timeSince < timerSet && Application.display.getCurrent() == canvas) {
                SolitaireGame.playSound(2);
                timeSince += 1000;
                score += 100;
                banner = "Бонус за время";
                bonusUntil = t + 1000;
                return;
            }
            // After the time bonus, the tally waits until bonusUntil before each card bonus.
            if (bonusUntil > t) {
                return;
            }
            // Each remaining card adds 1000 points, 1.5 s apart. The face-up card counts too,
            // since the loop runs down to -1; pileFaceUp 5 gives 6 bonuses, 6000 points.
            if (pileFaceUp >= 0) {
                SolitaireGame.playSound(2);
                --pileFaceUp;
                score += 1000;
                banner = "Бонус за карты";
                bonusUntil = t + 1500;
                return;
            }
            blinkBonusBit = false;
        }
        // Stuck with an empty stock: the game waits here for handleKey to acknowledge.
        if (pileFaceUp == 0 && finishedAt != 0 && (!timerEnabled || timeSince < timerSet)) {
            return;
        }
        // Three seconds after the finish, the game moves to the next deal or the result. A
        // timed-out round instead waits for a key unless it was a victory.
        if (finishedAt != 0 && finishedAt + 3000 < t && (!timerEnabled || timeSince < timerSet || victory)) {
            if (round >= roundLimit) {
                midlet.showResult();
            } else {
                deal();
            }
            
        }
    }
    
    /**
     * Records only the first pause, so repeated pause calls keep the original start time.
     */
    public void pause() {
        if (pauseStart == 0) {
            pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * Shifts each nonzero timestamp by the pause length, so the timer, banners, blinking and demo
     * waits resume where they stopped. groupClearTime is relative to entryStart and needs no
     * shift.
     */
    public void resume() {
        if (pauseStart != 0) {
            pauseStart = System.currentTimeMillis() - pauseStart;
            if (finishedAt != 0) {
                finishedAt += pauseStart;
            }
            if (entryStart != 0) {
                entryStart += pauseStart;
            }
            if (modeFlashAt != 0) {
                modeFlashAt += pauseStart;
            }
            if (entryTime != 0) {
                entryTime += pauseStart;
            }
            if (bonusUntil != 0) {
                bonusUntil += pauseStart;
            }
            if (blinkStart != 0) {
                blinkStart += pauseStart;
            }
            pauseStart = 0;
        }
    }

    /**
     * Grants the time and card bonuses at once, without the animated tally. For example, 30 s left
     * adds 3000 points and pileFaceUp 4 adds 5000. Moving finishedAt 10 s back puts it past the 3
     * s delay that updateState checks.
     */
    public void finishRound() {
        if (timerEnabled) {
            while (timeSince < timerSet) {
                timeSince += 1000;
                score += 100;
            }
        }
        while (pileFaceUp >= 0) {
            --pileFaceUp;
            score += 1000;
        }
        finishedAt -= 10000;
        if (round >= roundLimit) {
            midlet.showResult();
        } else {
            deal();
        }
    }

    /**
     * Runs on the event thread. It handles the # sound toggle directly and otherwise only stores
     * the key for the game loop.
     */
    public void keyPressed(int key) {
        // When fullFeatures is off, the fire action works the same as the deal command.
        if (canvas.getGameAction(key) == Canvas.FIRE && !Application.fullFeatures) {
            midlet.commandAction(Application.dealCommand, canvas);
            return;
        }
        if (key == '#') {
            Application.toggleSound();
            modeFlashAt = System.currentTimeMillis();
            needsRepaint = true;
        }
        
        // Negative codes are ignored; # has already been handled above.
        if (key < 0) {
            return;
        }
        
        // During the demo, user keys are dropped so the script alone drives play.
        if (!isDemo) {
            pendingKey = key;
        }
    }
    
    /**
     * Applies one key. Digit and * moves are accepted only while a round is in play; after the
     * finish, a key acknowledges the stuck prompt or the time-up notice.
     */
    public void handleKey(int key) {
        if (bonusRoundBanner != null) {
            return;
        }
        // Stuck with only the face-up card: the key sets pileFaceUp to -1 and restarts finishedAt,
        // so updateState deals or shows the result 3 s later.
        if (pileFaceUp == 0 && finishedAt != 0 && (!timerEnabled || timeSince < timerSet)) {
            --pileFaceUp;
            banner = "Раунд окончен";
            needsRepaint = true;
            markFinished();
            return;
        }
        // After time runs out, any key moves on at once without waiting.
        if (finishedAt != 0 && !victory && timerEnabled && timeSince >= timerSet) {

            if (round >= roundLimit) {

                midlet.showResult();

            } else {


                deal();

            }

            return;

        }

        if (!victory && finishedAt == 0) {
            // * turns the next stock card. The first move of a deal also restarts entryStart and
            // starts the timer.
            if (key == Canvas.KEY_STAR) {
                if (!timerActive) {
                    timerActive = true;
                    entryStart = System.currentTimeMillis();
                }
                if (pileFaceUp >= 0 && finishedAt == 0) {
                    // Cancels any take animation, resets the streak, and lets the old face-up card
                    // slide away via drawStep. The card below it at pileFaceUp becomes face up.
                    takeStep = 0;
                    series = 0;
                    movingCard = cards[pileFaceUp];
                    drawStep = animationFrames - 1;
                    
                    --pileFaceUp;
                    // Turning with no stock left ends the round.
                    if (pileFaceUp < 0) {
                        banner = "Раунд окончен";
                        SolitaireGame.playSound(4);
            markFinished();
                    } else {
                    SolitaireGame.playSound(0);
                }
            }
                needsRepaint = true;
        }
            if (key >= '0' && key <= '9') {
                // Key '1' maps to column 0 through '9' to column 8, and '0' to column 9.
                int x = key == '0' ? 9 : (key - '1');
                // Walks up from row 3 to the lowest occupied row in the column. Since the slot
                // below at x is empty by construction, only x + 1 needs checking for coverage.
                int y = layout.length - 2;
                while(y > 0 && layout[y][x] < 0) {
                    --y;
                }
                // Rejects an empty column or a covered card with an error sound and a hint blink,
                // but only when hints are on.
                if (y < 0 || layout[y][x] < 0 || layout[y + 1][x + 1] >= 0) {
                    if (Application.hintsOn) {
                    SolitaireGame.playSound(6);
            blinkOn = true;
                needsRepaint = true;
            blinkStart = System.currentTimeMillis();
                    }
                    return;
                }
                // Ranks must be adjacent, with wrap-around. In the demo, face-up 12 (index 12,
                // "2") accepts board card 39, because 39 % 13 = 0 = (12 + 1) % 13.
                if (layout[y][x] % 13 != (cards[pileFaceUp] + 1) % 13 && layout[y][x] % 13 != (cards[pileFaceUp] + 12) % 13) {
                    if (Application.hintsOn) {
                    SolitaireGame.playSound(6);
            blinkOn = true;
                needsRepaint = true;
            blinkStart = System.currentTimeMillis();
                    }
                    return;
                }
                if (!timerActive) {
                timerActive = true;
                entryStart = System.currentTimeMillis();
                }
                SolitaireGame.playSound(0);
                // Stores where the card came from so drawScreen can fly it from there to the pile
                // over takeStep.
                takenRow = y;
                takenColumn = x;
                drawStep = 0;
                takeStep = animationFrames - 1;
                // The taken card becomes the new face-up card in place, so the stock count does
                // not change.
                cards[pileFaceUp] = layout[y][x];
                layout[y][x] = -1;
                // Each card in a streak is worth 250 times its position: 250, 500, 750, so three
                // in a row give 1500.
                ++series;
                score += 250 * series;
                if (bestStreak < series) {
                    bestStreak = series;
                }
                // снята верхняя карта одной из трёх вершин
                if (y == 0) {
                    // Peak bonuses are 5000 times (peaks cleared + 1): 10000, 15000, then 20000.
                    if (Application.vibrationOn) {
                    SolitaireGame.vibrate(3000);
                    }
                    bonusActive = true;
                    ++groupsCleared;
                    score += 5000 * (groupsCleared + 1);
                    entryBonus = Integer.toString(5000 * (groupsCleared + 1));
                    bonusUntil = System.currentTimeMillis() + 3000;
                    // Peaks sit at columns 0, 3 and 6, so x / 3 gives indexes 0–2. The time is
                    // stored relative to entryStart for the fall animation.
                    groupClearTime[x / 3] = System.currentTimeMillis() - entryStart;
                    // A third peak wins the round. roundLimit can rise from 2 to 3 only once per
                    // game, which adds a single bonus round.
                    if (groupsCleared == 3) {
                        SolitaireGame.playSound(5);
                        victory = true;
            markFinished();
                        if (roundLimit == 2) {
                            ++roundLimit;
                        }
                        banner = "Победитель!";
                        // Parks all confetti offscreen, then seeds six pieces from the two other
                        // peaks' current fall positions so they keep falling as confetti.
                        for (int i = confetti.length - 1; i >= 0; --i) {
                            confetti[i][1] = Application.screenHeight + 15;
                        }
                        int k = 0;
                        for (int j = 0; j < 3; ++j) {
                            if (j != x / 3) {
                                int startY = Application.screenHeight - Application.cardHeight - 10;
                                if (groupClearTime[j] + fallDuration > System.currentTimeMillis() - entryStart) {
                                    startY = (int)(startY * (System.currentTimeMillis() - entryStart - groupClearTime[j]) / fallDuration);
                                }
                                for (int i = 0; i < 3; ++i) {
                                    confetti[k][0] = Application.screenWidth * (1 + j * 2) / 6;
                                    confetti[k++][1] = startY - i * 16;
                                }
                            }
                        }
                        
                    } else {
                        SolitaireGame.playTrack(1);
                    }
                    
                }
                needsRepaint = true;
            }
        }
    }
    
    /**
     * Removes the deal and pause commands until deal adds them back. The nonzero finishedAt stops
     * handleKey from accepting moves.
     */
    private void markFinished() {
        canvas.removeCommand(Application.dealCommand);
            canvas.removeCommand(Application.pauseCommand);
            finishedAt = System.currentTimeMillis();
    }
    
    /**
     * Resets the totals for a whole game. demoStep starts at the last hint, and isDemo follows the
     * help setting.
     */
    public void newGame() {
        demoStep = hints.length - 1;
        score = 0;
        round = 0;
        roundLimit = 2;
        pauseStart = 0;
        modeFlashAt = 0;
        isDemo = Application.helpOn;
        deal();
        // Off-screen images are created once, and only after the screen size is known.
        if (offImg == null && canvas != null && Application.screenWidth > 0) {
            offImage = Image.createImage(Application.screenWidth, Application.screenHeight);
            offImg = offImage.getGraphics();
            buffer = Image.createImage(Application.screenWidth, Application.screenHeight);
            buffered = buffer.getGraphics();
        }
        entryTime = System.currentTimeMillis();
        // Draws the first frame only once images exist.
        if ( offImg != null && images[0] != null) {
                
            drawScreen();
        }
        if (isDemo) {
            canvas.removeCommand(Application.dealCommand);
            canvas.addCommand(Application.nextCommand);
        }
    }
    
    /**
     * Shuffles and deals until the bottom row holds a card that matches the face-up card, then
     * resets all per-round state and increments round.
     */
    private void deal() {
        boolean badDeal = true;
        
        for (int i = 0; i < 52; ++i) {
            cards[i] = i;
        }
        // раздача повторяется, пока в нижнем ряду нет хода
        do {
            // Shuffles with 200 random swaps of two positions.
            for (int i = 0; i < 200; ++i) {
                int j = Math.abs(random.nextInt()) % 52;
                int k = Math.abs(random.nextInt()) % 52;
                int temp = cards[j];
                cards[j] = cards[k];
                cards[k] = temp;
            }
            // Deals cards 51 down to 24 into the layout, leaving pileFaceUp at 23: the face-up
            // card plus 23 in the stock.
            pileFaceUp = 51;
            for (int y = 0; y < layout.length; ++y) {
                for (int x = 0; x < layout[y].length; ++x) {
                    layout[y][x] = -1;
                }
            }
            for (int y = 0; y < layout.length - 1; ++y) {
                for (int x = 0; x < 10; ++x) {
                    // Row y takes columns with x % 3 <= y, and column 9 only in row 3. That gives
                    // 3, 6, 9 and 10 cards for rows 0–3, which is 28 in total.
                    if ((x % 3) <= y && (x < 9 || y == 3)) {
                        layout[y][x] = cards[pileFaceUp--];
                    }
                }
            }
            // Only the bottom row is checked, because it is the only row face up at the start.
            for (int x = 0; x < 10; x++) {
                if (layout[3][x] % 13 == (cards[pileFaceUp] + 1) % 13
                    || layout[3][x] % 13 == (cards[pileFaceUp] + 12) % 13) {
                    badDeal = false;
                }
            }
        } while (badDeal);
        if (isDemo) {
            // Fixed demo board: card 39 in column 3 and card 14 in column 4 match the rigged
            // face-up card 12 in turn. Three known stock cards follow for the * presses.
            int[] fixed = new int[] { 25, 27, 4, 39, 14, 49, 35, 42, 1, 19 };
            for (int x = 0; x < 10; ++x) {
                layout[3][x] = fixed[x];
            }
            layout[2][3] = 3;
            cards[pileFaceUp] = 12;
            cards[pileFaceUp - 1] = 24;
            cards[pileFaceUp - 2] = 0;
            cards[pileFaceUp - 3] = 33;
            keySequence = new int[] {
                Canvas.KEY_STAR,
                Canvas.KEY_STAR,
                Canvas.KEY_STAR,
                '5',
                '4'
            };
            // The demo uses a 3-frame animation, and normal play uses 2.
            animationFrames = 3;
            demoBlinkCount = 0;
        } else {
            animationFrames = 2;
        }
        series = 0;
        bestStreak = 0;
        timeSince = 0;
        needsRepaint = true;
        groupsCleared = 0;
        for (int i = 0; i < 3; ++i) {
            groupClearTime[i] = 0;
        }
        timerActive = false;
        entryStart = System.currentTimeMillis();
        victory = false;
        finishedAt = 0;
        blinkOn = false;
        blinkStart = 0;
        entryBonus = null;
        bonusUntil = 0;
        bonusActive = false;
        banner = null;
        bonusRoundBanner = null;
        bonusRoundBannerUntil = 0;
        // Compares round before the increment. The third deal, coming after a victory raised
        // roundLimit to 3, shows the bonus-round message for one second.
        if (round++ == 2 && roundLimit == 3) {
            bonusRoundBanner = "Бонусный раунд!";
            bonusRoundBannerUntil = System.currentTimeMillis() + 1000;
        }
        blinkStart = 0;
        blinkBonusBit = false;
        takeStep = 0;
        drawStep = 0;
        blinkColumn = -1;
        pendingKey = 0;
        // Restores the commands removed by markFinished.
        canvas.addCommand(Application.dealCommand);
            canvas.addCommand(Application.pauseCommand);
    }
    
    private Random random = new Random();
    private Application midlet;  
      
    public GameCanvas canvas;  
      
    public boolean stopped;  
      
    private Image offImage;
    private Graphics offImg;
    private Image buffer;  
    private Graphics buffered;  

    /**
     * Static flag. It is set wherever something visible changes and cleared at the start of
     * drawScreen.
     */
    public static boolean needsRepaint;
    
    private int[][] layout;
    private int[] cards;
    private int movingCard;
    /**
     * Frames left in the take animation (card flying to the pile) and the draw animation (old card
     * sliding off). Zero means idle.
     */
    public int takeStep, drawStep;
    private int animationFrames, takenColumn, takenRow;
    /**
     * series counts consecutive takes since the last * and drives the streak score. bestStreak
     * keeps its maximum for the round.
     */
    private int series = 0, bestStreak = 0;
    private int pileFaceUp;
    public static boolean timerEnabled;
    /**
     * Elapsed and total round time in ms; 180000 is three minutes. timeSince is recomputed from
     * entryStart, so shifting entryStart freezes it.
     */
    private long timeSince = 0, timerSet = 180000;
    public static int score;
    private int frameDelay; // пауза между кадрами, мс
    private boolean timerActive;
    /**
     * Demo clock: the time the current demo step began.
     */
    public long entryTime;
    public boolean isDemo;
    /**
     * Shown in reverse order as demoStep counts down. Entry 4 goes with the first scripted key.
     */
    private final String[] hints = new String[] {
        "Выберите <Колода> или нажмите <*>, чтобы перевернуть карту из колоды.",
        "Выберите <Колода> или нажмите <*>, чтобы перевернуть карту из колоды.",
        "Выберите <Колода> или нажмите <*>, чтобы перевернуть карту из колоды.",
        "Тузы и короли тоже сочетаются.",
        "Нажмите номер позиции той карты, которая на один ранг выше или ниже карты из колоды.",
    };
    private int[] keySequence;
    public int demoStep;
    private int blinkColumn;
    private int demoBlinkCount;
    private int pendingKey;
    private int round;
    /**
     * Number of deals before showResult: 2, or 3 after a win.
     */
    private int roundLimit;
    private boolean victory;
    /**
     * Zero while a round is in play; otherwise the time it ended.
     */
    private long finishedAt;
    private long bonusRoundBannerUntil;
    private String entryBonus;
    private long bonusUntil;
    /**
     * Base time for timeSince and groupClearTime. deal sets it, and it is set again at the first
     * move.
     */
    private long entryStart;
    private boolean bonusActive;
    private String banner;
    private String bonusRoundBanner;
    private long pauseStart = 0;
    long startedAt;

    private static Player[] players;
    private static Player musicPlayer;
    /**
     * Earliest time the next vibration may start.
     */
    private static long nextVibrationAt = System.currentTimeMillis();

    private boolean blinkBonusBit; 
    private boolean blinkOn;
    private long blinkStart;
    private int[][] confetti;
    private int groupsCleared;
    /**
     * Per-peak clear time, relative to entryStart; 0 means the peak is still standing.
     */
    private long[] groupClearTime = new long[3];
    private int fallDuration = 2700;
    /**
     * Time of the last # press. The sound icon shows for one second after it.
     */
    private long modeFlashAt;

    /**
     * Rank names in descending order from the ace, so neighbouring indexes are neighbouring ranks
     * and index 12 ("2") wraps back to 0 ("A").
     */
    private String[] ranks = new String[] {"A", "K", "Q", "J", "10", "9", "8", "7", "6", "5", "4", "3", "2"};
    
    /**
     * Sound 8 plays from a new player each call. Other sounds reuse the preloaded players. If the
     * requested one is not prefetched, every player is stopped and released first, so only this
     * one holds audio resources. Errors are ignored.
     */
    static void playSound(int i) {
        if (Application.soundOn && !Application.slowDevice && Application.fullFeatures) {
            try {
                if (i == 8) {
                    musicPlayer = Manager.createPlayer(Application.instance.getClass().getResourceAsStream("8.mid"), "audio/midi");
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(1);
                    musicPlayer.start();
                } else if (players[i].getState() == Player.PREFETCHED) {
                    players[i].start();
                } else {
                    for (int j = 0; j < players.length; ++j) {
                        players[j].stop();
                        players[j].deallocate();
                    }
                    players[i].setLoopCount(1);
                    players[i].prefetch();
                    players[i].start();
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * The same reuse-or-reset logic as playSound, without the special case for sound 8.
     */
    static void playTrack(int i) {
        if (!Application.slowDevice && Application.soundOn && Application.fullFeatures) {
            try {
                if (players[i].getState() == Player.PREFETCHED) {
                    players[i].start();
                } else {
                    for (int j = 0; j < players.length; ++j) {
                        players[j].stop();
                        players[j].deallocate();
                    }
                    players[i].setLoopCount(1);
                    players[i].prefetch();
                    players[i].start();
                }
            } catch(Exception e) {
            }
        }
    }

    static void checkSounds() {
        if (!Application.slowDevice && Application.fullFeatures) {
            try {
                if (players != null) {
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Creates and realizes players for "0.mid" to "7.mid" without prefetching them. A player that
     * fails to load stays null, and a later play of it ends in the ignored exception.
     */
    static void loadSounds() {
        if (!Application.slowDevice && Application.fullFeatures) {
            players = new Player[8];
            for (int i = players.length - 1; i >= 0; --i) {
                try {
                    players[i] = Manager.createPlayer(Application.instance.getClass().getResourceAsStream(i + ".mid"), "audio/midi");
                    players[i].realize();
                } catch(Exception e) {
                }
            }
            try {
                players[8].prefetch();
            } catch(Exception e) {
            }
        }
    }

    /**
     * Each accepted call vibrates for 150 ms. Further calls are dropped for the next 3 s.
     */
    static void vibrate(int msec) {
        if (Application.fullFeatures) {
            if (nextVibrationAt >= System.currentTimeMillis()) {
                return;
            }
            nextVibrationAt = System.currentTimeMillis() + 3000;
            try {
            Display.getDisplay(Application.instance).vibrate(150);
            } catch(Exception e) {
            }
        }
    }
}
