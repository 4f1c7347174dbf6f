import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Single races from the menu: result, pause, records and ghosts, wear, sound. */
public class RaceTest extends GameHarness {

    @Test
    public void singleRaceReachesItsResult() throws Exception {
        startToMenu(false);
        chooseRace("Single race", "Peru", 1);
        choose("Start");
        // Driven for a while with the throttle on by itself, then ended with the code.
        Thread.sleep(3000);
        endRace();
        waitForText("Finish", 10000);
        assertTrue(GameState.gameVars[6] > 0);
        choose("Continue");
        waitForText("Race over", 10000);
        choose("Main menu");
        exit();
    }

    @Test
    public void pauseThenQuitReturnsToTheMenus() throws Exception {
        startToMenu(false);
        chooseRace("Single race", "Peru", 1);
        choose("Start");
        while (GameState.phase != 1) {
            Thread.sleep(20);
        }
        press(SOFT1);
        waitForText("Paused", 5000);
        choose("Quit race");
        waitForText("Race over", 10000);
        choose("Main menu");
        exit();
    }
}
