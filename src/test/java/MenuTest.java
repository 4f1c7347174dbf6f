/*
 * Checks the start, the menus, the options, the records screen and exit through GameHarness,
 * reading the shown texts and the game's statics. Each test ends with exit().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, the menus, the options, the records screen and exit, as a player uses them. */
public class MenuTest extends GameHarness {

    @Test
    public void startShowsTheFirstMenuAfterLogosAndPage() throws Exception {
        start(false);
        // Without keys the two logos and the page pass by themselves.
        waitForText("Main menu", 30000);
        assertTrue(texts().containsAll(java.util.Arrays.asList("Championship", "Single race", "Time trial",
                "Ghost race", "Records", "Options", "Exit")));
        exit();
    }

    @Test
    public void demoModeStartsToTheFirstMenu() throws Exception {
        // The finally block turns demo mode off again even when starting fails, so later tests run
        // without it.
        midlet.demoMode = true;
        try {
            startToMenu(false);
            exit();
        } finally {
            midlet.demoMode = false;
        }
    }

    @Test
    public void changedOptionIsSavedInPrefsOnExit() throws Exception {
        startToMenu(false);
        choose("Options");
        choose("Vibration: on");
        waitForText("Vibration: off", 2000);
        assertEquals(1, GameState.gameVars[45]);
        choose("Back");
        exit();
        // With true the memory record store is kept, so this value comes back from the saved prefs
        // and not from the defaults that start() copies in.
        startToMenu(true);
        assertEquals(1, GameState.gameVars[45]);
        choose("Options");
        waitForText("Vibration: off", 2000);
        choose("Back");
        exit();
    }

    @Test
    public void recordsScreenShowsStoredNamesAndTimes() throws Exception {
        startToMenu(false);
        choose("Records");
        waitForText("Peru track 1", 5000);
        // Slot 0 is the first records slot, shown as Peru track 1. The expected line puts together
        // the six name letters, the icon text and the time the same way getLabel's 257, 264 and
        // 260 labels read them.
        int at = 0;
        String name = "" + (char) GameState.records[at] + (char) GameState.records[at + 1] + (char) GameState.records[at + 2]
                + (char) GameState.records[at + 3] + (char) GameState.records[at + 4] + (char) GameState.records[at + 5];
        String line = name + " " + midlet.readString(MenuLayout.iconTexts[GameState.records[at + 6]]) + " "
                + midlet.formatTime(GameState.records[at + 7]);
        assertTrue(texts().toString(), texts().contains(line));
        choose("Next track");
        waitForText("Peru track 2", 2000);
        choose("Back");
        exit();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        startToMenu(false);
        exit();
        // exit() waits up to 10 seconds for the thread, and this checks that it really ended.
        assertFalse(midlet.thread.isAlive());
    }
}
