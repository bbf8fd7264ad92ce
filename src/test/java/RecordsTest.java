/*
 * Checks the ten-row score tables, the saving and reloading of settings and both tables, the name
 * field's key handling and the parsing of world table answers, all against one started midlet. The
 * tests run in name order and share its static state, so the rows the first test inserts are still
 * there when the second saves and reloads them. The Phone helper reads, writes and calls members
 * by name, including ones the tests could not reach directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record tables, the saved settings, the name field and the world table's answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    /**
     * The result is typed by the caller, so the named field must really hold an int array.
     */
    static int[] scores(ScoresCanvas table) throws Exception {
        return Phone.get(table, "scores");
    }

    static String[] names(ScoresCanvas table) throws Exception {
        return Phone.get(table, "names");
    }

    @Test
    public void insertingShiftsTheRowsDownAndKeepsAnEqualScoreBelow() throws Exception {
        ScoresCanvas table = Application.timedGameList;
        // The starting table runs from 100000 down to 10000: a score beats only a strictly lower
        // row, so 100000 goes below the equal top row and 10000 ties the tenth row and is refused
        // with -1.
        assertEquals(0, table.findInsertIndex(100001));
        assertEquals(1, table.findInsertIndex(100000));
        assertEquals(9, table.findInsertIndex(10001));
        assertEquals(-1, table.findInsertIndex(10000));

        // The name comes back trimmed as "Ян", the tie places it under Вера's 50000 at 6, and the
        // old last row, 10000, falls off.
        assertEquals(6, table.insertScore(" Ян\n", 50000));
        assertArrayEquals(new int[] {100000, 90000, 80000, 70000, 60000, 50000, 50000, 40000, 30000, 20000}, scores(table));
        assertArrayEquals(new String[] {"Ольга", "Игорь", "Нина", "Пётр", "Борис", "Вера", "Ян", "Лев", "Глеб", "Зоя"},
                names(table));
        assertEquals(6, table.selectedRow);
        // After that insert the last row is 20000, so an equal score would land at 10 and is
        // refused.
        assertEquals(-1, table.insertScore("Ира", 20000));
    }

    @Test
    public void settingsAndBothTablesComeBackAtTheNextStart() throws Exception {
        Application.soundOn = false;
        Application.vibrationOn = false;
        Application.hintsOn = true;
        Application.helpOn = false;
        Phone.set(Application.class, "skipCount", 3);
        Application.normalGameList.insertScore("Ира", 99999); // saves the settings and both tables
        Application.timedGameList.insertScore("Лео", 15000);
        int[] normal = scores(Application.normalGameList), timed = scores(Application.timedGameList);
        String[] normalNames = names(Application.normalGameList), timedNames = names(Application.timedGameList);

        // Every setting is flipped away from the saved values, so the checks below pass only if
        // the loading reads them back.
        Application.soundOn = Application.vibrationOn = Application.hintsOn = Application.helpOn = true;
        Phone.set(Application.class, "skipCount", 0);
        Object app = Application.instance;
        Phone.set(app, "splashCanvas", Phone.construct(Class.forName("Application$SplashCanvas"), app));
        // Running the task on the test thread makes the loading finish before the asserts.
        Phone.call(Phone.get(app, "loaderTask"), "run"); // the loading of the next start, which reads them
        assertFalse(Application.soundOn);
        assertFalse(Application.vibrationOn);
        assertTrue(Application.hintsOn);
        assertFalse(Application.helpOn);
        assertEquals(3, (int) Phone.<Integer>get(Application.class, "skipCount"));
        // The option labels are expected to follow the loaded flags.
        String[] options = Phone.get(Application.class, "optionsMenuItems");
        assertEquals("Звук откл.", options[0]);
        assertEquals("Вибрация откл.", options[1]);
        assertEquals("Подсказки вкл.", options[2]);
        assertEquals("Помощь откл.", options[3]);
        assertArrayEquals(normal, scores(Application.normalGameList));
        assertArrayEquals(normalNames, names(Application.normalGameList));
        assertArrayEquals(timed, scores(Application.timedGameList));
        assertArrayEquals(timedNames, names(Application.timedGameList));
    }

    @Test
    public void theNameFieldCyclesCommitsObeysCaseAndLimitsAndDeletes() throws Exception {
        TextInputCanvas field = Application.instance.endGameForm;
        field.setInput("");
        // Six presses of one key step through its letters, then the digit, then wrap; each press
        // replaces the pending character instead of adding one.
        String[] cycle = {"А", "Б", "В", "Г", "2", "А"};
        for (String expected : cycle) {
            field.keyPressed('2');
            assertEquals(expected, field.getText());
        }
        // Waiting a second commits the pending letter, so the next press starts a new one.
        Thread.sleep(1000); // the pause commits it
        field.keyPressed('3');
        assertEquals("Ад", field.getText()); // lower case after the first letter
        field.keyPressed('*');
        field.keyPressed('*'); // * switches the case: lower, then upper
        field.keyPressed('4'); // another key commits at once
        assertEquals("АдИ", field.getText());
        // With the cursor at the end, after three characters, two moves left put it after "А",
        // where '#' inserts the space.
        field.keyPressed(field.getKeyCode(Canvas.LEFT));
        field.keyPressed(field.getKeyCode(Canvas.LEFT));
        field.keyPressed('#');
        assertEquals("А дИ", field.getText());
        // Alternating keys commit each other at once, so ten more characters would make fourteen,
        // yet the text stops at eight.
        for (char key : "5656565656".toCharArray()) {
            field.keyPressed(key);
        }
        assertEquals(8, field.getText().length());
        // The wait commits the last pending letter first, so backspace removes exactly one
        // character.
        Thread.sleep(1000);
        field.backspace();
        assertEquals(7, field.getText().length());
    }

    @Test
    public void theWorldTableReadsThePlaceAndTheRowsAndFailsOnAMalformedAnswer() throws Exception {
        LeaderboardCanvas world = Application.normalResultForm;
        // Place 2 counts from 1 and becomes index 1; each row splits at its first space only, so
        // the name keeps "Ян Б".
        Phone.call(world, "parseResponse", "2\r500 Ян Б\r400 Ира\r".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, world.state);
        assertEquals(1, world.highlightIndex);
        assertEquals("[Ян Б, Ира]", world.names.toString());
        assertEquals("[500, 400]", world.scores.toString());
        assertTrue(Phone.hasCommand(world, Application.refreshCommand) && Phone.hasCommand(world, Application.doneCommand));

        // Place 0 gives no highlighted row.
        Phone.call(world, "parseResponse", "0\r".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, world.state);
        assertEquals(-1, world.highlightIndex);
        assertTrue(world.names.isEmpty());

        // A non-numeric place, a row with no name and a non-numeric score must each end in state
        // 9999; state is set to 1 first so that value can only come from the parse.
        for (String answer : new String[] {"<html>", "1\r500\r", "1\rmany Ян\r"}) {
            world.state = 1;
            Phone.call(world, "parseResponse", answer.getBytes(StandardCharsets.UTF_8));
            assertEquals(answer, 9999, world.state);
        }
    }
}
