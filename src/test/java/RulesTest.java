import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the jobs: the record table, saved ghosts, labels, the service time, text wrap
 * and the packed int arrays.
 */
public class RulesTest extends GameHarness {

    @Test
    public void recordTableInsertsShiftsAndRejects() throws Exception {
        startToMenu(false);
        int[] r = GameState.records;
        int slot = 4 * 24;
        int second = r[slot + 8 + 7];
        int third = r[slot + 16 + 7];
        GameState.gameVars[5] = 1;
        GameState.gameVars[61] = 1;
        GameState.gameVars[4] = 2;
        GameState.ghostRecording = new short[245];
        // Between the second and the third time: third place, the old third is dropped.
        assertEquals(2, midlet.instance.addHighScore(4, second + 1));
        assertEquals(second + 1, r[slot + 16 + 7]);
        assertEquals('P', r[slot + 16]);
        assertEquals('B', r[slot + 16 + 5]);
        assertEquals(2, r[slot + 16 + 6]);
        assertNull(GameState.ghosts[4]);
        // A first place moves the others down and keeps the run as the track's ghost.
        assertEquals(0, midlet.instance.addHighScore(4, 10));
        assertEquals(second, r[slot + 16 + 7]);
        assertSame(GameState.ghostRecording, GameState.ghosts[4]);
        assertEquals(-1, midlet.instance.addHighScore(4, third + 100));
        // The series slot takes the championship name and icon, and its first place bit 0x80.
        GameState.gameVars[5] = 0;
        GameState.gameVars[67] = 3;
        assertEquals(0, midlet.instance.addHighScore(12, 5));
        assertEquals('A', r[12 * 24 + 2]);
        assertEquals(3, r[12 * 24 + 6]);
        assertEquals(0x80, GameState.gameVars[58] & 0x80);
        exit();
    }

    @Test
    public void savedGhostsKeepTheirTracks() throws Exception {
        startToMenu(false);
        short[] ghost = {3, 10, 20, 30, 40, 7, 64};
        GameState.ghosts[5] = ghost;
        midlet.ghostsDirty = true;
        exit();
        startToMenu(true);
        for (int track = 0; track < 12; track++) {
            if (track == 5) {
                assertArrayEquals(ghost, GameState.ghosts[5]);
            } else {
                assertNull(GameState.ghosts[track]);
            }
        }
        exit();
    }

    @Test
    public void labelsShowTimesNamesAndRivals() throws Exception {
        startToMenu(false);
        int[] v = GameState.gameVars;
        v[6] = 1234;
        v[17] = 75;
        v[61] = 1;
        v[5] = 3;
        assertEquals("01:01.70", MenuLayout.getLabel(6));
        assertEquals("-15", MenuLayout.getLabel(17));
        assertEquals("PLYERB", MenuLayout.getLabel(302));
        v[64] = 2;
        assertEquals("SVEN", MenuLayout.getLabel(400));
        v[64] = 0;
        assertEquals("PLYERA", MenuLayout.getLabel(400));
        v[2] = 2;
        assertEquals("New Zealand", MenuLayout.getLabel(2));
        exit();
    }

    @Test
    public void serviceSecondsPastSixtyAreAddedToTheNextRaceTime() throws Exception {
        startToMenu(false);
        startChampionship();
        endRace();
        waitForText("Standings", 10000);
        for (int part = 12; part <= 16; part++) {
            GameState.gameVars[part] = 24;
        }
        choose("Service");
        waitForText("Seconds left 60", 5000);
        // Three repairs of each part: 15 at 5 seconds, 15 seconds past the 60.
        for (String part : new String[]{"Engine", "Gearbox", "Frame", "Brake", "Tyre"}) {
            choose(part + " wear 24");
            press(SELECT);
            press(SELECT);
        }
        waitForText("Seconds left -15", 2000);
        assertTrue(texts().contains("Tyre wear 0"));
        assertEquals(0, GameState.gameVars[12]);
        choose("Next race");
        endRace();
        waitForText("Standings", 10000);
        assertEquals(1 + 15 * 20, GameState.gameVars[24]);
        choose("Main menu");
        exit();
    }

    @Test
    public void textWrapBreaksAtTheLastSpaceAndResumesThere() throws Exception {
        startToMenu(false);
        char[] texts = midlet.charBuffer;
        midlet.charBuffer = "\u000baaaa bbbb c".toCharArray();
        int width = 5;
        for (char ch : "aaaa bbbb ".toCharArray()) {
            width += GameState.font.charWidth(ch);
        }
        try {
            // The last letter makes the line too wide, so it goes on a line of its own.
            int[] list = new int[23];
            list[0] = 1;
            assertEquals(0, CommandList.wrapText(list, 0, 0, width, 99999, -1, 0, 0, 0, 17, 1));
            assertEquals(10, list[10]);
            assertEquals(11, list[20]);
            assertEquals(1, list[21]);
            // With room for one line the wrap stops, and passing its result back draws the rest.
            list = new int[23];
            list[0] = 1;
            assertEquals(10, CommandList.wrapText(list, 0, 0, width, 2 * GameState.lineHeight, -1, 0, 0, 0, 17, 1));
            list[0] = 1;
            assertEquals(0, CommandList.wrapText(list, 0, 0, width, 99999, -1, 0, 10, 0, 17, 1));
            assertEquals(11, list[9]);
            assertEquals(1, list[10]);
        } finally {
            midlet.charBuffer = texts;
        }
        exit();
    }

    @Test
    public void intArrayBlockCountsEntriesAfterItsHeader() {
        byte[] chunk = midlet.chunkBuffer;
        midlet.chunkBuffer = new byte[]{0, 8, 5, 6, 7};
        try {
            assertArrayEquals(new int[]{5, 6, 7}, ResourceReader.readIntArray(5 << 16));
        } finally {
            midlet.chunkBuffer = chunk;
        }
    }
}
