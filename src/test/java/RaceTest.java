import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Single races from the menu: result, pause, records and ghosts, wear, sound. */
public class RaceTest extends GameHarness {

    @Test
    public void singleRaceReachesItsResult() throws Exception {
        startToMenu(false);
        chooseRace("Single race", "Peru", 1);
        waitForText("Beat MARCO  00:17.55", 5000);
        choose("Start");
        endRace();
        waitForText("Race over", 10000);
        assertTrue(texts().contains("PLYERA 00:00.05"));
        choose("Main menu");
        exit();
    }

    @Test
    public void pauseOpensByKeyAndWhenHiddenThenQuitRaceHasNoTime() throws Exception {
        startToMenu(false);
        chooseRace("Time trial", "Peru", 1);
        choose("Start");
        endRace();
        choose("Race again");
        choose("Start");
        waitForPhase(1);
        game.hideNotify();
        game.showNotify();
        waitForText("Paused", 5000);
        choose("Continue");
        waitForPhase(1);
        press(SOFT1);
        waitForText("Paused", 5000);
        choose("Quit race");
        waitForText("Race over", 10000);
        // The time of the race before is not shown as this one's.
        assertTrue(texts().contains("PLYERA -"));
        choose("Main menu");
        // A quit championship race puts the player last, with no time and no points.
        startChampionship();
        waitForPhase(1);
        press(SOFT1);
        choose("Quit race");
        waitForText("Standings", 10000);
        assertTrue(texts().contains("Your place 6"));
        assertTrue(texts().contains("PLAYER - - 0"));
        choose("Main menu");
        exit();
    }

    @Test
    public void recordTimeAndGhostAreKeptForTheNextStart() throws Exception {
        startToMenu(false);
        chooseRace("Single race", "Peru", 1);
        choose("Start");
        drive(0, 120000);
        waitForText("New track record!", 10000);
        int time = GameState.gameVars[6];
        choose("Continue");
        choose("Main menu");
        exit();

        startToMenu(true);
        assertEquals(time, GameState.records[7]);
        assertEquals("PLYERA", new String(new char[]{(char) GameState.records[0], (char) GameState.records[1],
                (char) GameState.records[2], (char) GameState.records[3], (char) GameState.records[4], (char) GameState.records[5]}));
        assertNotNull(GameState.ghosts[0]);
        chooseRace("Single race", "Peru", 1);
        choose("Start");
        waitForPhase(1);
        // The ghost rides the lap it recorded, drawn when its sample row is on the road.
        boolean seen = false;
        for (int n = 0; n < 100 && !seen; n++) {
            Thread.sleep(30);
            seen = midlet.displayList[game.ghostSprite + 4] == 1;
        }
        assertTrue(seen);
        assertEquals(GameState.ghosts[0], GameState.ghost);
        type("*946");
        choose("Main menu");
        exit();
    }

    @Test
    public void hardHitWearsAPart() throws Exception {
        startToMenu(false);
        startChampionship();
        waitForPhase(1);
        // Ride along the line of the roadside objects on the left.
        drive(90 << 8, 16000);
        type("*946");
        waitForText("Standings", 10000);
        assertTrue(GameState.gameVars[12] + GameState.gameVars[13] + GameState.gameVars[14] + GameState.gameVars[15] > 0);
        choose("Main menu");
        exit();
    }

    @Test
    public void soundPlaysOneTrackAtATimeAndOffPlaysNothing() throws Exception {
        startToMenu(false);
        // The first menu's theme is stopped and closed when another track plays, as a screen's
        // MUSIC element plays it.
        Player theme = MidiGameCanvas.player;
        game.loadMidi(8);
        game.playMidi(8, 1, 100);
        assertEquals(Player.CLOSED, theme.getState());
        choose("Options");
        choose("Sound: on");
        waitForText("Sound: off", 2000);
        choose("Back");
        chooseRace("Single race", "Peru", 1);
        choose("Start");
        waitForPhase(1);
        drive(90 << 8, 6000);
        assertNull(MidiGameCanvas.player);
        assertNull(MidiGameCanvas.currentMidiData);
        type("*946");
        choose("Main menu");
        exit();
    }
}
