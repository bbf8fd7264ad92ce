/*
 * Drives the running MIDlet the way a player would, through menus, commands and key presses, and
 * checks the result in private state read through Phone's reflection and in pixels of the game's
 * off-screen buffer. Every test shares one MIDlet and the score tables it keeps, so the tests run
 * in name order. The stored 95000 result of job05 shifts the table that job07 adds to, and job12
 * ends the MIDlet, so it has to come last. The helpers newGame, keyThat and result reach a given
 * game state with real input; serverTable reads a table straight from the leaderboard server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of shared/JOBS.md, driving the running MIDlet as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Phone.start returns at once when the MIDlet is already up, so this class and GameRulesTest
     * drive the same instance in one JVM.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    /**
     * Read through the canvas on each call rather than kept, so every test sees the canvas's
     * current game.
     */
    static SolitaireGame game() {
        return Application.instance.gameCanvas.game;
    }

    /** Новая игра and the given mode, from the main menu. */
    static SolitaireGame newGame(int mode) throws Exception {
        // Phone.menu resets and shows the main menu first, so item 0 is Новая игра whatever screen
        // the last test left open.
        Phone.pick(Phone.menu(), 0);
        Phone.pick(Application.instance.gameModeScreen, mode);
        // The switch to the game canvas is awaited by polling, up to 2 s, before the game is
        // returned.
        Phone.waitFor(() -> Phone.current() == Application.instance.gameCanvas, 2000);
        return game();
    }

    /** The column key of a free bottom-most card that fits the deck card, or 0 when none does. */
    static int fittingKey(SolitaireGame g, boolean fits) throws Exception {
        // Picks the first of columns 0 to 9 that has a free card with the wanted fit.
        int[][] layout = Phone.get(g, "layout");
        int[] cards = Phone.get(g, "cards");
        int deck = cards[(Integer) Phone.get(g, "pileFaceUp")];
        for (int x = 0; x < 10; x++) {
            // Walks up from the bottom row 3 to the lowest card in the column. It stops at row 0,
            // and an empty column is then skipped by the check below.
            int y = 3;
            while (y > 0 && layout[y][x] < 0) {
                y--;
            }
            // A card is free when both cells under it, (x, y+1) and (x+1, y+1), are empty. A card
            // fits when its rank is one away from the deck card's rank modulo 13, so an ace and a
            // two also meet. With a deck ace (0), the fitting ranks are (0+1)%13 = 1, a king, and
            // (0+12)%13 = 12, a two.
            if (layout[y][x] >= 0 && layout[y + 1][x] < 0 && layout[y + 1][x + 1] < 0
                    && (layout[y][x] % 13 == (deck + 1) % 13 || layout[y][x] % 13 == (deck + 12) % 13) == fits) {
                // Columns 0 to 8 map to keys '1' to '9', and column 9 maps to '0'. No key code is
                // 0, so 0 can mean that no column qualified.
                return x == 9 ? '0' : '1' + x;
            }
        }
        return 0;
    }

    /** Turns deck cards with * until a free card does (or does not) fit; returns its key. */
    static int keyThat(SolitaireGame g, boolean fits) throws Exception {
        int key;
        // Each pass turns one deck card through the deal command and waits up to 3 s for
        // pileFaceUp to drop by one before it looks again.
        while ((key = fittingKey(g, fits)) == 0) {
            int before = Phone.get(g, "pileFaceUp");
            Phone.command(Application.dealCommand, Application.instance.gameCanvas);
            Phone.waitFor(() -> pile(g) == before - 1, 3000);
        }
        return key;
    }

    /**
     * Wraps the checked reflection exception, so the call can be used inside the BooleanSupplier
     * lambdas given to Phone.waitFor.
     */
    static int pile(SolitaireGame g) {
        try {
            return Phone.get(g, "pileFaceUp");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int[] pixels(SolitaireGame g, int x, int y, int w, int h) throws Exception {
        // getRGB is called with scanlength w, so pixel (column c, row r) of the rectangle ends up
        // at rgb[r * w + c].
        int[] rgb = new int[w * h];
        ((Image) Phone.get(g, "buffer")).getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    static String serverTable(int data) throws Exception {
        // Calls the leaderboard server's GetTable for the table numbered data on the port that
        // Phone chose.
        URL url = new URL("http://localhost:" + Phone.port + "/summit?data=" + data + "&name=GetTable&number=0");
        try (InputStream in = url.openStream()) {
            // Returns the whole body decoded as UTF-8, so the Cyrillic names in it can be compared
            // as text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void job01StartLoadsEverythingAndShowsTheMainMenu() throws Exception {
        MenuCanvas menu = Application.mainScreen;
        assertEquals("3 CARD SUMMIT", menu.title);
        assertArrayEquals(new String[] {"Новая игра", "Рекорды", "Опции", "Инструкции"}, menu.items);
        assertTrue(Phone.hasCommand(menu, Application.selectCommand) && Phone.hasCommand(menu, Application.exitCommand));
        for (Image image : SolitaireGame.images) {
            assertNotNull(image);
        }
        // Keys '8' and '6', and DOWN and RIGHT, move the selection forward; '2' and '4', and UP
        // and LEFT, move it back. From item 0 the trace runs 1, 2, 1, 0 for each set of four.
        int[] keys = {'8', '6', '2', '4', menu.getKeyCode(Canvas.DOWN), menu.getKeyCode(Canvas.RIGHT),
                menu.getKeyCode(Canvas.UP), menu.getKeyCode(Canvas.LEFT)};
        int[] expected = {1, 2, 1, 0, 1, 2, 1, 0};
        for (int i = 0; i < keys.length; i++) {
            menu.keyPressed(keys[i]);
            assertEquals(expected[i], menu.selectedIndex);
        }
        // FIRE selects the item now under the cursor, item 0, which is Новая игра and opens the
        // mode screen.
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        assertSame(Application.instance.gameModeScreen, Phone.current());

        // On a phone whose screen has a layout of its own the measured size stays and picks that layout
        Process phone = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "org.microemu.app.Headless", "--device",
                "org/microemu/device/default/screen120x146.xml", "--rms", "memory", "--propertiesjad", "3cardsummit.jad",
                "Application").redirectErrorStream(true).start();
        // A second emulator with a 120x146 screen runs as a child process, and its startup output
        // is read until the line that reports the measured height.
        try (BufferedReader out = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            // Every line read is kept, so a failed check prints them all. If the output ends
            // first, readLine returns null and startsWith throws.
            for (String line = ""; !line.startsWith("h = "); lines.add(line = out.readLine())) {
            }
            assertTrue(lines.toString(), lines.contains("W = 120") && lines.contains("h = 146"));
        } finally {
            // Destroyed in finally, so the child JVM never outlives the test, even on failure.
            phone.destroy();
        }
    }

    @Test
    public void job02NormalGameTutorialThenARealDeal() throws Exception {
        // With help on, Обычная игра first plays a tutorial deal by itself.
        Application.helpOn = true;
        SolitaireGame g = newGame(0);
        GameCanvas canvas = Application.instance.gameCanvas;
        assertTrue(g.isDemo);
        assertFalse(SolitaireGame.timerEnabled);
        assertTrue(Phone.hasCommand(canvas, Application.nextCommand));
        // 250 is the score of one take without a streak, so the demo has made its first move.
        Phone.waitFor(() -> SolitaireGame.score == 250, 15000); // the tutorial takes its first card by itself

        Phone.command(Application.nextCommand, canvas); // Дальше
        Phone.waitFor(() -> !g.isDemo, 5000);
        // Waits for the real deal to be laid out and drawn before its pixels are read.
        Thread.sleep(300); // the new deal
        assertFalse(Application.helpOn);
        assertTrue(Phone.hasCommand(canvas, Application.dealCommand));
        assertFalse(Phone.hasCommand(canvas, Application.nextCommand));
        assertEquals(0, SolitaireGame.score);
        for (int x = 0; x < 10; x++) { // the ten bottom cards fit the screen, face up: 15 wide, a border, then white
            // Each bottom card starts 12 + 15x pixels across, and the bottom row starts three
            // 21-pixel rows below y = 26. Column 2, for example, is sampled at x = 42 to 44 on y =
            // 91: the black border first, then white card face.
            int[] edge = pixels(g, 12 + 15 * x, 26 + 3 * 21 + 2, 3, 1);
            assertEquals(0, edge[0] & 0xffffff);
            assertEquals(0xffffff, edge[2] & 0xffffff);
        }

        // keyThat turns deck cards until some free card fits, so the take below always succeeds.
        int key = keyThat(g, true);
        int[][] layout = Phone.get(g, "layout");
        int column = key == '0' ? 9 : key - '1';
        int y = 3;
        while (layout[y][column] < 0) {
            y--;
        }
        int card = layout[y][column];
        int pile = pile(g);
        // The taken card replaces the deck card at the same pile index, so pileFaceUp stays at the
        // value read before the key.
        canvas.keyPressed(key);
        Phone.waitFor(() -> SolitaireGame.score == 250, 3000);
        assertEquals(-1, layout[y][column]);
        assertEquals(card, ((int[]) Phone.get(g, "cards"))[pile]);
    }

    @Test
    public void job03TimedGameRunsOutOfTime() throws Exception {
        Application.helpOn = false;
        // Mode 1 is the timed game, which sets timerEnabled.
        SolitaireGame g = newGame(1);
        assertTrue(SolitaireGame.timerEnabled);
        // The clock only starts once the first deck card is turned.
        Phone.command(Application.dealCommand, Application.instance.gameCanvas); // * starts the clock
        Phone.waitFor(() -> pile(g) < 23 && this.<Boolean>field(g, "timerActive"), 3000);
        int[] colours = new int[3];
        // Moving entryStart back fakes 10 s, 100 s and 140 s of play without waiting for them.
        int[] elapsed = {10000, 100000, 140000};
        for (int i = 0; i < 3; i++) {
            Phone.set(g, "entryStart", System.currentTimeMillis() - elapsed[i]);
            long at = elapsed[i];
            Phone.waitFor(() -> this.<Long>field(g, "timeSince") >= at, 3000);
            // Lets the canvas repaint the bar at its new length before the pixel is sampled.
            Thread.sleep(300);
            // One pixel just inside the bar's left end, sampled in each of the three states.
            colours[i] = pixels(g, Application.timerX + 1, Application.timerY + 4, 1, 1)[0];
        }
        int[] bar = new int[3];
        int[] image = {3, 6, 5}; // full, second half, last quarter
        for (int i = 0; i < 3; i++) {
            // Copies pixel (2, 2) of images 3, 6 and 5 into slots 0, 1 and 2, giving the colour
            // each bar image should paint at the three times.
            SolitaireGame.images[image[i]].getRGB(bar, i, 1, 2, 2, 1, 1);
        }
        assertArrayEquals(bar, colours);

        // 181 s is past the 180 s limit; timeSince is checked below to be clamped to exactly
        // 180000.
        Phone.set(g, "entryStart", System.currentTimeMillis() - 181000);
        Phone.waitFor(() -> this.<Long>field(g, "finishedAt") != 0, 3000);
        assertEquals(180000L, (long) this.<Long>field(g, "timeSince"));
        Application.instance.gameCanvas.keyPressed('5'); // "Время вышло": a key goes on to round 2
        Phone.waitFor(() -> this.<Integer>field(g, "round") == 2 && this.<Long>field(g, "finishedAt") == 0, 3000);
    }

    <T> T field(Object o, String name) {
        // Unchecked wrapper around Phone.get, so the calls can be used inside the waitFor lambdas.
        try {
            return Phone.get(o, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void job04HintsShowAndBlinkOnlyWhenOn() throws Exception {
        Application.helpOn = false;
        // Runs once with hints on and once with them off.
        for (int on = 1; on >= 0; on--) {
            if (Application.hintsOn != (on == 1)) {
                // Item 2 of the options menu switches hints; it is picked only when the setting
                // differs from the one this pass needs.
                Phone.pick(Phone.menu(), 2);
                Phone.pick((MenuCanvas) Phone.current(), 2);
                assertEquals(on == 1 ? "Подсказки вкл." : "Подсказки откл.", ((MenuCanvas) Phone.current()).items[2]);
            }
            SolitaireGame g = newGame(0);
            // Turns deck cards until some free card does not fit, so the key press below is a
            // failed take.
            int key = keyThat(g, false);
            Thread.sleep(300);
            // Reads the whole 124x8 timer area. With hints off it must match the plain full-bar
            // colour everywhere; any other pixel there is hint text.
            int[] bar = pixels(g, Application.timerX, Application.timerY, 124, 8);
            int[] full = new int[1];
            SolitaireGame.images[3].getRGB(full, 0, 1, 2, 2, 1, 1);
            // "Взять X или Y" is written over the timer bar only with hints on
            assertEquals(on == 1, Arrays.stream(bar).anyMatch(rgb -> rgb != full[0]));
            Application.instance.gameCanvas.keyPressed(key);
            // pendingKey returning to 0 shows the game thread has taken the key.
            Phone.waitFor(() -> this.<Integer>field(g, "pendingKey") == 0, 3000);
            Thread.sleep(100);
            // A failed take starts the blink only when hints are on.
            assertEquals(on == 1, this.<Long>field(g, "blinkStart") != 0);
        }
        // Switches hints back on, since the last pass left them off.
        Phone.pick(Phone.menu(), 2);
        Phone.pick((MenuCanvas) Phone.current(), 2);
        assertTrue(Application.hintsOn);
    }

    /** Ends a normal game with this score the way the game does, and types a name with the keys. */
    static TextInputCanvas result(int score, String keys) throws Exception {
        // Sets the mode state directly, so showResult files the score under the normal table
        // without a game being played.
        SolitaireGame.timerEnabled = false; // as the mode screen sets them for Обычная игра
        Application.instance.selectedMode = 0;
        SolitaireGame.score = score;
        Application.instance.showResult();
        TextInputCanvas form = Application.instance.endGameForm;
        assertSame(form, Phone.current());
        // The name field may start with text, so it is cleared with its own delete command one
        // character at a time.
        Command delete = Phone.get(form, "deleteCommand");
        while (form.getText().length() > 0) {
            Phone.command(delete, form);
        }
        for (char key : keys.toCharArray()) {
            if (key == ' ') {
                // A one-second pause between presses of a key ends the letter being typed, so the
                // next press of the same key starts a new letter instead of cycling the current
                // one.
                Thread.sleep(1000);
            } else {
                form.keyPressed(key);
            }
        }
        // The last letter needs the same pause before getText shows it.
        Thread.sleep(1000);
        return form;
    }

    @Test
    public void job05ResultAsksForANameAndStoresIt() throws Exception {
        TextInputCanvas form = result(95000, "");
        assertTrue(form.text.contains("Это 2-й результат!"));
        // With the name still empty, save neither leaves the form nor changes the table.
        Phone.command(Application.saveCommand, form); // an empty name is not stored
        assertSame(form, Phone.current());
        assertEquals("Игорь", ((String[]) Phone.get(Application.normalGameList, "names"))[1]);

        result(95000, "999 55");
        assertEquals("Ян", form.getText());
        Phone.command(Application.saveCommand, form);
        ScoresCanvas table = Application.normalGameList;
        assertSame(table, Phone.current());
        // 95000 ranks second, so the new row is row 1 and the old holder of that row moves down to
        // 2.
        assertEquals(1, table.selectedRow);
        assertEquals("Ян", ((String[]) Phone.get(table, "names"))[1]);
        assertEquals("Игорь", ((String[]) Phone.get(table, "names"))[2]);
        // After a save, the table offers to send the result to the world table.
        assertTrue(this.<Boolean>field(table, "showDialog"));

        // 5000 makes no table, so showResult goes straight to the game-over screen.
        SolitaireGame.score = 5000;
        Application.instance.showResult();
        assertSame(Application.instance.gameOverScreen, Phone.current());
        assertTrue(Application.instance.gameOverScreen.text.contains("Попробуйте еще!"));
        Phone.command(Application.doneCommand, Phone.current());
        assertSame(Application.mainScreen, Phone.current());
    }

    @Test
    public void job06LocalRecordsShowTheModesTable() throws Exception {
        // Item 1 of the main menu is Рекорды; mode 1 on the next screen selects the timed table.
        Phone.pick(Phone.menu(), 1);
        Phone.pick(Application.instance.gameModeScreen, 1);
        ScoresCanvas table = Application.timedGameList;
        assertSame(table, Phone.current());
        // Ten rows, from 100000 down to 10000 in steps of 10000.
        assertArrayEquals(new int[] {100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 10000},
                (int[]) Phone.get(table, "scores"));
        assertEquals("Ольга", ((String[]) Phone.get(table, "names"))[0]);
        assertEquals("Макс", ((String[]) Phone.get(table, "names"))[9]);
        assertTrue(Phone.hasCommand(table, Application.cancelCommand) && Phone.hasCommand(table, Application.doneCommand));
        Phone.command(Application.doneCommand, table);
        assertSame(Application.instance.gameModeScreen, Phone.current());
    }

    @Test
    public void job07WorldTableSendsShowsRefreshesAndFails() throws Exception {
        // The test expects these keys to type Б, a space and #, characters that must be encoded
        // when they go into the request address.
        result(85000, "22#11111111"); // Б, a space and # go into the address encoded
        Phone.command(Application.saveCommand, Application.instance.endGameForm);
        ScoresCanvas table = Application.normalGameList;
        assertTrue(Phone.hasCommand(table, Application.yesCommand) && Phone.hasCommand(table, Application.noCommand));
        LeaderboardCanvas world = Application.normalResultForm;

        // With the server down, the world table ends in state 9999.
        Phone.stopServer(); // unreachable: the error, and Отмена back to the local table
        Phone.command(Application.yesCommand, table);
        assertSame(world, Phone.current());
        Phone.waitFor(() -> world.state == 9999, 5000);
        Phone.command(Application.cancelCommand, world);
        assertSame(table, Phone.current());

        Phone.startServer();
        Phone.command(Application.yesCommand, table); // Да sends the name and the score
        // State 0 is reached after a successful load; highlightIndex marks the row just sent.
        Phone.waitFor(() -> world.state == 0, 5000);
        int place = world.highlightIndex;
        assertEquals("Б #", world.names.elementAt(place));
        assertEquals(85000, world.scores.elementAt(place));
        // Rows in the server's raw table are written as score, space, name, ending in a carriage
        // return.
        assertTrue(serverTable(0), serverTable(0).contains("85000 Б #\r"));
        Phone.command(Application.doneCommand, world); // Готово
        assertSame(Application.mainScreen, Phone.current());

        Phone.pick(Phone.menu(), 1); // Выбор on a local table: the mode screen, then the table without sending
        Phone.pick(Application.instance.gameModeScreen, 0);
        // Opened from Рекорды, with no pending result, the local table offers nothing to send.
        assertFalse(Phone.hasCommand(table, Application.yesCommand));
        Phone.command(Application.selectCommand, table);
        assertSame(Application.instance.gameModeScreen, Phone.current());
        Phone.pick(Application.instance.gameModeScreen, 0);
        assertSame(world, Phone.current());
        Phone.waitFor(() -> world.state == 0, 5000);
        assertEquals(-1, world.highlightIndex);
        int rows = world.names.size();
        // Adds a row behind the MIDlet's back, with a direct request to the server.
        new URL("http://localhost:" + Phone.port + "/summit?data=0&name=Ира&number=1").openStream().close();
        Phone.command(Application.refreshCommand, world); // Обновить loads the row sent meanwhile
        Phone.waitFor(() -> world.state == 0 && world.names.size() == rows + 1, 5000);
        assertEquals("Ира", world.names.lastElement());
        world.keyPressed(world.getKeyCode(Canvas.FIRE));
        assertSame(Application.instance.gameModeScreen, Phone.current());
    }

    @Test
    public void job08PauseResumesTheSameGame() throws Exception {
        Application.helpOn = false;
        SolitaireGame g = newGame(0);
        int[][] layout = Phone.get(g, "layout");
        // Keeps a text snapshot of the peaks, and the layout array itself, to compare after
        // resuming.
        String before = Arrays.deepToString(layout);
        GameCanvas canvas = Application.instance.gameCanvas;
        // Resumes once with Назад and once through the first pause-menu item.
        for (Command resume : new Command[] {Application.backCommand, Application.selectCommand}) {
            Phone.command(Application.pauseCommand, canvas);
            MenuCanvas pause = Application.mainScreen;
            assertSame(pause, Phone.current());
            assertEquals("ПАУЗА", pause.title);
            // While a game runs, the main screen is reused as the pause menu with other items.
            assertArrayEquals(new String[] {"Продолжить", "Новая игра", "Инструкции", "Опции", "Выход"}, pause.items);
            assertTrue(Phone.hasCommand(pause, Application.backCommand));
            if (resume == Application.backCommand) {
                Phone.command(resume, pause);
            } else {
                Phone.pick(pause, 0);
            }
            Phone.waitFor(() -> Phone.current() == canvas, 2000);
            // The canvas must hold the same game object after resuming, not a new deal.
            assertSame(g, game());
            assertEquals(before, Arrays.deepToString(layout));
        }
    }

    @Test
    public void job09OptionsSwitchAndHashTogglesSound() throws Exception {
        Phone.pick(Phone.menu(), 2);
        MenuCanvas options = (MenuCanvas) Phone.current();
        // The four option items, in menu order, and the labels each may show.
        String[][] labels = {Application.soundTexts, Application.vibrationTexts, Application.hintLabels, Application.helpTexts};
        for (int i = 0; i < 4; i++) {
            String before = options.items[i];
            Phone.pick(options, i);
            assertNotEquals(before, options.items[i]);
            assertTrue(Arrays.asList(labels[i]).contains(options.items[i]));
            // A second pick restores the first label, which leaves the settings as they were.
            Phone.pick(options, i);
            assertEquals(before, options.items[i]);
        }
        boolean sound = Application.soundOn;
        options.keyPressed('#');
        assertEquals(!sound, Application.soundOn);
        // Two presses of '#' on the options menu restore the sound setting.
        options.keyPressed('#');
        Application.timedGameList.keyPressed(Canvas.KEY_POUND);
        assertFalse(Application.soundOn);
        // On the score tables, '#' only switches sound off; it never switches it back on.
        Application.timedGameList.keyPressed(Canvas.KEY_POUND); // the tables only switch it off
        assertFalse(Application.soundOn);
        // Sound is off here, so this press turns it back on before the game below toggles it.
        Phone.menu().keyPressed('#');

        Application.helpOn = false;
        SolitaireGame g = newGame(0);
        Application.instance.gameCanvas.keyPressed('#');
        assertFalse(Application.soundOn);
        // '#' in the game also sets modeFlashAt, which shows the sound icon for a while.
        assertTrue(this.<Long>field(g, "modeFlashAt") > 0); // the sound icon shows
        Application.instance.gameCanvas.keyPressed('#');
        assertTrue(Application.soundOn);
    }

    @Test
    public void job10AuthorsScrollByThemselvesAndAboutShowsTheVersion() throws Exception {
        Phone.pick(Phone.menu(), 2);
        MenuCanvas options = (MenuCanvas) Phone.current();
        // Item 4 opens the authors text and item 5 the about screen.
        Phone.pick(options, 4);
        ScrollableTextCanvas authors = (ScrollableTextCanvas) Phone.current();
        assertEquals("АВТОРЫ", authors.title);
        // The authors text scrolls with no key pressed.
        Phone.waitFor(() -> authors.scrollOffset >= 1, 5000);
        Phone.command(Application.doneCommand, authors);
        assertSame(options, Phone.current());
        Phone.pick(options, 5);
        assertSame(Application.aboutScreen, Phone.current());
        assertTrue(Application.aboutScreen.text.contains("Версия 1.0.0"));
        Phone.command(Application.doneCommand, Application.aboutScreen);
        assertSame(options, Phone.current());
    }

    @Test
    public void job11InstructionsScrollAndRepeatWhileHeld() throws Exception {
        Phone.pick(Phone.menu(), 3);
        ScrollableTextCanvas help = (ScrollableTextCanvas) Phone.current();
        assertTrue(help.text.startsWith("Цель игры"));
        // lineHeight is set by the first paint; the key handling below needs it.
        Phone.waitFor(() -> help.lineHeight > 0, 3000); // painted once
        help.keyPressed(help.getKeyCode(Canvas.DOWN));
        assertEquals(1, help.scrollOffset);
        // While DOWN is held, the offset keeps growing past the single step of the press.
        Phone.waitFor(() -> help.scrollOffset >= 3, 3000); // held: it repeats
        help.keyReleased(help.getKeyCode(Canvas.DOWN));
        int held = help.scrollOffset;
        // After the release, 700 ms must pass with no further scrolling.
        Thread.sleep(700);
        assertEquals(held, help.scrollOffset);
        help.keyPressed(help.getKeyCode(Canvas.UP));
        help.keyReleased(help.getKeyCode(Canvas.UP));
        assertEquals(held - 1, help.scrollOffset);
        Phone.command(Application.doneCommand, help);
        assertSame(Application.mainScreen, Phone.current());
        // Painting a canvas that has no text yet must not throw.
        new ScrollableTextCanvas("Конец игры").paint(Image.createImage(176, 204).getGraphics()); // no text set yet
    }

    @Test
    public void job12ExitEndsTheMidlet() throws Exception {
        Phone.command(Application.exitCommand, Phone.menu());
        // Once the exit command has run, the emulator no longer reports this MIDlet as current.
        assertNotEquals(Application.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
