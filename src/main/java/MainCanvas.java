/*
 * A canvas that holds the game's shared state, mostly in static fields, plus fixed lookup tables
 * for audio decoding and drawing. The int constructor sets up per-instance defaults, the font
 * metrics, a 500-int work buffer, two 256-entry trigonometric tables and twelve rows of short data
 * read from the "Ghosts" resource. The image helpers all work on the shared list midlet.images,
 * whose used length is midlet.imageCount: images are appended, aliased, drawn by index and dropped
 * from the end. Because the list and counters are static on midlet, every canvas instance sees the
 * same images.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class MainCanvas extends Canvas
{
    public static boolean paused = false;

    public int screenWidth;
    public int height;
    public long frameDeadline = -1L;
    public long sleepStart = -1L;
    public long elapsedTicks2 = 0L;
    public boolean done = false;
    public int bufferPos;
    public int dataOffset;

    // RIFF/WAVE header template: PCM, mono, 8000 Hz, 8 bits per sample
    public static byte[] wavHeader =
    {
        82, 73, 70, 70, 110, 31, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0, 100, 97, 116, 97, 0, 0, 0, 0
    };

    /**
     * Indexed by a 4-bit ADPCM code: the low three bits give the step-index change (-1 for
     * magnitudes 0 to 3, then +2, +4, +6, +8), and the second half repeats the first, so the sign
     * bit never affects the adjustment.
     */
    public static final int[] imaIndexTable =
    {
        -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8
    };

    /**
     * 89 step sizes, valid indices 0 to 88, rising from 7 to 32767; an index adjusted by
     * imaIndexTable must be clamped to this range before lookup.
     */
    public static final int[] imaStepTable =
    {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 
        1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 
        8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 
        32767
    };

    public boolean playPending;
    public static int[] playerTypes;
    public static int playerCount;
    public static int currentIndex;
    public static int channelCount;
    public static Player[] players;
    public static Player currentPlayer = null;
    public static int currentTrack = -1;
    public static int pendingIndex = -1;
    public static int pendingPriority = 255;
    public static int loopCount = 1;
    public static int playState = 0;
    public static int audioMode = 0;
    public static int errorCode = 0;
    public static boolean flagUnlocked;
    public static boolean flagPendingSelect = false;
    public static boolean flagRedrawMenu = false;

    public long frameStartMillis;
    public long endMillis;

    /**
     * 128 ints laid out four per row, every value between -16 and 16.
     */
    public static final int[] offsetPairs =
    {
        16, 1, 16, 4, 
        15, 6, 14, 8, 
        13, 10, 11, 12, 
        9, 13, 7, 14, 
        5, 15, 3, 16, 
        1, 16, -2, 16, 
        -4, 15, -6, 15, 
        -8, 14, -10, 12, 
        -12, 11, -13, 9, 
        -14, 7, -15, 3, 
        -16, 0, -16, -2, 
        -15, -4, -15, -6, 
        -14, -8, -12, -10, 
        -11, -12, -9, -13, 
        -7, -15, -5, -15, 
        0, -16, 0, -16, 
        -16, 0, -16, -1, 
        -16, -3, -16, -4, 
        -15, -5, -15, -6, 
        -14, -8, -13, -9, 
        -13, -10, -12, -11, 
        -11, -12, -10, -13, 
        -9, -13, -8, -14, 
        -7, -15, -5, -15, 
        -4, -15, -3, -16, 
        -2, -16, 0, -16, 
        1, -16, -2, -16, 
        4, -16, 5, -15, 
        6, -15, 7, -14, 
        8, -14, 10, -13, 
        11, -12, 11, -11, 
        12, -10, 13, -9
    };

    public long deadline;

    static
    {
        int[] stepSelectA =
        {
            4, 8, 1, 2, 5, 6, 9, 10
        };

        int[] stepSelectB =
        {
            8, 4, 2, 1, 10, 9, 6, 5
        };
    }

    public static byte[] soundData;
    public static byte[] sampleData;

    public static final int[] envelopeTable =
    {
        144, 137, 128, 121, 112, 96, 80, 80, 80, 64, 64, 64, 48, 48, 32, 32, 112, 112, 96, 80, 80, 64, 64, 84, 64, 64, 48, 48, 32, 32, 21, 21, 80, 80, 64, 64, 48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 16, 16, 48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 5, 5, 5, 0, 0, 0
    };

    public static final int[] panTable =
    {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 14, 15, 7, 8, 9, 10, 11, 11, 12, 12, 13, 13, 13, 13, 14, 14, 14, 15, 9, 10, 10, 10, 11, 11, 12, 12, 13, 13, 13, 14, 14, 14, 14, 15
    };

    public static final int[] colorTable =
    {
        16777215, 16776960, 16744448, 16711680
    };

    public static final int[] levelOffsets =
    {
        1168, 1177, 1185, 1193, 1201, 1209
    };

    public static final int[] itemOffsets =
    {
        1502, 1506, 1510, 1514, 1518, 1522, 1526
    };

    public static final int[] stageIds =
    {
        916, 933, 950, 965
    };

    public static int[] levelBlocks;
    public static int[] levelData;
    public static int[] sampleTable;
    public static int[] effectTable;

    public static int[] bandStarts =
    {
        0, 29, 59, 88, 117
    };

    public static int[] bandEnds =
    {
        164, 255, 324, 406
    };

    public static final int[] curveTable =
    {
        0, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8
    };

    /**
     * Same length as curveTable (17 entries), falling by 5 per entry from 255 at index 0 to 175 at
     * index 16.
     */
    public static final int[] alphaTable =
    {
        255, 250, 245, 240, 235, 230, 225, 220, 215, 210, 205, 200, 195, 190, 185, 180, 175
    };

    public static int[] state =
    {
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 15, 11, 0, 24, 4, 17, 0, 0, 0, 0, 15, 11, 24, 4, 17, 0, 15, 11, 24, 4, 17, 1, 1, 0, 
        0, 0, 0, 0, 0, 0, 1, 0
    };

    public static int[] charBuf;
    public static int frameIndex = 0;
    public static short[][] cachedRows;
    public static short[] ghostBuffer;
    public int lastFrame;

    public static Font font;
    public static int lineHeight;
    public int nextState;
    public static boolean inMenu = false;
    public static boolean inGame = false;
    public static boolean flagA = false;
    public static boolean showHelp = false;
    public int elapsedTicks;
    public static int difficulty = 1;
    public static int bottomOffset;
    public int bufTop;
    public int bufPos;
    public int hudIndex;
    public int limit;
    public int bufferOffset;
    public int eventIndex;
    public int amplitude;
    public int[] markerTable;
    public static int limit2;
    public static int level;
    public static int bonus;
    public int moveX;
    public int columnIndex;
    public static int levelBase;

    /**
     * Twelve labels followed by a null entry, so index 12 yields null rather than an exception.
     */
    public static final String[] labels =
    {
        "GBRS1", "GBRS2", "GBRS3", "AUSS1", "AUSS2", "AUSS3", "ESPS1", "ESPS2", "ESPS3", "SWES1", "SWES2", "SWES3", null
    };

    public static int bankSize;
    public static int[] buffer;
    public static int[] activeBuffer;
    public static int[] bitMasks;
    public int boxNodeIndex;
    public int bufferOffset2;
    public int bufferIndex;
    public int hitPoints;
    public int frameCount2;
    public int downNodeIndex;
    public int bytesLeft;
    public int bufMarker;

    public static final int[] indexTable =
    {
        8004892, 2763294, 2763294, 2763294, 2763294
    };

    public static final int[] levelTable =
    {
        53, 60, 67, 116, 673
    };

    public static char[] charTable;
    public static int[] layoutProgram;

    public static final int[] fontTable =
    {
        1218, 1223, 1229, 1236
    };

    public static final int[] gainTable =
    {
        10, 8, 6, 5, 4, 3
    };

    public static int[] auxTable;
    public static short[] frameDelays;
    public boolean isMoving;
    public int cursorPosition;
    public int frameCount;
    public static int mode;
    public boolean debugOverlay;
    public static String statusText = "";
    public int keyIndex;
    public int[] colorRgb;
    public boolean dirty;
    public static int[] cacheIndices;
    /**
     * One generator shared by all instances, seeded once when the class loads.
     */
    public static Random random = new Random();
    public static boolean cacheReady;
    public static boolean gameEnded;

    public static int[] cosTable2;
    public static int[] cosTable;
    public static int[] angleTableA;
    public static int[] angleTableB;
    public static int[] rateTable;
    public static int[] pixelBuffer;
    public static int[] choiceIds;

    public static int[] crcTable;
    public static boolean drawActive;
    public static int maxFrames;
    public static int bitPos;
    public static String keyText;
    public static String dataName;
    public static int baseOffset;
    public static int lastCommand;
    public static String bundleName;
    public static int blockCount;
    public static int[] highScores;

    public static String[] itemLabels;
    public static int[] bonusTable;
    public static String[] levelNames;
    public static midlet app;
    public static String debugTag;

    public MainCanvas()
    {
    }

    /**
     * Calls the canvas's own hideNotify directly, so any override of it runs just as it would when
     * the display hides the canvas.
     */
    public final void hideGame()
    {
        hideNotify();
    }

    public final void handleKey(int keyCode, int action)
    {
    }

    public final void paintFrame(Graphics graphics)
    {
    }

    /**
     * Appends the image built by createPng to the shared list and returns its index, which equals
     * the old imageCount; the final parameter is ignored.
     */
    public final int addImageFromBytes(int width, int height, int format, byte[] data, int dataOffset, byte[] palette, int paletteOffset, int unused)
    {
        Image image = createPng(width, height, format, data, dataOffset, palette, paletteOffset);
        midlet.images[midlet.imageCount++] = image;
        return midlet.imageCount - 1;
    }

    /**
     * The new slot holds the same Image reference as sourceIndex, not a copy, so both indices
     * always draw identical pixels.
     */
    public final int duplicateImage(int sourceIndex, int unusedA, int unusedB)
    {
        midlet.images[midlet.imageCount++] = midlet.images[sourceIndex];
        return midlet.imageCount - 1;
    }

    public final int getImageWidth(int index)
    {
        return midlet.images[index].getWidth();
    }

    /**
     * Shrinks the list only when it holds more than count images; otherwise nothing changes,
     * including imageSlots.
     */
    public final void truncateImages(int count)
    {
        if (midlet.imageCount > count)
        {
            // Clears every slot from count to the end of the array, not just up to imageCount, so
            // no stale reference stays reachable.
            for (int i = count; i < midlet.images.length; i++)
            {
                midlet.images[i] = null;
            }

            midlet.imageCount = count;
            // imageSlots is kept at twice the image count, e.g. truncating to 3 images sets it to
            // 6.
            midlet.imageSlots = count << 1;
        }
    }

    public final void drawImage(Graphics graphics, int imageIndex, int x, int y, int anchor)
    {
        graphics.drawImage(midlet.images[imageIndex], x, y, anchor);
    }

    /**
     * Masks off sign extension, e.g. (byte) -1 gives 255 and (byte) -128 gives 128.
     */
    public static final int unsignedByte(byte value)
    {
        return 0xFF & value;
    }

    public MainCanvas(int unused)
    {
        // The delegated constructor runs first, so every assignment below overrides whatever it
        // set.
        this(0, 0);
        frameStartMillis = 0L;
        endMillis = 0L;
        isMoving = false;
        debugOverlay = false;
        deadline = 0L;
        cursorPosition = 0;
        frameCount = 0;
        keyIndex = -1;
        colorRgb = (new int[]
        {
            0, 0, 0
        });
        dirty = false;
        // Proportional face, plain style, large size in MIDP constants; the static lineHeight
        // cache is overwritten each time a canvas is built.
        font = Font.getFont(64, 0, 16);
        lineHeight = font.getHeight();
        buffer = new int[500];
        buffer[0] = 1;
        // Slot 0 must be 1 before allocate sees the buffer.
        allocate(buffer, 655618);
        // Copies screenWidth and height as they stand at this point of construction, so later
        // changes to those fields are not reflected in the buffer.
        buffer[9] = screenWidth;
        buffer[10] = height;
        bitMasks = new int[128];
        // Only the first mask is set; the other 127 entries stay 0.
        bitMasks[0] = 1;
        cosTable2 = new int[256];
        cosTable = new int[256];
        int angle = 0;
        // The angle advances by 5 per entry, so index i uses angle 5*i, reaching 1275 at index
        // 255; for example index 3 uses angle 15.
        for (int index = 0; index < 256; ++index)
        {
            // Despite its name, cosTable2 holds the sine values; both tables are divided by 4 with
            // an arithmetic shift, which rounds negative results toward minus infinity (-7 becomes
            // -2).
            cosTable2[index] = fastSin(angle) >> 2;
            cosTable[index] = fastCos(angle) >> 2;
            angle += 5;
        }

        cachedRows = new short[12][];

        // Each of the 12 rows is stored as a length followed by that many values
        short[] ghostData = midlet.loadShorts("Ghosts", null, 0, 1);
        // With no resource data every row stays null, so readers of cachedRows must allow null
        // rows.
        if (ghostData != null)
        {
            int offset = 0;
            for (int row = 0; row < 12; ++row)
            {
                short count = ghostData[offset++];
                // A zero or negative count leaves the row null and consumes only the count itself;
                // e.g. data 2,a,b,0,1,c gives row 0 {a,b}, row 1 null and row 2 {c}.
                if (count > 0)
                {
                    cachedRows[row] = new short[count];
                    System.arraycopy(ghostData, offset, cachedRows[row], 0, count);
                    // Skipping past the copied values keeps offset on the next row's count, and
                    // the data must hold all twelve counts or the read runs past the array.
                    offset += count;
                }
            }
        }

        // Drawing starts inactive until something sets this flag.
        drawActive = false;
    }

}
