/*
 * Shows a sequence of screens on a Canvas by writing draw entries into shared int arrays, and runs
 * the game's main loop. buildGradient writes colours into a run of 12 entries. main loads packed
 * tables, shows up to three timed splash screens unless midlet.w is set, then alternates between a
 * menu and a level. A screen is shown by pointing activeBuffer at buffer while throttle paces
 * frames. The static paused flag is polled between phases, yielding the thread until it clears.
 */
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas {

    public static boolean paused = false;
    public int screenWidth;
    public int height;
    public boolean done = false;

    public static int[] state;
    public static int[] recordData;
    public static int lineHeight;
    public static boolean inGame;
    public int bufferOffset;
    public static int[] buffer;
    public static int[] activeBuffer;
    public static int[] bitMasks;
    public int frameCount;
    public int bufMarker;
    public boolean isMoving;
    public boolean debugOverlay;
    public static char[] textChars;
    public static int[] cacheIndices;
    public static final int[] fontTable;
    public static int[] layoutProgram;
    public int keyIndex;
    public static int[] saveBuf;
    public static boolean cacheReady;
    public static String bundleName;
    public static int baseOffset;
    public static String debugTag;


    public final void buildGradient(int i) {
        // j is i scaled by 48/256 and drops by 4 per entry, so for i = 128 it starts at 24: the
        // first five entries get white, and the sixth gets 0x3f3f3f * 4 = 0xfcfcfc.
        int j = i * 48 >> 8;
        int k = bufferOffset;
        for(int l = 0; l < 12; l++) {
            if(j > 4)
                buffer[k + 7] = 0xffffff;
            else
                buffer[k + 7] = 0x3f3f3f * j;
            j -= 4;
            // Sets the same word 4 flag that main sets on each centred image.
            buffer[k + 4] = 1;
            k += 10;
        }

        throttle(0L);
    }

    public final void main() {
        // The first menu call receives 370; later calls receive the previous level's result.
        int screen = 370;
        GameCanvas.inGame = false;
        initAudio();
        loadResourceFile(3417728, 0);

        GameCanvas.textChars = readChars(682360832);
        saveBuf = readIntArray(1182251);
        recordData = readIntArray(81922608);
        cacheIndices = readIntArray(14814057);
        layoutProgram = readIntArray(216140755);
        if(midlet.demoMode) {
            layoutProgram[376] = 65598;
        }
        midlet.textChars = GameCanvas.textChars;
        // Passes the whole recordData array, from 0 to its length, to the "Records" store.
        midlet.accessRecords("Records", recordData, 0, recordData.length);
        if(!midlet.demoMode) {
            // Each splash screen stays up for at most 30 frames or until dismissed.
            resetBuffer(buffer, 0, false);
            allocate(buffer, 655618);
            buffer[8] = 0xffffff;
            buffer[9] = screenWidth;
            buffer[10] = height;
            buffer[5] = 1;
            int l = loadImage(buffer, 164892428, -1, 917761);
            // The shift applies after the subtraction, so a 100-wide image on a 240-wide screen
            // gets x = 70.
            buffer[l + 1] = screenWidth - buffer[l + 10] >> 1;
            buffer[l + 2] = height - buffer[l + 11] >> 1;
            buffer[l + 4] = 1;
            int n = 0;
            done = false;
            activeBuffer = buffer;
            do
                throttle(0x32L);
            while(++n < 30 && !done);
            // Cleared before buffer is reset and rebuilt, so the next screen starts from an empty
            // list.
            activeBuffer = null;
            resetBuffer(buffer, 0, false);
            allocate(buffer, 655618);
            buffer[8] = 0xffffff;
            buffer[9] = screenWidth;
            buffer[10] = height;
            buffer[5] = 1;
            l = loadImage(buffer, 209195393, -1, 917761);
            buffer[l + 1] = screenWidth - buffer[l + 10] >> 1;
            buffer[l + 2] = height - buffer[l + 11] >> 1;
            buffer[l + 4] = 1;
            n = 0;
            done = false;
            activeBuffer = buffer;
            do
                throttle(0x32L);
            while(++n < 30 && !done);
            activeBuffer = null;
            resetBuffer(buffer, 0, false);
            allocate(buffer, 655618);
            buffer[8] = 0xffffff;
            buffer[9] = screenWidth;
            buffer[10] = height;
            buffer[5] = 1;
            // buffer[0] marks the end of the used entries, so saving it lets the loop below touch
            // only the 11-word entries that wrapText appends.
            n = buffer[0];
            wrapText(buffer, screenWidth >> 1, 0, screenWidth - 2, height, -1, 4805, 0, 0, 0x11, 1);
            l = buffer[0] - 11;
            // The last line's y plus one line height gives the block height, so a 120-high block
            // on a 320-high screen is shifted down by 100.
            int textHeight = buffer[l + 2] + lineHeight;
            // Center the wrapped text block vertically.
            int top = height - textHeight >> 1;
            for(l = n; l < buffer[0]; l += 11)
                buffer[l + 2] += top;

            n = 0;
            done = false;
            activeBuffer = buffer;
            do
                throttle(0x32L);
            while(++n < 30 && !done);
            activeBuffer = null;
        }
        throttle(0L);
        resetBuffer(buffer, 0, true);
        do {
            state[61] = 0;
            resetBuffer(buffer, 0, false);
            int next = layoutMenu(buffer, screen, 0);
            // A negative menu result ends main without running a level.
            if(next < 0)
                return;
            resetBuffer(bitMasks, 15, false);
            truncateImages(0x26);
            while(GameCanvas.paused)
                Thread.yield();
            if(midlet.demoMode)
                state[5] = 2;
            while(GameCanvas.paused)
                Thread.yield();
            // Each level is followed by saveAll, and a negative level result ends the loop.
            screen = runLevel();
            saveAll();
            while(GameCanvas.paused)
                Thread.yield();
        } while(screen >= 0);
    }

}
