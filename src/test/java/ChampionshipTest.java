/*
 * Plays the championship, the ghost race and the unlock codes end to end through GameHarness. Each
 * test starts the midlet at its first menu and drives it with key presses and the code * 9 4 6,
 * which ends a running race. It then checks the shown texts, GameState.gameVars and
 * GameState.records. Each test leaves by exit(), so the next one starts from a fresh static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The championship through its levels, the two-lap ghost race and the unlock codes. */
public class ChampionshipTest extends GameHarness {

    @Test
    public void levelRunsSixRacesWithStandingsAndServiceToItsResult() throws Exception {
        startToMenu(false);
        startChampionship();
        for (int race = 1; race < 6; race++) {
            endRace();
            waitForText("Standings", 10000);
            // The second time grows by 5 per race run, and the "0" pads the first one: race 1
            // gives "00:00.05", race 2 "00:00.10" and race 5 "00:00.25".
            assertTrue(texts().contains("PLAYER 00:00.05 00:00." + (race < 2 ? "0" : "") + (race * 5) + " 0"));
            if (race == 1) {
                choose("Service");
                // The label for gameVars[17] shows 60 minus the stored value, so "Seconds left 60"
                // means no service seconds have been spent yet.
                waitForText("Seconds left 60", 5000);
                assertTrue(texts().contains("Engine wear 0"));
            }
            choose("Next race");
        }
        endRace();
        // Six races of one tick each put the player first: the level's points and its country.
        waitForText("Top three!", 10000);
        // gameVars[30] is shown as its plain number, so this value and the "Points 10" line must
        // agree.
        assertEquals(10, GameState.gameVars[30]);
        assertTrue(texts().contains("Points 10"));
        // gameVars[7] is shown as a country name through countryTexts.
        assertEquals(1, GameState.gameVars[7]);
        choose("Continue");
        endRace();
        assertEquals(3, GameState.trackIndex / 27);
        choose("Main menu");
        exit();
    }

    @Test
    public void fourthLevelEndsTheSeriesWithItsTotalInTheRecords() throws Exception {
        midlet.testMode = true;
        startToMenu(false);
        // Two series are won in the same store, so the second pass checks the text for a repeat
        // win.
        for (int series = 0; series < 2; series++) {
            startChampionship();
            waitForPhase(1);
            // Test mode's 1 key jumps to the last race of the last level.
            press('1');
            type("*946");
            waitForText("Series over", 10000);
            assertTrue(texts().contains("Final rank 1"));
            // Slot 12 starts at 12 * 24 = 288, and the time sits at position 7, at index 295, the
            // same place getLabel reads record times from.
            assertEquals(GameState.gameVars[43], GameState.records[12 * 24 + 7]);
            // The second series won shows the text that menuProgram[489] points at instead.
            assertEquals(series == 1, texts().stream().anyMatch(line -> line.startsWith("Champion again!")));
            choose("Main menu");
        }
        choose("Options");
        // After two won series the rivals option still reads normal.
        waitForText("Rivals: normal", 2000);
        choose("Back");
        exit();
    }

    @Test
    public void ghostRaceRunsBothLapsToItsResult() throws Exception {
        startToMenu(false);
        chooseRace("Ghost race", "Peru", 1);
        waitForText("Second player", 5000);
        press(SELECT);
        waitForText("PLYERA rides", 10000);
        choose("Start");
        // The first lap is really ridden, holding the middle of the road for up to 120 seconds, so
        // its time is whatever the ride takes.
        drive(0, 120000);
        waitForText("Finish", 10000);
        // gameVars[6] is a time label, which is why it is compared through formatTime below.
        int firstLap = GameState.gameVars[6];
        choose("Continue");
        waitForText("Ghost race lap 2", 10000);
        assertTrue(texts().contains("PLYERB rides"));
        assertTrue(texts().contains("Time to beat " + midlet.formatTime(firstLap)));
        choose("Start");
        waitForPhase(1);
        // The second lap runs with a ghost present.
        assertNotNull(GameState.ghost);
        type("*946");
        waitForText("Ghost race", 10000);
        assertTrue(texts().contains("PLYERA " + midlet.formatTime(firstLap)));
        // The code ends lap 2 at 00:00.05, which beats the ridden first lap, so PLAYERB must win.
        assertTrue(texts().contains("PLYERB 00:00.05"));
        assertTrue(texts().contains("PLYERB wins"));
        choose("Main menu");
        // The next ghost race has no time to beat, and a quit first lap names no winner.
        chooseRace("Ghost race", "Peru", 1);
        waitForText("Second player", 5000);
        press(SELECT);
        waitForText("PLYERA rides", 10000);
        assertTrue(texts().contains("Time to beat -"));
        choose("Start");
        waitForPhase(1);
        // The soft key opens the menu that offers Quit race.
        press(SOFT1);
        choose("Quit race");
        waitForText("Ghost race", 10000);
        assertTrue(texts().contains("PLYERA -"));
        assertFalse(texts().contains("PLYERA wins"));
        choose("Main menu");
        exit();
    }

    @Test
    public void unlockCodesOpenCountriesAndHardRivals() throws Exception {
        startToMenu(false);
        choose("Single race");
        waitForText("Choose a country", 5000);
        assertFalse(texts().contains("Chile"));
        choose("Peru");
        choose("Track 1");
        choose("Noon");
        waitForText("Enter your name", 5000);
        press(SELECT);
        choose("Start");
        waitForPhase(1);
        // These two codes come before the race-ending code, so both take effect in the same race.
        type("*255");
        type("*397");
        type("*946");
        choose("Main menu");
        choose("Single race");
        waitForText("Choose a country", 5000);
        assertTrue(texts().containsAll(java.util.Arrays.asList("Peru", "Chile", "New Zealand", "Finland")));
        choose("Back");
        choose("Options");
        choose("Rivals: normal");
        waitForText("Rivals: hard", 2000);
        // gameVars[42] holds the rivals option, and 1 is its hard setting.
        assertEquals(1, GameState.gameVars[42]);
        choose("Back");
        exit();
    }
}
