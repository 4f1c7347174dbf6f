/*
 * Runs a MIDP game canvas: it paces frames and hands off repaints, keeps a priority queue that
 * starts and preempts MMAPI players, and decodes packed resources into sounds, PNG images and int
 * arrays. throttle paces each frame and calls refreshFrame, which repaints, counts down vibration
 * and calls updatePlayers to act on the request stored by requestPlay. Resources come from
 * numbered .res files that openResourceFile loads into the shared midlet buffer; the read methods
 * then seek by packed ids and advance midlet.resourcePosition. Most state is static and shared, so
 * initAudio must run before any player call, and initCrcTable must run before crc32 or
 * createPngImage.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas {
    /**
     * Set by hideNotify and cleared by showNotify; while it is true refreshFrame spins and
     * updatePlayers starts no sound.
     */
    public static boolean paused = false;
    public int screenWidth;
    public int screenHeight;
    /**
     * throttle keeps its pacing state in these three fields: the current time, the next target
     * time (-1 until the first paced call) and the lateness accumulated against the period.
     */
    public long frameDeadline = -1L;
    public long sleepStart = -1L;
    public long elapsedTicks2 = 0L;
    /**
     * Countdown for updatePlayers, which acts only once this has gone below zero; setting it to 1
     * skips the next two calls.
     */
    public int bufferPos;
    /**
     * Frames of vibration left; refreshFrame stops vibration when this reaches zero, and -1 means
     * no countdown is running.
     */
    public int dataOffset;
    // RIFF/WAVE header for 8 kHz, 8-bit, mono PCM (44 bytes)
    public static byte[] wavHeader = {82, 73, 70, 70, 110, 31, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1,
            0, 64, 31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0, 100, 97, 116, 97, 0, 0, 0, 0};
    /**
     * Step-index change for each 4-bit code: magnitudes 0 to 3 lower the index by one and 4 to 7
     * raise it, whatever the sign bit.
     */
    public static final int[] imaIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    /**
     * True when no started sound is known to be running, so updatePlayers may start the pending
     * request.
     */
    public boolean playPending;
    public static int[] playerTypes;
    public static int playerCount;
    public static int currentIndex;
    /**
     * Priority of the sound now playing; 256 means none, so any queued priority of 255 or below
     * can replace it.
     */
    public static int channelCount;
    public static Player[] players;
    public static Player currentPlayer = null;
    /**
     * Index of the looping background sound that updatePlayers requeues when nothing else is
     * pending; -1 means none.
     */
    public static int currentTrack = -1;
    /**
     * Queued request: pendingIndex is the player slot (-1 for none), pendingPriority is its
     * priority (lower wins), loopCount is its loops and playState is how many active updatePlayers
     * passes it survives.
     */
    public static int pendingIndex = -1;
    public static int pendingPriority = 255;
    public static int loopCount = 1;
    public static int playState = 0;
    /**
     * Audio calls do anything only when this is 1, which initAudio sets.
     */
    public static int audioMode = 0;
    public static int[] sharedTable;
    public static int[] prefs;
    public static int[] records;
    public static boolean screenChanged;
    public static int subState;
    public static int screen;
    public static int previousScreen;
    public static int selection;
    public static int sharedValue;
    public static int[] workBuffer;
    public static final int[] staticTable;
    public static final int[] presetTable;
    public static int[] valueBuffer;
    public static short[] frameDelays;
    public int primaryValue;
    public int secondaryValue;
    public static int globalValue;
    public static String message;
    public int localCounter;
    public int[] localTable;
    public boolean localFlag;
    public static int[] indexTable;
    public static Random random;
    public static boolean ghostsDirty;
    public static boolean recordsDirty;
    public static int[] crcTable;
    public static boolean drawActive;
    public static int bitPosition;
    public static int activeIndex;
    public static String titleText;
    public static String infoText;
    public static int textIndex;
    public static int textOffset;
    public static String statusText;
    public static int statusValue;
    public static int[] entryTable;
    public static String[] textLines;
    public static int[] offsetTable;
    public static String[] labels;
    public static midlet midletEx;
    public static String extraText;

    public static void enterPause() {
        // previousScreen is saved only while it is -1, so a second pause does not overwrite the
        // screen to return to with screen 250 itself.
        selection = 0;
        if (subState == 0) {
            if (previousScreen == -1) {
                previousScreen = screen;
            }
            screen = 250;
        }
        screenChanged = true;
    }

    public static void saveData() {
        // Prefs is written on every call, while the other two stores are written only when their
        // dirty flag is set.
        midlet.saveIntRecords("Prefs", prefs, 0, prefs.length);
        if (recordsDirty) {
            midlet.saveIntRecords("Records", records, 0, records.length);
        }
        if (ghostsDirty) {
            midlet.saveRecordStore("Ghosts");
        }
        // Both flags are cleared even when nothing was written, so the next save skips these
        // stores until something marks them dirty again.
        recordsDirty = false;
        ghostsDirty = false;
    }

    public final void throttle(long period) {
        // A period of zero draws at once and resets the pacing state, so the next nonzero call
        // starts timing afresh.
        if (period == 0L) {
            refreshFrame();
            elapsedTicks2 = 0L;
            sleepStart = -1L;
            return;
        }
        frameDeadline = System.currentTimeMillis() + elapsedTicks2;
        // On the first paced call the target is the current time, so the sleep below falls to its
        // 5 ms floor.
        if (sleepStart < 0L) {
            sleepStart = System.currentTimeMillis();
        }
        try {
            // Time left until the target; the 5 ms floor still lets other threads run when the
            // frame is already late.
            long sleepNeeded = sleepStart - frameDeadline;
            if (sleepNeeded < 5L) {
                sleepNeeded = 5L;
            }
            Thread.sleep(sleepNeeded);
        } catch (Exception exception) {}
        frameDeadline = System.currentTimeMillis();
        // Adds how far the wake-up time passed the target, clamped to one period.
        elapsedTicks2 += frameDeadline - sleepStart;
        if (elapsedTicks2 > period) {
            elapsedTicks2 = period;
        }
        sleepStart += period;
        // Draws only while lateness is under one period, then schedules the next target one period
        // after now. For example, with a period of 40 the first call sleeps 5 ms, lateness is
        // about 5, so it draws and targets now plus 40. Once lateness reaches 40 the draw is
        // skipped and the target only moves on by 40.
        if (elapsedTicks2 < period) {
            refreshFrame();
            elapsedTicks2 = 0L;
            sleepStart = frameDeadline + period;
        }
    }

    // IMA ADPCM to unsigned 8-bit PCM
    public static final byte[] decodeAdpcm(byte[] data) {
        // The first two input bytes are skipped, and each later byte gives two samples, so the
        // output holds twice (length - 2) bytes.
        byte current = 0;
        int outPos = 0;
        int inPos = 2;
        int predictor = 0;
        int stepIndex = 0;
        int step = imaStepTable[stepIndex];
        int lowNibble = 1;
        byte[] pcm = new byte[data.length - 2 << 1];
        for (int remaining = data.length - 2 << 1; remaining > 0; remaining--) {
            int nibble;
            // The nibble flag starts set, so the first sample decodes nibble 0 from the zeroed
            // current byte. After that, each byte read from index 2 gives its high nibble, and its
            // low nibble on the next pass.
            if (lowNibble != 0) {
                nibble = current & 0xf;
            } else {
                current = data[inPos++];
                nibble = current >> 4 & 0xf;
            }
            lowNibble = lowNibble == 0 ? 1 : 0;
            stepIndex += imaIndexTable[nibble];
            // Keeps the step index within 0 to 88 before the step is looked up.
            if (stepIndex < 0) {
                stepIndex = 0;
            }
            if (stepIndex > 88) {
                stepIndex = 88;
            }
            int sign = nibble & 8;
            int magnitude = nibble & 7;
            // Adds step/8 and then step, step/2 and step/4 for each magnitude bit that is set. For
            // example, step 16 with magnitude 5 gives 2 + 16 + 4 = 22.
            int diff = step >> 3;
            if ((magnitude & 4) != 0) {
                diff += step;
            }
            if ((magnitude & 2) != 0) {
                diff += step >> 1;
            }
            if ((magnitude & 1) != 0) {
                diff += step >> 2;
            }
            if (sign != 0) {
                predictor -= diff;
            } else {
                predictor += diff;
            }
            // Clamping to the 16-bit signed range keeps the shift below inside 0 to 255.
            if (predictor > 32767) {
                predictor = 32767;
            } else if (predictor < -32768) {
                predictor = -32768;
            }
            step = imaStepTable[stepIndex];
            // Adding 32768 and keeping the high byte turns signed 16-bit into unsigned 8-bit; a
            // predictor of 0 becomes 128.
            pcm[outPos++] = (byte) (predictor + 32768 >> 8);
        }
        return pcm;
    }

    // Prepends the WAV header and fills in the RIFF and data chunk sizes
    public static final byte[] wrapWav(byte[] pcm) {
        int total = pcm.length + wavHeader.length;
        byte[] wav = new byte[total];
        System.arraycopy(wavHeader, 0, wav, 0, wavHeader.length);
        // The RIFF size leaves out the first 8 bytes. For 1000 PCM bytes it is 1036 (0x40C), so
        // byte 4 is 12 and byte 5 is 4, little-endian.
        total -= 8;
        wav[4] = (byte) (total & 0xff);
        wav[5] = (byte) (total >> 8 & 0xff);
        wav[6] = (byte) (total >> 16 & 0xff);
        wav[7] = (byte) (total >> 24 & 0xff);
        // Bytes 40 to 43 hold the PCM length, also little-endian.
        wav[40] = (byte) (pcm.length & 0xff);
        wav[41] = (byte) (pcm.length >> 8 & 0xff);
        wav[42] = (byte) (pcm.length >> 16 & 0xff);
        wav[43] = (byte) (pcm.length >> 24 & 0xff);
        System.arraycopy(pcm, 0, wav, 44, pcm.length);
        return wav;
    }

    public void showNotify() {
        // Resetting lateness and the next frame's target on resume keeps throttle from counting
        // the hidden time as late frames.
        if (paused) {
            paused = false;
            elapsedTicks2 = 0L;
            sleepStart = -1L;
        }
    }

    public void hideNotify() {
        // Sound is stopped and the game is moved to its pause screen only on the first hide, so
        // repeated calls do nothing.
        if (!paused) {
            paused = true;
            stopAll();
            enterPause();
        }
    }

    public String getKeyName(int keyCode) {
        // Negative key codes return "undefined" and are never passed to the platform.
        if (keyCode < 0) {
            return "undefined";
        } else {
            return super.getKeyName(keyCode);
        }
    }

    public final void stopAll() {
        // Clears any queued request and marks nothing playing; channelCount 256 lets any later
        // request take over.
        pendingIndex = -1;
        pendingPriority = 255;
        loopCount = 1;
        playState = 0;
        channelCount = 256;
        currentIndex = -1;
        // Every slot is passed to stopPlayer, which itself acts only when audioMode is 1 and the
        // slot holds a player.
        for (int j = 0; j < players.length; j++) {
            stopPlayer(j);
        }
        playPending = true;
        currentPlayer = null;
    }

    public final void releaseAll() {
        // playerCount goes back to 0, so createPlayer fills slots again from index 0.
        playerCount = 0;
        currentIndex = -1;
        channelCount = 256;
        pendingIndex = -1;
        currentPlayer = null;
        playPending = true;
        for (int n = 0; n < players.length; n++) {
            if (players[n] != null) {
                // stop and deallocate each have their own try, so a failing stop still lets
                // deallocate and close run.
                try {
                    players[n].stop();
                } catch (Exception e) {}
                try {
                    players[n].deallocate();
                } catch (Exception e) {}
                players[n].close();
                players[n] = null;
                // -1 marks the slot as empty in the type table.
                playerTypes[n] = -1;
            }
        }
        currentTrack = -1;
    }

    public final void stopPlayer(int slot) {
        if (slot < 0) return;
        // Stopping the sound that is playing marks the channel free and lets updatePlayers start
        // something new.
        if (slot == currentIndex) {
            channelCount = 256;
            currentIndex = -1;
            playPending = true;
            currentPlayer = null;
        }
        switch (audioMode) {
            case 1:
                if (players[slot] != null) {
                    if (slot == currentTrack) currentTrack = -1;
                    try {
                        players[slot].stop();
                    } catch (Exception e) {}
                    // Makes updatePlayers wait two calls before it checks again.
                    bufferPos = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A request names the slot, the loop count and the priority, where a lower number wins. A new
     * request replaces a queued one only when its priority number is strictly lower, and each
     * accepted request gets 15 active passes before it expires.
     */
    public final void requestPlay(int slot, int loops, int priority) {
        if (slot < 0) return;
        switch (audioMode) {
            case 1:
                if (players[slot] != null) {
                    // Priority 100 with loop count 0 marks the slot as the background track that
                    // updatePlayers brings back when idle.
                    if (priority == 100 && loops == 0)
                        currentTrack = slot;
                    if (pendingIndex >= 0) {
                        if (priority < pendingPriority) {
                            pendingIndex = slot;
                            loopCount = loops;
                            pendingPriority = priority;
                            playState = 15;
                        }
                    } else {
                        pendingIndex = slot;
                        pendingPriority = priority;
                        loopCount = loops;
                        playState = 15;
                    }
                }
                break;
            default:
                break;
        }
    }

    public final int createPlayer(int id) {
        byte data[];
        if (id < 0) return -1;
        // The slot number is taken before anything can fail, so a failed load still uses up a slot
        // and returns its index with no player in it.
        int index = playerCount++;
        switch (audioMode) {
            case 1:
                try {
                    data = readResource(id);
                    // The stream skips the two header bytes; byte 1 picks the format and MIME
                    // type, and x-wav is the default.
                    ByteArrayInputStream inputstream = new ByteArrayInputStream(data, 2, data.length - 2);
                    byte type;
                    type = data[1];
                    String mimeType = "audio/x-wav";
                    switch (type) {
                        case 100:
                            mimeType = "audio/midi";
                            playerTypes[index] = 100;
                            break;
                        case 102:
                            mimeType = "audio/amr";
                            playerTypes[index] = 102;
                            break;
                        case 101:
                            inputstream.close();
                            // Type 101 is IMA ADPCM: it is decoded to 8-bit PCM and wrapped in a
                            // WAV header, and the player reads that buffer in place of the raw
                            // stream.
                            byte pcm[] = decodeAdpcm(data);
                            byte wav[] = wrapWav(pcm);
                            inputstream = new ByteArrayInputStream(wav);
                            playerTypes[index] = 5;
                            break;
                        default:
                            playerTypes[index] = 5;
                            break;
                    }
                    players[index] = Manager.createPlayer(inputstream, mimeType);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return index;
            default:
                return -1;
        }
    }

    public final void initAudio() {
        audioMode = 1;
        // There are 16 slots, so at most 16 createPlayer calls can be made before releaseAll
        // resets playerCount.
        players = new Player[16];
        playerTypes = new int[16];
        playerCount = 0;
        currentIndex = -1;
        channelCount = 256;
    }

    public final void stopVibrate() {
        dataOffset = 0;
        midlet.display.vibrate(0);
    }

    public final void vibrate(int ms, int frames) {
        // frames is how many frames refreshFrame counts down. For example, 3 stops the 400 ms
        // vibration on the third frame unless it has already ended.
        dataOffset = frames;
        midlet.display.vibrate(400);
    }

    public final void onTick(int j1) {}

    public final void updatePlayers() {
        // Runs once bufferPos is below zero and then on every call until something sets bufferPos
        // back to 1.
        if (bufferPos-- < 0) {
            playState--;
            // When the request runs out of passes it is dropped.
            if (playState <= 0) {
                pendingIndex = -1;
                pendingPriority = 255;
            }
            // With no request pending, the background track is queued again and channelCount
            // becomes 100.
            if (pendingIndex < 0 && currentTrack >= 0) {
                pendingIndex = currentTrack;
                channelCount = 100;
            }
            // Starting: the pending player becomes current and takes the pending priority, then it
            // is prefetched if its state is below PREFETCHED (300), set to loop, rewound and
            // started. playPending is cleared only if start did not throw.
            if (playPending && !paused) {
                if (pendingIndex >= 0) {
                    if (!(currentPlayer == players[pendingIndex])) {

                    }
                    currentPlayer = players[pendingIndex];

                    channelCount = pendingPriority;
                    currentIndex = pendingIndex;
                    pendingIndex = -1;
                    pendingPriority = 255;
                    if (!paused && currentPlayer.getState() < 300) {
                        try {
                            currentPlayer.prefetch();
                        } catch (Exception e) {}
                    }
                    if (!paused) {
                        try {
                            currentPlayer.setLoopCount(loopCount);
                        } catch (Exception e) {}
                    }

                    try {
                        currentPlayer.setMediaTime(0);
                    } catch (Exception e) {}
                    if (!paused) {
                        try {
                            currentPlayer.start();
                            playPending = false;
                        } catch (Exception e) {}
                    }
                    bufferPos = 1;
                }
            } else if (currentPlayer.getState() < 400) {
                playPending = true;
                bufferPos = 1;
            } else if (pendingIndex >= 0 && channelCount > pendingPriority) {
                try {
                    currentPlayer.stop();
                } catch (Exception e) {}
                playPending = true;
                bufferPos = 1;
            }
        }
    }

    public final void refreshFrame() {
        // Yields until the game is unpaused and the canvas is shown.
        while (paused || !isShown()) {
            Thread.yield();
        }
        while (drawActive) {}
        // drawActive is set before repaint, and the wait after serviceRepaints holds until it is
        // false again, so something on the painting side must clear it or this call never returns.
        drawActive = true;
        repaint();
        // Counts down the vibration frames set by vibrate; the value -1 from the constructor never
        // reaches zero here.
        if (dataOffset > 0 && --dataOffset == 0) {
            stopVibrate();
        }
        updatePlayers();
        serviceRepaints();
        while (drawActive) {}
        Thread.yield();
    }

    public final void attachDisplay(Display display) {}

    public GameCanvas(int j, int i) {
        this();
        bufferPos = 0;
        dataOffset = -1;
        playPending = true;
        setFullScreenMode(true);
        screenWidth = getWidth();
        // The width comes from the canvas but the height is fixed at 320.
        screenHeight = 320;
        midlet.images = new Image[700];
        // The CRC table is built here because createPngImage needs it for every chunk.
        initCrcTable();
    }

    // CRC-32 over the len bytes that end at end
    public static int crc32(byte[] data, int end, int len) {
        // Table-driven CRC-32 that starts from all ones and inverts the result, as PNG chunk CRCs
        // need.
        int start = end - len;
        int crc = -1;
        for (int n = 0; n < len; n++) {
            crc = crcTable[(crc ^ data[n + start]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    public static void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n <= 255; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    // 0xedb88320 is the reflected CRC-32 polynomial, used once for each of the 8
                    // bits of every table entry.
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    // Adler-32 over the len bytes that end at end
    public static int adler32(byte[] data, int end, int len) {
        // Both sums are reduced mod 65521 after every byte. For the bytes 1 and 2, a goes 2 then 4
        // and b goes 2 then 6, so the result is (6 << 16) + 4 = 393220.
        int a = 1;
        int b = 0;
        for (int n = end - len; n < end; n++) {
            a = (a + (data[n] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) + a;
    }

    // Builds a paletted PNG in memory; flag 1: pixels are already an IDAT payload,
    // otherwise rows are stored in an uncompressed zlib block; flag 4 adds an extra 13-byte chunk
    public static Image createPngImage(int width, int height, int bitDepth, byte[] pixels, int dataLength, byte[] palette, int flags) {
        // Bytes per row, rounded up. For example, width 10 at 4 bits gives (40 + 7) >> 3 = 5. In
        // the stored case each row gets one more byte for filter type 0, so imageSize is 6 *
        // height.
        int rowBytes = width * bitDepth + 7 >> 3;
        int imageSize = (flags & 1) != 0 ? dataLength : (rowBytes + 1) * height;
        // 80 bytes cover the fixed header, chunk lengths, types, CRCs, zlib framing and the end
        // chunk.
        byte[] png = new byte[80 + imageSize + palette.length + ((flags & 4) != 0 ? 13 : 0)];
        System.arraycopy(midlet.pngHeader, 0, png, 0, 29);
        // Only the low 16 bits of width and height are written, so both must be below 65536.
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bitDepth;
        // IHDR CRC, then the PLTE chunk
        int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
        System.arraycopy(palette, 0, png, pos, palette.length);
        int paletteEnd = pos + palette.length;
        // The palette chunk CRC covers its 4-byte type as well as the palette bytes.
        int chunkEnd = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
        if ((flags & 4) != 0) {
            System.arraycopy(midlet.pngOptionalChunk, 0, png, chunkEnd, 13);
            chunkEnd += 13;
        }
        int end;
        if ((flags & 1) != 0) {
            int dataPos = writeInt(png, writeInt(png, chunkEnd, dataLength), 1229209940);
            System.arraycopy(pixels, 0, png, dataPos, dataLength);
            int dataEnd = dataPos + dataLength;
            // This CRC covers the chunk type plus the dataLength bytes of payload that were copied
            // in.
            end = writeInt(png, dataEnd, crc32(png, dataEnd, 4 + imageSize));
        } else {
            // The chunk length adds 11 to the rows: 2 zlib header bytes, 5 block header bytes and
            // 4 Adler-32 bytes.
            int dataPos = writeInt(png, writeInt(png, chunkEnd, imageSize + 11), 1229209940);
            // zlib header and a single stored block
            png[dataPos++] = 120;
            png[dataPos++] = -38;
            png[dataPos++] = 1;
            // The stored block holds only a 16-bit length and its one's complement, so imageSize
            // must stay at or below 65535.
            png[dataPos++] = (byte) imageSize;
            png[dataPos++] = (byte) (imageSize >> 8);
            png[dataPos++] = (byte) ~imageSize;
            png[dataPos++] = (byte) (~imageSize >> 8);
            for (int row = 0; row < height; row++) {
                png[dataPos++] = 0;
                // Rows are read from pixels at a stride of rowBytes, so pixels must hold at least
                // height * rowBytes bytes.
                System.arraycopy(pixels, row * rowBytes, png, dataPos, rowBytes);
                dataPos += rowBytes;
            }
            // Adler-32 covers the raw row bytes including the filter bytes, and the chunk CRC then
            // covers 4 type bytes, 11 framing bytes and the rows.
            int adlerEnd = writeInt(png, dataPos, adler32(png, dataPos, imageSize));
            end = writeInt(png, adlerEnd, crc32(png, adlerEnd, 15 + imageSize));
        }
        System.arraycopy(midlet.pngEnd, 0, png, end, 12);
        return Image.createImage(png, 0, png.length);
    }

    // Writes a big-endian int and returns the position after it
    public static int writeInt(byte[] data, int pos, int value) {
        // Returning pos + 4 lets calls be nested to write length, type and CRC one after another.
        data[pos++] = (byte) (value >> 24);
        data[pos++] = (byte) (value >> 16);
        data[pos++] = (byte) (value >> 8);
        data[pos++] = (byte) value;
        return pos;
    }

    public static char[] readChars(int id) {
        Object o = null;
        // The resource starts with a 16-bit count, followed by that many 16-bit big-endian chars.
        seekResource(id);
        int length = readShort();
        char[] chars = new char[length];
        for (int n = 0; n < length; n++) {
            chars[n] = (char) readShort();
        }
        return chars;
    }

    public static int[] readIntArray(int id, boolean littleEndian) {
        byte[] data = readResource(id);
        int pos = 0;
        // Byte 0 is skipped and byte 1 gives the bit width of each value, which should be a
        // multiple of 8.
        pos++;
        int bits = unsigned(data[pos++]);
        int count = data.length - 2 >> (bits >> 4);
        int[] values = new int[count];
        for (int n = 0; n < count; n++) {
            // With 16-bit values the bytes 0x01, 0x02 give 258 big-endian, or 513 little-endian.
            if (!littleEndian) {
                for (int shift = bits - 8; shift >= 0; shift -= 8) {
                    values[n] |= unsigned(data[pos++]) << shift;
                }
            } else {
                for (int shift = 0; shift < bits; shift += 8) {
                    values[n] |= unsigned(data[pos++]) << shift;
                }
            }
        }
        System.gc();
        return values;
    }

    public static int[] readIntArray(int id) {
        return readIntArray(id, false);
    }

    public static byte[] readResource(int id) {
        return readResourceRange(id, id);
    }

    public static int readShort() {
        // Big-endian: the first byte read is the high one.
        return readByte() << 8 | readByte();
    }

    public static int readByte() {
        int value = 0;
        // Reads from the loaded file buffer when there is one, or else from the open stream; the
        // result is masked to 0 to 255.
        if (midlet.resourceData != null) {
            value = midlet.resourceData[midlet.resourcePosition++];
        } else {
            try {
                value = midlet.resourceStream.read();
                midlet.resourcePosition++;
            } catch (Exception e) {}
        }
        return 0xff & value;
    }

    public static byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        if (midlet.resourceData != null) {
            System.arraycopy(midlet.resourceData, midlet.resourcePosition, bytes, 0, length);
            midlet.resourcePosition += length;
            return bytes;
        }
        try {
            int done = 0;
            // Reads repeatedly until the buffer is full or the stream ends, since one read may
            // return fewer bytes.
            for (int read = 0; done != bytes.length && read != -1; read = midlet.resourceStream.read(bytes, done, bytes.length - done), done += read) {}
            // The position moves on by the requested length even when fewer bytes were read.
            midlet.resourcePosition += length;
        } catch (Exception e) {}
        return bytes;
    }

    // Offsets are stored in words in the low 16 bits, the extra byte count in the high bits
    public static byte[] readResourceRange(int startId, int endId) {
        int start = (startId & 0xffff) << 2;
        // The length reaches from the start offset to the end id's word offset plus its extra
        // bytes. With readResource both ids match, so the length is just id >> 16; for example,
        // 0x00030010 gives start 64 and length 3.
        int length = ((endId & 0xffff) << 2) + (endId >> 16) - start;
        byte[] bytes = new byte[length];
        if (midlet.resourceData != null) {
            System.arraycopy(midlet.resourceData, start, bytes, 0, length);
            // The array path leaves the position at the end of the range; the stream path seeks
            // first and then adds the length.
            midlet.resourcePosition = start + length;
            return bytes;
        }
        seekResource(startId);
        int read = 0;
        int done = 0;
        try {
            for (; done != bytes.length && read != -1; read = midlet.resourceStream.read(bytes, done, bytes.length - done), done += read) {}
            midlet.resourcePosition += length;
        } catch (Exception e) {}
        return bytes;
    }

    public static void seekResource(int id) {
        int target = (id & 0xffff) << 2;
        if (midlet.resourceData != null) {
            midlet.resourcePosition = target;
            return;
        }
        try {
            // A stream cannot go backwards, so a backward target reopens the current file and
            // skips from 0, while a forward one skips only the difference.
            if (target < midlet.resourcePosition) {
                openResourceFile(midlet.currentResourceFile, 1);
            } else {
                target -= midlet.resourcePosition;
            }
            midlet.resourceStream.skip(target);
            midlet.resourcePosition += target;
        } catch (Exception e) {}
    }

    public static final void closeResource() {
        try {
            if (midlet.resourceStream != null) {
                midlet.resourceStream.close();
                midlet.resourceStream = null;
            }
        } catch (Exception e) {}
        if (midlet.resourceData != null) {
            midlet.resourceData = null;
        }
        // -1 ensures the next openResourceFile loads the file even if it is the same number.
        midlet.currentResourceFile = -1;
        midlet.resourcePosition = 0;
        System.gc();
    }

    // Low 4 bits select the file, the rest is its size; flag 1 forces a reload
    public static int openResourceFile(int spec, int flags) {
        if (spec < 0) {
            return 0;
        }
        // For example, spec (5000 << 4) | 3 loads 3.res into a 5000-byte buffer; the return value
        // is always 0.
        int file = spec & 0xf;
        int size = spec >> 4;
        String name = new StringBuffer().append(file).append(".res").toString();
        System.gc();
        try {
            // A file that is already loaded is kept unless flag 1 asks for a reload.
            if (midlet.currentResourceFile == file && (flags & 1) == 0) {
                return 0;
            }
            closeResource();
            System.gc();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {}
            midlet.resourceStream = midlet.instance.getClass().getResourceAsStream(name);
            midlet.currentResourceFile = file;
            midlet.resourcePosition = 0;
            // The whole file is read into memory and the stream is closed, so later reads take the
            // array path.
            midlet.resourceData = new byte[size];
            int done = 0;
            for (int read = 0; done != midlet.resourceData.length && read != -1; read = midlet.resourceStream.read(midlet.resourceData, done, midlet.resourceData.length - done), done += read) {}
            midlet.resourceStream.close();
            midlet.resourceStream = null;
        } catch (Exception e) {}
        return 0;
    }

    public static final int unsigned(byte b) {
        return 0xff & b;
    }

    // Reads 4-bit groups, each followed by a continuation bit
    public static int readVarInt(byte[] data) {
        int value = 0;
        int shift = 0;
        int unused = 0;
        do {
            // Each group of 4 bits goes above the previous ones. For example, 5 with continuation
            // 1, then 2 with continuation 0, gives 5 | 2 << 4 = 37. When the data runs out
            // readBits gives 0, which ends the loop.
            value |= readBits(data, 4) << shift;
            shift += 4;
        } while (readBits(data, 1) == 1);
        return value;
    }

    // Reads count bits, least significant first, from bitPosition
    public static int readBits(byte[] data, int count) {
        int current = 0;
        int value = 0;
        // If fewer than count bits remain it returns 0 and leaves bitPosition unchanged.
        if ((data.length << 3) - bitPosition < count) {
            return 0;
        }
        for (int n = 0; n < count; n++) {
            int bit = bitPosition & 7;
            // The current byte is loaded on the first bit and again at each byte boundary, and its
            // bits are taken lowest first. For example, 0b00000110 read 3 bits at a time from bit
            // 0 gives 6.
            if (n == 0 || bit == 0) {
                current = data[bitPosition >> 3] & 0xff;
            }
            value |= (current & 1 << bit) >> bit << n;
            bitPosition++;
        }
        return value;
    }

    // Run-length decoding: literal runs (flag 0) and repeated values (flag 1)
    public static void decodeRle(byte[] out, byte[] data, int bitsPerValue) {
        int outPos = 0;
        // bitPosition is shared and static, so decoding starts from bit 0 and any other bit
        // reader's position is overwritten.
        bitPosition = 0;
        // Each record is one flag bit and a varint length, then either length values or one value
        // repeated length times. For example, flag 1, length 4, value 7 writes four 7s.
        while (bitPosition >> 3 < data.length) {
            int flag = readBits(data, 1);
            int length = readVarInt(data);
            // A zero length ends decoding; since readBits returns 0 on short data, running out of
            // data also ends it.
            if (length <= 0) {
                break;
            }
            switch (flag) {
                case 0:
                    for (int n = 0; n < length; n++) {
                        // Each value is cut to a byte, and out must be large enough for every
                        // decoded value because outPos is never checked.
                        out[outPos++] = (byte) readBits(data, bitsPerValue);
                    }
                    continue;
                case 1:
                    {
                        int value = readBits(data, bitsPerValue);
                        for (int n = 0; n < length; n++) {
                            out[outPos++] = (byte) value;
                        }
                        continue;
                    }
                default:
                    continue;
            }
        }
    }
}
