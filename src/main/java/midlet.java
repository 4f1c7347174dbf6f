import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// MIDlet host class: holds shared resource and persistence state, owns the
// game and runs the main loop.
public class midlet extends MIDlet implements Runnable, Constants {

    // Shared scratch / loader state.
    public static boolean demoMode = false;
    public static boolean debug = false;
    public static boolean testMode = false;
    public static int tick;
    public static int[] displayList = null;
    public static Image[] images = null;
    public static int slotIndex;
    public static int[] tileData;
    public static int tileIndex;
    public static char[] charBuffer = null;
    public static String[] stringTable;
    public static int stringIndex;

    // Chunk-resident read window (a whole res file is loaded into
    // chunkBuffer at chunkId).
    public static int chunkId = -1;
    public static int readPos = 0;
    public static byte[] chunkBuffer = null;

    // Streaming fallback used when no chunk buffer is loaded.
    public static InputStream resourceStream = null;

    // PNG signature and IHDR chunk template (8-bit palette image).
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};

    // PNG IEND chunk.
    public static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    // tRNS chunk: makes palette index 0 transparent.
    public static final byte[] pngTransChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};

    // The running game.
    public static GameState game;

    // This MIDlet instance.
    public static midlet instance;

    public static Thread thread = null;

    // Display that owns the current form / canvas.
    public static Display display;

    // Persistence flags: set when records/ghosts need reflushing to RMS at exit.
    public static boolean ghostsDirty;
    public static boolean recordsDirty;

    // Random source, sine/cosine tables (one entry per 5 angle units) and a
    // few lookup tables.
    public static Random random = new Random();
    public static int sinTable[] = new int[256];
    public static int cosTable[] = new int[256];

    public static final int[] accelTable = {144, 137, 128, 121, 112, 96, 80, 80, 80, 64, 64, 64, 48, 48, 32, 32, 112, 112, 96, 80, 80, 64, 64, 84, 64, 64, 48, 48, 32, 32, 21, 21, 80, 80, 64, 64, 48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 16, 16, 48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 5, 5, 5, 0, 0, 0};

    public static final int[] needleFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 14, 15, 7, 8, 9, 10, 11, 11, 12, 12, 13, 13, 13, 13, 14, 14, 14, 15, 9, 10, 10, 10, 11, 11, 12, 12, 13, 13, 13, 14, 14, 14, 14, 15};

    public static final int[] needleSizes = {16, 1, 16, 4, 15, 6, 14, 8, 13, 10, 11, 12, 9, 13, 7, 14, 5, 15, 3, 16, 1, 16, -2, 16, -4, 15, -6, 15, -8, 14, -10, 12, -12, 11, -13, 9, -14, 7, -15, 3, -16, 0, -16, -2, -15, -4, -15, -6, -14, -8, -12, -10, -11, -12, -9, -13, -7, -15, -5, -15, 0, -16, 0, -16, -16, 0, -16, -1, -16, -3, -16, -4, -15, -5, -15, -6, -14, -8, -13, -9, -13, -10, -12, -11, -11, -12, -10, -13, -9, -13, -8, -14, -7, -15, -5, -15, -4, -15, -3, -16, -2, -16, 0, -16, 1, -16, -2, -16, 4, -16, 5, -15, 6, -15, 7, -14, 8, -14, 10, -13, 11, -12, 11, -11, 12, -10, 13, -9};

    public static final int[] gripTable = {255, 250, 245, 240, 235, 230, 225, 220, 215, 210, 205, 200, 195, 190, 185, 180, 175};

    public static final int[] leanFrames = {0, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8};

    static {
        for (int i = 0; i < 256; i++) {
            // Angle step i*5 covers 0..1275 of the 5760 circle. The >>2 rescales 1.0 from 1024 to
            // 256.
            sinTable[i] = sinFixed(i * 5) >> 2;
            cosTable[i] = cosFixed(i * 5) >> 2;
        }

    }

    public midlet() {
        slotIndex = 0;
        tileData = new int[1260];
        tileIndex = 0;
        stringTable = new String[24];
        stringIndex = 0;
        // Both statics are assigned before the game object is built.
        instance = this;
        display = Display.getDisplay(this);

        game = new GameState();
        game.onPointer(-1, -1);

        game.onStart();
    }

    // Called when the app becomes visible. Spins up the main game thread
    // on first entry, then notifies the game to show itself.
    public final void startApp() {
        // startApp can run again after a pause, so the thread is started only once.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }

        if (game != null) {
            game.showGame();
        }
    }

    // Main-loop thread entry. Reads persistent preferences, runs the game,
    // then shuts the MIDlet down.
    public final void run() {
        GameState.stopRequested = false;
        game.onKeyPressed(255);
        // Preferences are loaded before game.main runs.
        readRecordInts("Prefs", GameState.gameVars, 0, GameState.gameVars.length);
        game.main();
        destroyApp(true);
        notifyDestroyed();
    }

    public final void pauseApp() {
        if (game != null) {
            game.onShow();
        }
    }

    public final void destroyApp(boolean flag) {
        display.setCurrent(null);
        if (game != null) {
            CommandList.reset(game.frameBuffer, 0, true);
        }
        // Saving happens on every destroy, including the one at the end of run.
        saveAll();
        notifyDestroyed();
    }

    // Reads an int[] record from the RMS store and deserialises it into
    // the supplied array (or a newly-allocated array when null).
    public static int[] readRecordInts(String record, int values[], int start, int count) {
        RecordStore rs = null;
        try {
            // true creates the store if it is absent. Then getRecord(1) fails, values are
            // returned as given and the store is closed again.
            rs = RecordStore.openRecordStore(record, true);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            // This compares available bytes against the int count.
            if (dis.available() >= count) {
                int length = dis.readInt();
                if (values == null) {
                    // With no array supplied, the stored length sets its size.
                    values = new int[length];
                }
                for (int i = start; i < length; i++) {
                    values[i] = dis.readInt();
                }
            }
            dis.close();
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return values;
    }

    // Reads a short[] record as saveGhostRecord writes it: a short count, then that many shorts.
    public static short[] loadShorts(String record, short values[], int start, int count) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(record, true);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            if (dis.available() >= count) {
                int length = dis.readShort();
                if (values == null) {
                    values = new short[length];
                }
                for (int i = start; i < length; i++) {
                    values[i] = dis.readShort();
                }
            }
            dis.close();
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return values;
    }

    // Serialises an int[] to the named RMS record (updates or creates it).
    public static void saveRecordInts(String record, int values[], int start, int count) {
        // The stored header is count, and values from start up to count are written.
        try {
            RecordStore rs = RecordStore.openRecordStore(record, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(count);
            int i = start;
            while (i < count) {
                dos.writeInt(values[i]);
                i++;
            }
            byte[] data = baos.toByteArray();
            dos.close();
            try {
                // A new store has no record 1. The exception path adds it, creating id 1.
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Saves the ghost-path set (12 entries): a total count, then each
    // entry's length followed by its values, all as shorts.
    public static void saveGhostRecord(String record) {
        // The total counts one length field per slot (12) plus every stored value.
        int total = 12;
        for (int i = 0; i < 12; i++) {
            if (GameState.ghosts[i] != null) {
                total += GameState.ghosts[i].length;
            }
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(record, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(total);
            for (int i = 0; i < 12; i++) {
                if (GameState.ghosts[i] != null) {
                    dos.writeShort(GameState.ghosts[i].length);
                    for (int k = 0; k < GameState.ghosts[i].length; k++) {
                        dos.writeShort(GameState.ghosts[i][k]);
                    }
                } else {
                    // An empty slot is written as length 0 so that slot positions are kept.
                    dos.writeShort(0);
                }
            }

            byte[] data = baos.toByteArray();
            dos.close();
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Flushes the persistence records back to RMS.
    public static void saveAll() {
        // Prefs are always written. Records and ghosts are written only when flagged.
        saveRecordInts("Prefs", GameState.gameVars, 0, GameState.gameVars.length);

        if (recordsDirty) {
            saveRecordInts("Records", GameState.records, 0, GameState.records.length);
        }

        if (ghostsDirty) {
            saveGhostRecord("Ghosts");
        }

        // Flags are cleared even if a write failed, since save errors are swallowed.
        recordsDirty = false;
        ghostsDirty = false;
    }

    // Draws a random int from 0..max inclusive.
    public static int randomUpTo(int max) {
        // The mask keeps the value nonnegative, so the result is 0..max. max must be 0 or more,
        // because max+1 is the divisor.
        int i = (random.nextInt() & 0xffffff) % (max + 1);

        if (i > max) {
            i = max;
        }

        return i;
    }

    // Reads a length-prefixed string from the charBuffer text table.
    // Length is charBuffer[offs]; string body follows.
    public static String readString(int offs) {
        String s = new String(charBuffer, offs + 1, charBuffer[offs]);
        if (s.length() < 1) {
            // An empty entry becomes a single space.
            s = " ";
        }
        return s;
    }

    // Formats a frame count into MM:SS.hh at 20 fps (frames per second).
    // Returns "-" for zero or out-of-range input.
    public static String formatTime(int time) {
        if (time < 999999 && time > 0) {
            // 1200 frames per minute and 20 per second, with each leftover frame worth 5
            // hundredths. For example, 1234 gives "01:01.70".
            int minutes = time / 1200;
            int rest = time - minutes * 1200;
            int seconds = rest / 20;
            int hundredths = (rest - seconds * 20) * 5;
            String s = "";
            if (minutes < 10) {
                s += "0";
            }
            s += minutes;
            s += ":";
            if (seconds < 10) {
                s += "0";
            }
            s += seconds;
            s += ".";
            if (hundredths < 10) {
                s += "0";
            }
            s += hundredths;
            return s;
        } else {
            return "-";
        }
    }

    // Replaces each %N marker in s with the label for N.
    public static String expandPlaceholders(String s) {
        int i = -1;
        do {
            if ((i = s.indexOf("%", i)) < 0) {
                break;
            }
            int j = i;
            if (j >= 0) {
                j++;
                int end;
                // The digits after the % are collected. If there are none, parseInt throws.
                for (end = j; end < s.length() && Character.isDigit(s.charAt(end)) && s.charAt(end) != '?' && s.charAt(end) != ')'; end++) {
                }
                String label = MenuLayout.getLabel(Integer.parseInt(s.substring(j, end)));
                j--;
                s = s.substring(0, j) + label + s.substring(end);
                // The search resumes just past the inserted label, so a % inside the label is not
                // expanded and a % right after it is.
                i += label.length();
            }
        } while (true);
        return s;
    }

    // Converts a signed byte to its 0..255 unsigned int value.
    public static final int toUnsigned(byte b) {
        return 0xff & b;
    }

    // Fixed-point sine via Taylor series; 1.0 = 1024, full circle = 5760.
    public static int sinFixed(int angle) {
        // Reduce to -2880..2880 (plus or minus half a circle). 1440 is a quarter turn and 720 is
        // an eighth.
        while (angle > 2880) {
            angle -= 5760;
        }
        while (angle < -2880) {
            angle += 5760;
        }
        // Folding keeps the series input within plus or minus 720 units, where the short series
        // stays close.
        if (angle > 2160) {
            return sinFixed(2880 - angle);
        }
        if (angle > 720) {
            return cosFixed(angle - 1440);
        }
        if (angle < -2160) {
            return -sinFixed(angle + 2880);
        }
        if (angle < -720) {
            return -cosFixed(angle + 1440);
        }
        // 143/128 ≈ 1.117 converts units to radians at 1024 scale. For example, 1440 gives 1608 ≈
        // π/2·1024.
        angle = (angle * 143) >> 7;
        int x = 0;
        int term = angle;
        x += term;
        term = (term * angle >> 11) * angle / 3 >> 10;
        x -= term;
        term = (term * angle >> 12) * angle / 5 >> 10;
        x += term;
        term = (term * angle / 6 >> 10) * angle / 7 >> 10;
        x -= term;
        return x;
    }

    // Fixed-point cosine via Taylor series; 1.0 = 1024, full circle = 5760.
    public static int cosFixed(int angle) {
        while (angle > 2880) {
            angle -= 5760;
        }
        while (angle < -2880) {
            angle += 5760;
        }
        if (angle > 2160) {
            return -cosFixed(2880 - angle);
        }
        if (angle > 720) {
            return sinFixed(1440 - angle);
        }
        if (angle < -2160) {
            return -cosFixed(angle + 2880);
        }
        if (angle < -720) {
            return sinFixed(1440 + angle);
        }
        angle = (angle * 143) >> 7;
        int x = 0;
        // The cosine series starts at 1.0 (0x400).
        x += 0x400;
        int term = angle * angle >> 11;
        x -= term;
        term = (term * angle / 3 >> 10) * angle >> 12;
        x += term;
        term = (term * angle / 5 >> 10) * angle / 6 >> 10;
        x -= term;
        return x;
    }

    // Inserts time t into the level's three-entry record table (lower is
    // better). Returns the insertion index, or -1 if t is not a record.
    public final int addHighScore(int level, int t) {
        // Each level holds 3 entries of 8 ints: 6 name chars, one gameVars value and the time at
        // index 7.
        int entry = level * 8 * 3;
        int nameVar = 46 + 6 * GameState.gameVars[61];
        int iconVar = 3 + GameState.gameVars[61];
        // When gameVars[5] is 0, the name and value come from fixed gameVars slots instead.
        if (GameState.gameVars[5] == 0) {
            nameVar = 36;
            iconVar = 67;
        }
        int place = 0;
        do {
            if (place >= 3) {
                break;
            }
            // A lower time wins. The first entry it beats is where it is inserted.
            if (t < GameState.records[entry + 7]) {
                for (int rank = place; true; rank = 0) {
                    recordsDirty = true;
                    // First place on level 12 sets bit 128 of gameVars[58].
                    if (level == 12 && rank == 0) {
                        GameState.gameVars[58] |= 128;
                    }
                    int slot;
                    // Entries from rank onward are shifted down one slot, and the last one is
                    // dropped.
                    for (slot = entry + ((3 - rank) * 8 - 8); slot > entry;) {
                        for (int n = 0; n < 8; n++) {
                            GameState.records[slot + n] = GameState.records[slot - (8 - n)];
                        }

                        slot -= 8;
                    }

                    // Each name char is the first char of the text chosen by the matching gameVars
                    // index.
                    GameState.records[entry + 0] = readString(GameState.textOffsets[17 + GameState.gameVars[nameVar + 0]]).charAt(0);
                    GameState.records[entry + 1] = readString(GameState.textOffsets[17 + GameState.gameVars[nameVar + 1]]).charAt(0);
                    GameState.records[entry + 2] = readString(GameState.textOffsets[17 + GameState.gameVars[nameVar + 2]]).charAt(0);
                    GameState.records[entry + 3] = readString(GameState.textOffsets[17 + GameState.gameVars[nameVar + 3]]).charAt(0);
                    GameState.records[entry + 4] = readString(GameState.textOffsets[17 + GameState.gameVars[nameVar + 4]]).charAt(0);
                    GameState.records[entry + 5] = readString(GameState.textOffsets[17 + GameState.gameVars[nameVar + 5]]).charAt(0);
                    GameState.records[entry + 6] = GameState.gameVars[iconVar];
                    GameState.records[entry + 7] = t;
                    if (level < 12) {
                        GameState.ghostRecording[0] = (short) game.ghostLength;
                        // Only a first-place time on levels below 12 replaces the stored ghost.
                        if (rank == 0) {
                            ghostsDirty = true;
                            GameState.ghosts[level] = GameState.ghostRecording;
                        }
                    }
                    // The loop body always returns on its first pass.
                    return rank;
                }

            }
            entry += 8;
            place++;
        } while (true);
        return -1;
    }
}
