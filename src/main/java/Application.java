/*
 * Runs a card solitaire game as a MIDlet. The constructor picks a layout from the screen size and
 * builds the softkey commands. startApp shows a splash canvas and starts LoaderTask on a
 * low-priority thread; that task reads saved settings, builds every menu, list and text screen,
 * loads the game images and finally shows the main menu. Every screen reports to commandAction,
 * which routes each softkey by the command and the displayable it came from, and reuses the main
 * menu canvas as the pause menu by swapping its items, title and commands. Settings and both score
 * tables share one record in the record store "s", written by saveSettings and read back by the
 * loader.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class Application extends MIDlet implements CommandListener {
    /**
     * Set by the first startApp call; once it is non-null, later startApp calls return at once.
     */
    static Application instance;
    static Display display;
	/**
	 * Created near the end of loading, so it is null until then; pauseApp and destroyApp check for
	 * that.
	 */
	public GameCanvas gameCanvas;

    private ScrollableTextCanvas helpForm;
	public static ScrollableTextCanvas aboutScreen;
    private ScrollableTextCanvas authorsScreen;
	public TextInputCanvas endGameForm;
	public ScrollableTextCanvas gameOverScreen;
	public static ScoresCanvas timedGameList;
	public static ScoresCanvas normalGameList;
	public static LeaderboardCanvas timedResultForm;
	public static LeaderboardCanvas normalResultForm;
	/**
	 * Score list the leaderboard was opened from with Yes, so cancelling the leaderboard can go
	 * back to it.
	 */
	public ScoresCanvas lastList;
    private boolean started;
	
	/**
	 * Setting flags start on; the loader overwrites them from the saved record, and each toggle
	 * saves them back.
	 */
	public static boolean soundOn=true;
	public static boolean vibrationOn=true;
	public static boolean hintsOn=true;
    public static boolean helpOn=true;
	
	/**
	 * Field initializer, so it runs before the constructor body; the version text comes from the
	 * MIDlet-Version application property.
	 */
	String versionText="3 Card Summit\n"+"Версия "
	+getAppProperty("MIDlet-Version")+"\n"+"(C) 2004 Sample Soft.";
	/**
	 * Each pair holds the on label at index 0 and the off label at index 1; the options menu
	 * copies one of them into its slot whenever the matching flag changes.
	 */
	public static final String[] 
		soundTexts=new String[]{"Звук вкл.", "Звук откл."},
		vibrationTexts=new String[]{"Вибрация вкл.", "Вибрация откл."},
        helpTexts=new String[]{"Помощь вкл.", "Помощь откл."},
		hintLabels=new String[]{"Подсказки вкл.", "Подсказки откл."};
	/**
	 * The main menu reuses string objects from the pause menu, so commandAction can recognise the
	 * new-game entry by reference in either menu; optionsMenuItems is filled in the constructor.
	 */
	private static String[]
		pauseMenuItems=new String[]{
		"Продолжить",
		"Новая игра",
		"Инструкции",
		"Опции",
		"Выход"
	},
		mainMenuItems=new String[]{
		pauseMenuItems[1],
        "Рекорды",
		pauseMenuItems[3],
		pauseMenuItems[2]
	},
		optionsMenuItems,
		gameModeItems=new String[]{
		"Обычная игра",
		"Игра на время"
	};

    static Command pauseCommand;
    static Command dealCommand;
    static Command selectCommand;
    static Command backCommand;
    static Command cancelCommand;
    static Command doneCommand;
	static Command saveCommand;
	static Command exitCommand;
	static Command yesCommand;
	static Command noCommand;
	static Command nextCommand;
	static Command emptyCommand;
	static Command finishCommand;
	static Command refreshCommand;
	
	/**
	 * Counts game-mode choices made outside leaderboard mode; once it reaches 5 the next choice
	 * switches help off. Saved as the first byte of the settings record.
	 */
	private static int skipCount;
	private final int maxLevel=5;
	/**
	 * True when the game-mode menu was reached from a score list, so picking a mode opens that
	 * mode's leaderboard instead of starting a game.
	 */
	boolean inOptionsMode;
	public int selectedMode;
    /**
     * Static so other classes reach it; the same canvas also serves as the pause menu.
     */
    public static MenuCanvas mainScreen;
	private static MenuCanvas optionsScreen;
	public MenuCanvas gameModeScreen;
	private SplashCanvas splashCanvas;
	private LoaderTask loaderTask;
	
	/**
	 * The constructor sets at most one of these flags, according to the screen size; the numeric
	 * fields below hold that layout's measurements.
	 */
	static boolean motorola720, samsungE700, smallScreen, screen176x204, lg7100;
	static boolean largeTitles, fullFeatures;
	static final int rowCount=10;
	static int titleY, menuTitleY, footerY, inputImageY, timerX, timerY, boardTop,
		pileBottomMargin, pileOffsetX, bannerY;
	static int screenWidth, screenHeight, cardWidth, cardHeight, cardGap,
		boardWidth, edgePadding, rowGap, animDelay, maxDeckSize, buttonWidth,
		buttonHeight, textLineHeight, panelWidth, panelHeight, iconSize, iconGap, fontOffset;
	static boolean slowDevice;
	static Font smallFont, boldFont;
	
    public Application() {
		
        // A throwaway canvas is measured because a Displayable reports the usable screen size; the
        // real splash canvas is created further down.
        Canvas probe=new SplashCanvas();
        screenWidth=probe.getWidth();
        screenHeight=probe.getHeight();
        // A 128x143 screen is treated as 128x142, so it takes that layout below.
        if(screenWidth==128 && screenHeight==143) {
            screenWidth=128;
            screenHeight=142;
        }
        // Screens that none of the layouts below is made for get the 176x204 one
        if(!(screenWidth==120 && screenHeight==146) && !(screenWidth==128
                && (screenHeight==140 || screenHeight==142 || screenHeight==110 || screenHeight==112))) {
screenWidth = 176;
screenHeight = 204;
        }
	System.out.println("W = " + screenWidth);
	System.out.println("h = " + screenHeight);
        // Each branch fills the same set of sizes and fonts for one screen size. Only this first
        // layout sets the title, footer, timer, board and banner positions; under the other
        // layouts those static fields stay at zero.
        if(screenWidth==176 && screenHeight==204) {
            screen176x204=true;
			fullFeatures=true;
            cardWidth=15;
			cardHeight=26;
			titleY=20;
			menuTitleY=22;
			footerY=182;
			inputImageY=84;
			timerX=26;
			timerY=16;
			boardTop=26;
			pileBottomMargin=4;
			pileOffsetX=0;
			bannerY=80;
			cardGap=21;
			boardWidth=64;
			edgePadding=12;
			rowGap=6;
			animDelay=100;
			maxDeckSize=6;
			buttonWidth=34;
			buttonHeight=50;
			textLineHeight=24;
			panelWidth=45;
			panelHeight=16;
			iconSize=28;
			iconGap=7;
			fontOffset=2;
			smallFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } else if(screenWidth==120 && screenHeight==146) {
            System.out.println("Motorala 720");
// Motorala 720
			motorola720=true;
			cardWidth=18;
			cardHeight=10;
			cardGap=16;
			boardWidth=34;
			edgePadding=12;
			rowGap=4;
			animDelay=100;
			maxDeckSize=7;
			buttonWidth=34;
			buttonHeight=36;
			textLineHeight=17;
			panelWidth=34;
			panelHeight=10;
			iconSize=19;
			iconGap=1;
			fontOffset=0;
			smallFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } else if(screenWidth==128 && screenHeight==140) {
            System.out.println("Samsung E700");
// Samsung E700
			samsungE700=true;
			cardWidth=18;
			cardHeight=10;
			cardGap=15;
			boardWidth=34;
			edgePadding=12;
			rowGap=4;
			animDelay=100;
			maxDeckSize=6;
			buttonWidth=34;
			buttonHeight=36;
			textLineHeight=17;
			panelWidth=34;
			panelHeight=10;
			iconSize=19;
			iconGap=4;
			fontOffset=2;
			smallFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont=smallFont;
        } else if(screenWidth==128 && screenHeight==142) {
            System.out.println("LG7100");
// LG7100
			lg7100=true;
			cardWidth=16;
			cardHeight=10;
			cardGap=15;
			boardWidth=34;
			edgePadding=12;
			rowGap=4;
			animDelay=100;
			maxDeckSize=6;
			buttonWidth=34;
			buttonHeight=36;
			textLineHeight=15;
			panelWidth=34;
			panelHeight=10;
			iconSize=19;
			iconGap=4;
			fontOffset=2;
			smallFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont=smallFont;
        } else if(screenWidth==128 && (screenHeight==110 || screenHeight==112)) {
			if(screenHeight==112) {
				smallScreen=true;
			}
			cardWidth=12;
			cardHeight=10;
			cardGap=12;
			boardWidth=26;
			edgePadding=6;
			rowGap=2;
			animDelay=70;
			maxDeckSize=5;
			buttonWidth=26;
			buttonHeight=26;
			textLineHeight=12;
			panelWidth=34;
			panelHeight=10;
			iconSize=19;
			iconGap=4;
			fontOffset=2;
			smallFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont=smallFont;
        }

	// All commands except doneCommand and emptyCommand swap priority between the two sets, so on
	// the 120x146 layout deal, select, save, yes, next and refresh get priority 1 while pause,
	// back, cancel, exit and no get 2.
	if(motorola720) {
		pauseCommand=new Command("Пауза", Command.SCREEN, 2);
		dealCommand=new Command("Колода", Command.SCREEN, 1);
		selectCommand=new Command("Выбор", Command.SCREEN, 1);
		backCommand=new Command("Назад", Command.SCREEN, 2);
		cancelCommand=new Command("Отмена", Command.SCREEN, 2);
		doneCommand=new Command("Готово", Command.SCREEN, 1);
		saveCommand=new Command("Сохр.", Command.SCREEN, 1);
		exitCommand=new Command("Выход", Command.SCREEN, 2);
		yesCommand=new Command(" Да ", Command.SCREEN, 1);
		noCommand=new Command(" Нет ", Command.SCREEN, 2);
		nextCommand=new Command("Дальше", Command.SCREEN, 1);
		emptyCommand=new Command(" ", Command.SCREEN, 1);
		refreshCommand=new Command("Обновить", Command.SCREEN, 1);
	} else {
		pauseCommand=new Command("Пауза", Command.SCREEN, 1);
		dealCommand=new Command("Колода", Command.SCREEN, 2);
		selectCommand=new Command("Выбор", Command.SCREEN, 2);
		backCommand=new Command("Назад", Command.SCREEN, 1);
		cancelCommand=new Command("Отмена", Command.SCREEN, 1);
		doneCommand=new Command("Готово", Command.SCREEN, 1);
		saveCommand=new Command("Сохр.", Command.SCREEN, 2);
		exitCommand=new Command("Выход", Command.SCREEN, 1);
		yesCommand=new Command(" Да ", Command.SCREEN, 2);
		noCommand=new Command(" Нет ", Command.SCREEN, 1);
		nextCommand=new Command("Дальше", Command.SCREEN, 2);
		emptyCommand=new Command(" ", Command.SCREEN, 1);
		refreshCommand=new Command("Обновить", Command.SCREEN, 2);
	}
	// Slots 0 to 3 start with the on labels for sound, vibration, hints and help, and slots 4 and
	// 5 open the credits and about screens; the loader swaps in the off label for any flag the
	// saved settings turned off.
	optionsMenuItems=new String[6];
	optionsMenuItems[0]=soundTexts[0];
	optionsMenuItems[1]=vibrationTexts[0];
	optionsMenuItems[2]=hintLabels[0];
	optionsMenuItems[3]=helpTexts[0];
	optionsMenuItems[4]="Авторы";
	optionsMenuItems[5]="О программе";
        display=Display.getDisplay(this);
        loaderTask=new LoaderTask();
        // The splash offers only exit and a blank-labelled command; it becomes current in
        // startApp.
        splashCanvas = new SplashCanvas();
		splashCanvas.addCommand(exitCommand);
		splashCanvas.addCommand(emptyCommand);
    }

    /**
     * Builds the rest of the interface off the UI thread. Each checkCancel call advances the
     * splash progress by one, and once cancelled is set it throws, which ends the whole run
     * through the outer catch.
     */
    private class LoaderTask implements Runnable {
            private Application listener=Application.this;
			public boolean cancelled=false;
            private long lastTick;
            /**
             * Throws a plain Exception after destroyApp sets cancelled; otherwise it bumps the
             * splash progress and yields so the UI thread can repaint.
             */
            public void checkCancel() throws Exception {
                if(cancelled) {
                    throw new Exception();
                }
                splashCanvas.advance();
                Thread.yield();
            }
            public void run() {
                try {
                    // paint draws whichever logo is non-null, checking the first one first, so
                    // each logo shows alone for its three-second pause.
                    splashCanvas.firstLogoImage=Image.createImage("/InFusio.png");
                    splashCanvas.repaint();
                    // Keep the logo on screen for a while.
                    try {
                        Thread.sleep(3000);
                    } catch(Exception e) {
                        // Ignore
                    }
                    // The first logo is cleared only after the second has loaded, so the screen
                    // switches straight from one logo to the next.
                    splashCanvas.secondLogoImage=Image.createImage("/Cybiko.png");
                    splashCanvas.firstLogoImage=null;
                    splashCanvas.repaint();
                    try {
                        Thread.sleep(3000);
                    } catch(Exception e) {
                        // Ignore
                    }
                    // The intro is loaded before secondLogoImage is cleared; otherwise paint would
                    // find no image and draw only the white background.
                    splashCanvas.loadIntro();
                    splashCanvas.secondLogoImage=null;
                    Thread.yield();
                    byte[] settings=null;
                    try {
                        // Opened without creating the store, so if it does not exist the exception
                        // leaves settings null. The record read is the one just below the next
                        // record ID.
                        RecordStore recordStore=RecordStore.openRecordStore("s", false);
                        settings=recordStore.getRecord(recordStore.getNextRecordID()-1);
                        recordStore.closeRecordStore();
                    } catch(Exception e) {
                        // No saved settings yet
                    }
                    checkCancel();
                    DataInputStream settingsIn=null;
                    if(settings!=null) {
                        settingsIn=new DataInputStream(new ByteArrayInputStream(settings));
                    }
                    // With no saved record settingsIn is null, so the first read throws and the
                    // empty catch keeps the defaults. The saved sound flag is read only while
                    // sound is still on, so a sound-off made with the pound key during the splash
                    // stays in effect.
                    try {
                        skipCount=settingsIn.readByte();
                        if(soundOn) {
                            soundOn=settingsIn.readBoolean();
						}
                    } catch(Exception e) {
                    }

					checkCancel();
                    // The score lists must exist before the rest of the record is read, because
                    // readScores is called on these instances.
                    timedGameList=new ScoresCanvas(listener, "Игра на время");
					timedGameList.addCommand(emptyCommand);
					timedGameList.addCommand(doneCommand);
                    timedGameList.setCommandListener(listener);
                    checkCancel();
                    normalGameList=new ScoresCanvas(listener, "Обычная игра");
					normalGameList.addCommand(emptyCommand);
					normalGameList.addCommand(doneCommand);
                    normalGameList.setCommandListener(listener);
                    checkCancel();
                    timedResultForm=new LeaderboardCanvas(listener, "Игра на время");
                    timedResultForm.setCommandListener(listener);
                    checkCancel();
                    normalResultForm=new LeaderboardCanvas(listener, "Обычная игра");
                    normalResultForm.setCommandListener(listener);
                    checkCancel();

                    // Reads vibration, hints and help, then the timed and the normal score table,
                    // in the order saveSettings writes them after the sound flag. A short or
                    // missing record stops at the first failing read and leaves later values at
                    // their defaults.
                    try {
						vibrationOn=settingsIn.readBoolean();
						hintsOn=settingsIn.readBoolean();
						helpOn=settingsIn.readBoolean();
						timedGameList.readScores(settingsIn);
						normalGameList.readScores(settingsIn);
					} catch(Exception e1) {
					}
					// Off labels are set before the options menu is built from this array, so the
					// menu opens showing the loaded state.
					if(!soundOn) {
						optionsMenuItems[0]=soundTexts[1];
					}
					if(!vibrationOn) {
						optionsMenuItems[1]=vibrationTexts[1];
					}
                    if(!helpOn) {
                        optionsMenuItems[3]=helpTexts[1];
                    }
					if(!hintsOn) {
						optionsMenuItems[2]=hintLabels[1];
					}

                    checkCancel();
                    // Save and Cancel from this form go to commandAction, where Save stores the
                    // entered name in the score list for the current mode.
                    endGameForm=new TextInputCanvas("Конец игры", "ИГРОК", 8, TextField.ANY);
					endGameForm.addCommand(saveCommand);
					endGameForm.addCommand(cancelCommand);
					endGameForm.setCommandListener(listener);
                    
					checkCancel();
					// Shown instead of the name form when showResult finds no place for the score.
					gameOverScreen=new ScrollableTextCanvas("Конец игры");
					gameOverScreen.addCommand(emptyCommand);
					gameOverScreen.addCommand(doneCommand);
					gameOverScreen.setCommandListener(listener);
                    checkCancel();

                    // Its title is the same string as the instructions item in the pause menu.
                    helpForm=new ScrollableTextCanvas(pauseMenuItems[2]);
helpForm.setText(
"Цель игры - разобрать три кучки из карт вверху экрана. Чтобы убирать карты, "+
"сопоставляйте каждой открытой карте из кучек карту из колоды внизу экрана "+
"так, чтобы карта из кучки была на один ранг выше или ниже карты из колоды.\n"+
"Чтобы выбрать карту, нажмите номер ее позиции.\n"+
"Если нет ни одной пары, то выберите <Колода> или нажмите '*', чтобы открыть следующую карту из колоды.\n"+
"Если вы разбираете все три кучки во время любого из двух раундов, то вы выигрываете бонусный раунд.\n"+
"<#> = включить / выключить звуки.\n "
);
					helpForm.addCommand(emptyCommand);
					helpForm.addCommand(doneCommand);
					helpForm.setCommandListener(listener);
                    checkCancel();
                    // Starts with the main items; the pause command later swaps in pauseMenuItems,
                    // and resetMainMenu restores these.
                    mainScreen=new MenuCanvas(
                        Application.this, "3 Card Summit", mainMenuItems
                    );
                    mainScreen.addCommand(selectCommand);
                    mainScreen.addCommand(exitCommand);
                    mainScreen.setCommandListener(listener);
                    
                    checkCancel();
                    optionsScreen=new MenuCanvas(Application.this, "Опции", optionsMenuItems);
					optionsScreen.addCommand(selectCommand);
					optionsScreen.addCommand(backCommand);
					optionsScreen.setCommandListener(listener);
                    
                    checkCancel();
                    gameModeScreen=new MenuCanvas(Application.this, "Режим игры", gameModeItems);
					gameModeScreen.addCommand(selectCommand);
					gameModeScreen.addCommand(backCommand);
					gameModeScreen.setCommandListener(listener);
                    
                    checkCancel();
                    aboutScreen=new ScrollableTextCanvas("О программе");
					aboutScreen.setText(versionText);
                    aboutScreen.addCommand(emptyCommand);
                    aboutScreen.addCommand(doneCommand);
                    aboutScreen.setCommandListener(listener);
                    
                    checkCancel();
                    // Credits text is fixed here; opening it from options resets the scroll and
                    // starts automatic scrolling.
                    authorsScreen=new ScrollableTextCanvas("Авторы");
                    authorsScreen.setText(
                        "Программисты:\n"+
                        "Иван Петров\n"+
                        "Сергей Кузнецов\n"+
						"Павел Смирнов\n"+
						"\n"+
                        "Дизайнер:\n"+
						"Ник Тёрнер\n"+
						"\n"+
                        "Графика:\n"+
						"Лев Орлов\n"+
						"Глеб Зайцев\n"+
						"\n"+
                        "Тексты:\n"+
						"Анна Морозова\n"+
						"\n"+
                        "Композитор:\n"+
						"Борис Волков\n"+
						"\n"+
                        "Тестирование:\n"+
						"Мария Лебедева\n"+
						"Юрий Козлов\n"+
 						"Роман Фёдоров\n"+
						"\n"+
                        "Продюсер:\n"+
						"Кирилл Новиков\n"
                        +"\n"
                    );
					authorsScreen.addCommand(emptyCommand);
					authorsScreen.addCommand(doneCommand);
                    authorsScreen.setCommandListener(listener);
                    checkCancel();
					// Hands the shared listener to ScrollableTextCanvas through a static field
					// before the game canvas is created.
					ScrollableTextCanvas.listener=listener;
                    gameCanvas=new GameCanvas(listener);
					gameCanvas.addCommand(pauseCommand);
					gameCanvas.addCommand(dealCommand);
                    gameCanvas.setCommandListener(listener);
                    checkCancel();
                    // Repeats while loadImages returns true and ends on the first false.
                    while(gameCanvas.game.loadImages()) {
                        // Keep trying to load images.
                    }
                    checkCancel();
                    // Busy-waits two more seconds, yielding on each pass, before leaving the
                    // splash.
                    lastTick=System.currentTimeMillis();
                    while(System.currentTimeMillis()<lastTick+2000) {
                        Thread.yield();
                    }
                    // After loading, the usable height under the 176x204 layout becomes 182, the
                    // same value as footerY.
                    if(screen176x204) {
screenHeight = 182;
                    }
                    SolitaireGame.playSound(8);
                    // Reached only if no checkCancel threw; any exception in the run, including
                    // cancellation, ends the task silently and leaves the current screen as it is.
                    Application.showScreen(mainScreen);
                    Thread.yield();
                    // Dropping the reference lets the splash canvas and its images be
                    // garbage-collected.
                    splashCanvas=null;
                } catch(Exception e2) {
                }
            }
    }

    /**
     * Draws three phases in turn: the first logo, the second logo, then the intro picture with a
     * loading percentage revealed by clipping.
     */
    private class SplashCanvas extends Canvas {
            Image firstLogoImage, secondLogoImage;
            private Image introImage, introOverlayImage;
            private int[] fontStyles={Font.STYLE_PLAIN, Font.STYLE_BOLD},
                fontSizes={Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
            /**
             * Progress count for a full bar; each advance call adds one, and the percentage stops
             * being drawn once progress reaches this value.
             */
            private int progressMax=64;
            public int progress;
            private Font textFont=smallFont;
            private int textY;
            public void loadIntro() {
                introImage=null;
                // Tries up to five times and stops as soon as introImage is set.
                for(int count=5; introImage==null && count>0; count--) {
                    try {
                        introImage=Image.createImage("/intro.png");
                        introOverlayImage=Image.createImage("/intro2.png");
                        
                        // Keeps the last font, by size and then by style, whose height fits the
                        // overlay strip; a style too tall for one size only breaks the inner loop,
                        // so the next size is still tried.
                        for(int i=0; i<fontSizes.length; ++i) {
                            for(int j=0; j<fontStyles.length; j++) {
                                Font font=Font.getFont(Font.FACE_PROPORTIONAL, fontStyles[j], fontSizes[i]);
                                if(font.getHeight()>introOverlayImage.getHeight()) {
                                    break;
                                }
                                textFont=font;
                            }
                        }
                        
                        // Centres the bottom-anchored text in the overlay strip at the screen's
                        // foot: a 204-pixel screen, a 20-pixel overlay and a 14-pixel font give
                        // 204-10+7=201.
                        textY=screenHeight-introOverlayImage.getHeight()/2+textFont.getHeight()/2;
                        if(smallScreen) {
                            textY-=5;
                        }
                    } catch(IOException e) {
                        // try again
                    }
                }
            }
            public void advance() throws Exception {
                progress++;
                repaint();
            }
            /**
             * The pound key toggles only while sound is on, so on the splash it can only turn
             * sound off.
             */
            protected void keyPressed(int keyCode) {
                if(!soundOn) {
                    return;
                }
                switch(keyCode) {
                case Canvas.KEY_POUND:
                    toggleSound();
                    break;
                }
            }
            protected void paint(final Graphics graphics) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if(firstLogoImage!=null) {
                    // Shift binds more loosely than minus, so each coordinate is (screen size
                    // minus image size) halved, which centres the logo; a 100-pixel-wide logo on a
                    // 176-pixel screen lands at x=38.
                    graphics.drawImage(
                        firstLogoImage,
                        screenWidth-firstLogoImage.getWidth()>>1,
                        screenHeight-firstLogoImage.getHeight()>>1,
                        0
                       );
                } else if(secondLogoImage!=null) {
                    graphics.drawImage(
                        secondLogoImage,
                        screenWidth-secondLogoImage.getWidth()>>1,
                        screenHeight-secondLogoImage.getHeight()>>1,
                        0
                       );
                } else if(introImage!=null) {
                    // The intro picture is drawn bottom-centred; the overlay is then drawn only to
                    // the right of the progress point, so the plain intro shows on the left.
                    graphics.drawImage(introImage, screenWidth/2, screenHeight,
                        Graphics.BOTTOM | Graphics.HCENTER);
                    if(progress>=progressMax) {
                        return;
                    }
                    // For example, progress 16 of 64 gives "25%" and visibleWidth 176*16/64=44, so
                    // the overlay covers x from 44 to 176.
                    String text=(100*progress/progressMax)+"%";
                    graphics.setFont(textFont);
                    
                    int visibleWidth=screenWidth*progress/progressMax;
                    graphics.setClip(visibleWidth, 0, screenWidth-visibleWidth, screenHeight);
                    graphics.drawImage(introOverlayImage, screenWidth/2, screenHeight,
                        Graphics.BOTTOM | Graphics.HCENTER);
                    // The clip is reset to the whole screen so the percentage text is not cut off.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    
                    // A black copy one pixel to the right sits under the green text as a shadow.
                    graphics.setColor(0x000000);
                    graphics.drawString(text, screenWidth/2+1, textY, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(0x00ff00);
                    graphics.drawString(text, screenWidth/2, textY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
    }
    
	static boolean canvasShown;
    /**
     * Every screen change goes through here: it clears canvasShown, makes the screen current and
     * then sleeps 50 ms before returning to the caller.
     */
    public static void showScreen(Displayable screen) {
		canvasShown=false;
        display.setCurrent(screen);
		try {
			Thread.sleep(50);
		} catch(Exception e) {
		}
    }

    /**
     * Repeated calls are ignored. The splash goes full screen, and the loader runs on a new
     * minimum-priority thread while the UI thread paints the splash.
     */
    public void startApp() throws MIDletStateChangeException {
        if(started || instance!=null) {
            return;
        }
        instance=this;
		started=true;
        splashCanvas.setFullScreenMode(true);
        showScreen(splashCanvas);
        Thread loader=new Thread(loaderTask);
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();
    }


    /**
     * Repaints only when the main menu is both the current displayable and actually shown.
     */
    public void refreshMainScreen() {
        if(display.getCurrent()==mainScreen && mainScreen.isShown()) {
            mainScreen.repaint();
        }
    }
    /**
     * gameCanvas stays null until loading finishes, hence the check here and in destroyApp.
     */
    public void pauseApp() {
		if(gameCanvas!=null) {
			gameCanvas.hideNotify();
		}
    }
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The loader's next checkCancel then throws, which ends its run.
        loaderTask.cancelled=true;
		if(gameCanvas!=null) {
			gameCanvas.hideNotify();
		}
    }

	/**
	 * Lets other classes advance the splash progress; after destroyApp it throws so their work
	 * stops too.
	 */
	public void tickLoader() throws Exception {
		loaderTask.checkCancel();
	}
	/**
	 * Static so the splash key handler and the options menu share it; turning sound off also calls
	 * SolitaireGame.checkSounds. The options screen is still null during the splash, hence the
	 * null check.
	 */
	public static void toggleSound() {
		soundOn=!soundOn;
		if(soundOn) {
			optionsMenuItems[0]=soundTexts[0];
		} else {
			optionsMenuItems[0]=soundTexts[1];
			SolitaireGame.checkSounds();
		}
		if(optionsScreen!=null) {
			// Shown in intro.
			optionsScreen.repaint();
		}
		Thread.yield();
		saveSettings();
	}
    /**
     * With off set to true help is forced off; otherwise it flips. Turning help off puts deal back
     * in place of next on the game canvas. Either way the game's demo step becomes -1, its entry
     * time 0 and, in demo, its take step 0. Requires gameCanvas and optionsScreen to exist.
     */
    private void toggleHelp(boolean off) {
        if(off) {
            helpOn=false;
        } else {
            helpOn=!helpOn;
        }
		SolitaireGame.needsRepaint=true;
        if (helpOn) {
            optionsMenuItems[3] = helpTexts[0];
        } else {
            optionsMenuItems[3] = helpTexts[1];
            gameCanvas.removeCommand(nextCommand);
            gameCanvas.addCommand(dealCommand);
        }
		gameCanvas.game.demoStep=-1;
		gameCanvas.game.entryTime=0;
        if(gameCanvas.game.isDemo) {
			gameCanvas.game.takeStep=0;
		}
		optionsScreen.repaint();
		// serviceRepaints makes the new label appear before saving; the yield is skipped under the
		// 120x146 layout.
		optionsScreen.serviceRepaints();
		if(!motorola720) {
			Thread.yield();
		}
		saveSettings();
    }
    /**
     * Record layout: skip count as a byte; the sound, vibration, hints and help flags; then the
     * timed and the normal score table. Store "s" is created if missing. Record 1 is overwritten
     * when any record exists; otherwise a first record is added. Any failure, including score
     * lists not built yet, is swallowed.
     */
    public static void saveSettings() {
        ByteArrayOutputStream settings=new ByteArrayOutputStream();
		DataOutputStream settingsOut=new DataOutputStream(settings);
        try {
			settingsOut.writeByte(skipCount);
			settingsOut.writeBoolean(soundOn);
			settingsOut.writeBoolean(vibrationOn);
			settingsOut.writeBoolean(hintsOn);
            settingsOut.writeBoolean(helpOn);
			timedGameList.writeScores(settingsOut);
			normalGameList.writeScores(settingsOut);
			byte[] array=settings.toByteArray();
			RecordStore recordStore=RecordStore.openRecordStore("s", true);
			if(recordStore.getNumRecords()>0) {
				recordStore.setRecord(1, array, 0, array.length);
			} else {
				recordStore.addRecord(array, 0, array.length);
			}
			recordStore.closeRecordStore();
		} catch(Exception e2) {
		}
    }
	/**
	 * findInsertIndex on the list for the current mode returns a negative value when the score
	 * gets no place, else its 0-based place; index 2, for example, prints "3-й". A placing score
	 * opens the name form with the same text; otherwise the game-over screen is shown.
	 */
	public void showResult() {
		String text="Результат "+SolitaireGame.score+"\n";
		int index=0;
		if(SolitaireGame.timerEnabled) {
			index=timedGameList.findInsertIndex(SolitaireGame.score);
		} else {
			index=normalGameList.findInsertIndex(SolitaireGame.score);
		}
		if(index<0) {
			text+="Попробуйте еще!";
		} else {
			String[] places={
				"ЛУЧШИЙ", "2-й", "3-й", "4-й", "5-й",
				"6-й","7-й","8-й","9-й", "10-й"
			};
			text+="Это "+places[index]+" результат!"+"\n"+
				" Введите ваше имя:";
		}
		gameOverScreen.setText(text);
		if(index<0) {
			showScreen(gameOverScreen);
		} else {
			endGameForm.setText(text);
			showScreen(endGameForm);
		}
    }

    /**
     * Routes every softkey. Select is handled by the screen it came from; most other commands act
     * whatever the screen. Paths that don't return fall through to the later checks, which is how
     * the pause menu's exit item reaches notifyDestroyed.
     */
    public void commandAction(Command c, Displayable d) {
        if(c==dealCommand) {
            // Deal acts like pressing star on the game canvas.
            gameCanvas.keyPressed(Canvas.KEY_STAR);
            return;
        }
        if(c==selectCommand) {
            // Select on a score list opens the mode menu in leaderboard mode.
            if(d==timedGameList || d==normalGameList) {
                inOptionsMode=true;
                showScreen(gameModeScreen);
                return;
            }
            if(d==gameModeScreen) {
				selectedMode=gameModeScreen.selectedIndex;
				if(inOptionsMode) {
					if(gameModeScreen.selectedIndex==1) {
						timedResultForm.loadScores(false);
						showScreen(timedResultForm);
					} else {
						normalResultForm.loadScores(false);
						showScreen(normalResultForm);
					}
				} else {
					
					// Each mode choice outside leaderboard mode counts up to 5 and saves. After
					// that, every further choice forces help off: with skipCount 4 the choice
					// stores 5, and the next one calls toggleHelp(true).
					if(skipCount>=5) {
						toggleHelp(true);
                    } else {
						skipCount++;
						saveSettings();
					}
					// Reference comparison. Both menus hold the same new-game string object, and
					// the new-game paths pass through resetMainMenu, which sets selectedIndex to
					// 0. The scores item keeps index 1 and the main items, so only that item leads
					// to a score list.
					if(mainScreen.items[mainScreen.selectedIndex]==mainMenuItems[0]) {
						gameCanvas.game.timerEnabled=(gameModeScreen.selectedIndex==1);
						gameCanvas.game.newGame();
						SolitaireGame.checkSounds();
						gameCanvas.show();
					} else {
						if(gameModeScreen.selectedIndex==1) {
							timedGameList.reset();
							showScreen(timedGameList);
						} else {
							normalGameList.reset();
							showScreen(normalGameList);
						}
					}
                }
                return;
            }
            if(d==mainScreen) {
                int index=mainScreen.selectedIndex;
				// Reference check that tells the main menu apart from the pause menu, since
				// pausing swaps in pauseMenuItems.
				if(mainScreen.items==mainMenuItems) {
					switch(index) {
					case 0:
						inOptionsMode=false;
						resetMainMenu();
						gameModeScreen.selectedIndex=0;
                        showScreen(gameModeScreen);
						break;
                    case 1:
                        inOptionsMode=false;
                        gameModeScreen.selectedIndex=0;
                        showScreen(gameModeScreen);
                        break;
					case 2:
						optionsScreen.selectedIndex=0;
						showScreen(optionsScreen);
						break;
					case 3:
						helpForm.resetScroll();
						showScreen(helpForm);
						break;
					};
				} else {
					switch(index) {
					case 0:
						gameCanvas.show();
						break;
					case 1:
						inOptionsMode=false;
						gameModeScreen.selectedIndex=0;
						showScreen(gameModeScreen);
						resetMainMenu();
						break;
					case 2:
						helpForm.resetScroll();
						showScreen(helpForm);
						break;
					case 3:
						optionsScreen.selectedIndex=0;
						showScreen(optionsScreen);
						break;
					case 4:
						// Replacing c lets the flow fall past the Select block to the exit check
						// at the end.
						c=exitCommand;
						break;
					};
				}
            } else {
                switch(optionsScreen.selectedIndex) {
                case 0:
					toggleSound();
					break;
				case 1: // Вибрация
					vibrationOn=!vibrationOn;
					if(vibrationOn) {
						optionsMenuItems[1]=vibrationTexts[0];
					} else {
						optionsMenuItems[1]=vibrationTexts[1];
					}
					optionsScreen.repaint();
					Thread.yield();
					saveSettings();
					break;
                case 2: // Подсказки
                    hintsOn = !hintsOn;
					SolitaireGame.needsRepaint=true;
                    if (hintsOn) {
                        optionsMenuItems[2] = hintLabels[0];
                    } else {
                        optionsMenuItems[2] = hintLabels[1];
                    }
                    optionsScreen.repaint();
                    Thread.yield();
                    saveSettings();
                    break;
                case 3: // Помощь
                    toggleHelp(false);
                    // Turning help back on after the limit sets skipCount to 4, so the next game
                    // start stores 5 and the start after that forces help off again.
                    if(helpOn && skipCount>=5) {
                        skipCount = 4;
                    }
                    break;
                case 4:
                    authorsScreen.resetScroll();
                    showScreen(authorsScreen);
                    authorsScreen.startAutoScroll();
                    break;
                case 5:
                    aboutScreen.resetScroll();
                    showScreen(aboutScreen);
                    break;
                };
                return;
            }
        }
        // The cast assumes the sender is a LeaderboardCanvas; scores reload with false, as with
        // Select.
        if(c==refreshCommand) {
            ((LeaderboardCanvas) d).loadScores(false);
            return;
        }
        if(c==finishCommand) {
			gameCanvas.game.finishRound();
			gameCanvas.removeCommand(finishCommand);
			return;
		}
        if(c==noCommand) {
            showScreen(mainScreen);
        }
        // Yes on a score list records that list for a later cancel and loads the mode's
        // leaderboard with true, unlike the Select and Refresh paths, which pass false.
        if(c==yesCommand) {
            if(d==timedGameList) {
				lastList=timedGameList;
                timedResultForm.loadScores(true);
                showScreen(timedResultForm);
            } else if(d==normalGameList) {
				lastList=normalGameList;
                normalResultForm.loadScores(true);
                showScreen(normalResultForm);
            }
        }
        // Save stores the name only when it has characters other than spaces and newlines;
        // otherwise nothing is stored and the form stays, though the main menu has already been
        // reset.
        if(d==endGameForm && c==saveCommand) {

			resetMainMenu();
            if(endGameForm.getText().replace('\n', ' ').trim().length()>0) {
                if(SolitaireGame.timerEnabled) {
                    timedGameList.insertScore(endGameForm.getText(), SolitaireGame.score);
                    showScreen(timedGameList);
                    return;
                } else {
                    normalGameList.insertScore(endGameForm.getText(), SolitaireGame.score);
                    showScreen(normalGameList);
                    return;
                }
            }
            return;
        }
        if(c==doneCommand || c==cancelCommand) {
            if(d==normalResultForm || d==timedResultForm) {
				// Cancel first resets the form's progress; when its state is 9999 and a list was
				// recorded, it returns to that list. Otherwise a negative highlightIndex leads to
				// the mode menu and any other value to the main menu.
				LeaderboardCanvas resultForm=(LeaderboardCanvas) d;
				if(c==cancelCommand) {
					resultForm.resetProgress();
					if(resultForm.state==9999 && lastList!=null) {
						showScreen(lastList);
						return;
					}
				}
                if(resultForm.highlightIndex<0) {
                    showScreen(gameModeScreen);
                } else {
					resetMainMenu();
					showScreen(mainScreen);
				}
                return;
            }
            if(d==aboutScreen || d==authorsScreen) {
                showScreen(optionsScreen);
                return;
            }
            if(d==timedGameList || d==normalGameList) {
                showScreen(gameModeScreen);
                return;
            }
			// Done on the name form only resets the main menu; done on the game-over screen, or
			// cancel on either form, also shows the main menu.
			if(d==endGameForm || d==gameOverScreen) {
				resetMainMenu();
				if(d==gameOverScreen || c==cancelCommand) {
					showScreen(mainScreen);
				}
				return;
			}
            if(d==helpForm) {
                showScreen(mainScreen);
                return;
            }
        }
		// Any other command from the name form deletes a character.
		if(d==endGameForm && (c!=doneCommand && c!=cancelCommand)) {
			endGameForm.backspace();
		}
		// Back from the mode or options menu goes to the main menu; from any other screen, such as
		// the pause menu, it resumes the game.
		if(c==backCommand) {
            if(d!=gameModeScreen && d!=optionsScreen) {
				gameCanvas.show();
				return;
            }
            showScreen(mainScreen);
            return;
        }
        // Turns the main menu canvas into the pause menu: its title, its items, and back in place
        // of exit; resetMainMenu undoes each change. The sleep and serviceRepaints make the
        // swapped content paint right after the switch.
        if(c==pauseCommand) {
            mainScreen.selectedIndex=0;
            mainScreen.title="ПАУЗА";
			mainScreen.removeCommand(exitCommand);
			mainScreen.addCommand(backCommand);
            mainScreen.items=pauseMenuItems;
            Application.showScreen(mainScreen);
			try {
				Thread.sleep(100);
			} catch(Exception e) {
			}

            mainScreen.repaint();
            mainScreen.serviceRepaints();
            return;
        }
		// When this flip turns help off, toggleHelp also puts deal back in place of next.
		if(c==nextCommand) {
			toggleHelp(false);
		}
        if(c==exitCommand) {
            notifyDestroyed();
            return;
        }
    }
	/**
	 * Restores each main-menu setting that the pause command changes, and selects the first item.
	 */
	private void resetMainMenu() {
		mainScreen.selectedIndex=0;
		mainScreen.items=mainMenuItems;
		mainScreen.title="3 CARD SUMMIT";
		mainScreen.removeCommand(backCommand);
		mainScreen.addCommand(exitCommand);
	}
	/**
	 * Draws the lines centred on (x, y) inside a filled, bordered box sized to the widest line,
	 * with 2 pixels of margin on each side. Three lines of a 15-pixel font, widest 80, centred at
	 * (88, 100) give text from (48, 78) and a box from (46, 76), 84 by 49.
	 */
	public static void drawBox(Graphics g, String[] messages, int x, int y) {
		Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		final int h=font.getHeight()*(messages.length);
		int w=0;
		for(int i=0; i<messages.length; ++i) {
			int sw=font.stringWidth(messages[i]);
			if(sw>w) {
				w=sw;
			}
		}
		x-=w/2;
		y-=h/2;
		g.setColor(0x000255);
		g.fillRect(x-2, y-2, w+4, h+4);
		g.setColor(0xffffff);
		g.setFont(font);
		for(int i=0; i<messages.length; ++i) {
			// Each line is drawn top-anchored and centred on the box's middle column.
			g.drawString(messages[i], x+w/2, y+i*font.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
		g.drawRect(x-2, y-2, w+4, h+4);
	}
}
