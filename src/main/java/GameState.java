/*
 * Runs a racing game on a MIDP canvas. The constructor and main() build the display lists, load
 * the shared tables and show the splash pages. main() then loops between menu screens and race()
 * until a menu returns a negative screen. race() loads one track's segment and slope bytes, builds
 * a single int-array display list of sprites, rectangles and HUD digits, and steps a phase-driven
 * loop each frame: it reads the volatile key bits set by keyPressed and keyReleased, updates
 * speed, gear, steering, wear and split times, and calls drawRoad to rebuild the perspective road
 * rows. Static fields such as gameVars, records and ghosts carry settings and results from one
 * race to the next. render() paints whichever list activeBuffer points to.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameState extends MidiGameCanvas implements Constants {
    public static int fadeColor = 0;
    public static boolean stopRequested;
    /**
     * Set to true only after a race in gameVars[5] mode 1 or 2 has ended.
     */
    public static boolean timeTrialDone = false;
    public long frameStartTime = 0L;
    /**
     * Track segments, 9 bytes each: the low nibble of byte 0 is the surface, byte 1 the length in
     * track steps, bytes 3 and 4 a little-endian signed bend, bytes 5 and 6 the left and right
     * roadside kind plus one (0 for none), and byte 8 the number of the next segment. Reaching
     * segment index 0 again marks the finish line.
     */
    public static byte[] segments;
    /**
     * Slope entries, 3 bytes each: the length in track steps, the signed climb added per sub-step,
     * and the number of the next entry, which is multiplied by 3 to get its index.
     */
    public static byte[] slopes;
    /**
     * Indexed by a wear value shifted right by 3, so wear 0 to 7 picks entry 0, 8 to 15 entry 1,
     * 16 to 23 entry 2 and the cap of 24 entry 3.
     */
    public static final int[] wearColors;
    public static int[] raceTable;
    public static int[] trackTable;
    public static int[] roadColors;
    public static int[] trackObjects;
    /**
     * Five track-step distances: [0] is the start, [1] to [3] the split points and [4] the finish.
     * race() overwrites all of them from the segment lengths.
     */
    public static int[] checkpoints;
    /**
     * Target elapsed ticks at the four split points, taken from the best rival, the ghost, or an
     * even split of the stored record. A split is good when the rider's ticks are at or below its
     * target.
     */
    public static int[] splitTargets;
    /**
     * Settings and progress shared across races. Among the indices this class uses: 5 is the race
     * mode, 6 the last race time in ticks, 7 to 9 the series position, 12 to 16 saved part wear,
     * 18 to 23 cumulative times, 24 to 29 last race times, 30 to 35 points, 44 and 45 non-zero to
     * mute sound and vibration, 59 the view mode, and 61 the ghost rerun flag.
     */
    public static int[] gameVars;
    public static int[] records;
    /**
     * One stored ghost per track number (trackIndex before it is multiplied by 27), with the same
     * layout as ghostRecording.
     */
    public static short[][] ghosts;
    /**
     * Ghost being recorded: [0] is the sample count, [1] to [4] the ticks at each split, then one
     * pair per sample of (carX >> 4, distance << 6 | subStep).
     */
    public static short[] ghostRecording;
    public int ghostLength;
    public static Font font;
    public static int lineHeight;
    public int nextScreen;
    public static boolean offRoad;
    public static boolean paused;
    public static boolean frozen;
    public static boolean crashed;
    public int elapsedTicks;
    /**
     * pause() acts only while this is 0. While it is 1, key code -1 sets the boost bit instead of
     * the pause bit.
     */
    public static int inputMode;
    /**
     * Vertical lift of the rider in pixels. It is subtracted from the rider sprite's y, and
     * drawRoad adds it to the cockpit view's horizon.
     */
    public static int bounce;
    /**
     * Index of the road sprite entry in the race list. drawRoad rewrites its header every frame so
     * that it covers the rows written below listEnd.
     */
    public int roadEntry;
    /**
     * Last int of the 678-int area reserved after the road entry. drawRoad writes its road rows
     * and roadside sprites downwards from here.
     */
    public int listEnd;
    public int ghostSprite;
    /**
     * Set by drawRoad to the y of the farthest road row it wrote. race() uses it to clip the
     * ground rectangle.
     */
    public int horizonY;
    public int progressEntry;
    public int objectIndex;
    /**
     * Lateral offset of the bike from the road centre, scaled by 256. carX >> 8 is compared with
     * roadside offsets such as ±90. The bike is off the road past 21504 (84 after the shift) and
     * crashes past 43008 (168).
     */
    public int carX;
    /**
     * Four ints per roadside kind: sprite width, height, the sprite's field 13, and the collision
     * flags copied from trackTable. Kind 3 is the split-marker sprite, whose flags are 0.
     */
    public int[] sideSprites;
    /**
     * Race state machine: 10 and 11 show an intro menu, 0 is the countdown, 1 racing, 2 coasting
     * after the finish, 3 the results, 250 the pause menu, and 255 or above leaves the loop. It is
     * volatile because key handlers on another thread call pause(), which writes it.
     */
    public static volatile int phase;
    /**
     * Phase to return to after the pause menu, or -1 when none is saved. pause() saves the current
     * phase only when this is -1.
     */
    public static volatile int resumePhase;
    /**
     * Input bits set by keyPressed and cleared by keyReleased: 1 left, 2 right, 4 up, 8 down, 0x20
     * pause, 0x40 fire or boost, 0x80 abort the race.
     */
    public static volatile int keys;
    /**
     * Ghost lateral position in carX >> 4 units, interpolated each frame from the ghost samples.
     */
    public int ghostX;
    /**
     * Ghost position in sub-steps (distance << 6 | subStep). drawRoad shows the ghost sprite on
     * the row whose sub-step counter equals this value.
     */
    public int ghostRow;
    /**
     * Start of the current track's 27-int block in trackTable, that is, the track number times 27.
     */
    public static int trackIndex;
    /**
     * Start of the current track's 24-int block in records. Element 7 of that block is read as the
     * stored best time.
     */
    public static int recordOffset;
    /**
     * Menu and splash list. Element 0 of every display list holds the next free index and starts
     * at 1.
     */
    public int[] frameBuffer;
    /**
     * List that render() paints. It is switched between frameBuffer and the race list.
     */
    public int[] activeBuffer;
    public int[] tempBuffer;
    public int pathX;
    public int pathY;
    public int carY;
    public int renderRow;
    public int spriteHeader;
    public int hudTimer;
    public int cornerFx;
    public int roadStyle;
    public boolean stepMode = false;
    public boolean debugShown = false;
    public long renderTimer = 0L;
    /**
     * Four 40-entry perspective tables, one entry per road row, filled in race(). gainTable scales
     * carX, scaleTable scales the curve offset, stepTable gives the sub-step spacing between rows
     * scaled by 256, and offsetTable gives a sprite frame from 0 to 7 for the row's depth.
     */
    public static int[] gainTable;
    public static int[] scaleTable;
    public static int[] stepTable;
    public static int[] offsetTable;
    public MenuLayout menu;
    public static char[] textChars;
    public static int[] textOffsets;
    public static final int[] countryTexts;
    public static final int[] championshipPoints;
    public static int[] menuProgram;
    /**
     * Ghost raced against in this run, or null. It has the layout of ghostRecording.
     */
    public static short[] ghost;
    public int steer = 0;
    public int steerBoost = 0;
    /**
     * 0 draws the rider, bike, shadow and smoke sprites. 1 draws a dashboard with a moving handle
     * instead and fixes the horizon at 87. It is copied from gameVars[59] at the start of each
     * race.
     */
    public static int viewMode;
    public static String ghostName;
    /**
     * Index of the next cheat digit, or -1 until '*' has been released.
     */
    public int cheatPos = -1;
    public int[] cheatKeys = {0, 0, 0};

    static {
        wearColors = new int[]{16777215, 16776960, 16744448, 16711680};
        // Placeholder values. race() recomputes every entry from the loaded track.
        checkpoints = new int[]{0, 29, 59, 88, 117};
        splitTargets = new int[]{164, 255, 324, 406};
        gameVars = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 15, 11, 0, 24, 4, 17, 0, 0, 0, 0, 15, 11, 24, 4, 17, 0, 15, 11, 24, 4, 17, 1, 1, 0, 0, 0, 0,
                0, 0, 0, 1, 0};
        offRoad = false;
        paused = false;
        frozen = false;
        crashed = false;
        inputMode = 1;
        countryTexts = new int[]{1235, 1240, 1246, 1258};
        // Points given by finishing position: the rider with the lowest total time gets 10, the
        // sixth gets 3.
        championshipPoints = new int[]{10, 8, 6, 5, 4, 3};
        viewMode = 0;
        ghostName = "";
    }

    /**
     * Marks sound and vibration as off in gameVars[44] and [45] when the device lacks them, so
     * that playEffect and the vibrate calls are skipped later.
     */
    public GameState() {
        menu = new MenuLayout(this);
        if (!super.hasSound()) {
            gameVars[44] = 1;
        }
        if (!super.hasVibration()) {
            gameVars[45] = 1;
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = 12;
        frameBuffer = new int[500];
        frameBuffer[0] = 1;
        // The absolute indices below are fields 7 to 9 of the entry that starts at index 1: the
        // colour, width and height of a screen-sized background rectangle.
        CommandList.allocRecord(frameBuffer, 655618);
        frameBuffer[9] = screenWidth;
        frameBuffer[10] = screenHeight;
        activeBuffer = frameBuffer;
        tempBuffer = new int[128];
        tempBuffer[0] = 1;
        // One slot per track. A stored block gives, for each track in order, a length followed by
        // that many shorts, and a length of 0 leaves the slot null.
        ghosts = new short[12][];
        short[] ghostData = midlet.loadShorts("Ghosts", null, 0, 1);
        if (ghostData != null) {
            int pos = 0;
            for (int track = 0; track < 12; track++) {
                short size = ghostData[pos++];
                if (size > 0) {
                    ghosts[track] = new short[size];
                    System.arraycopy(ghostData, pos, ghosts[track], 0, size);
                    pos += size;
                }
            }
        }
    }

    /** Fills the twelve loading bar cells for the given progress (0..256). */
    public final void showProgress(int percent) {
        // percent runs from 0 to 256 and maps to 0 to 48 levels, four per cell across twelve
        // cells. For example, 100 gives level 18: the first four cells exceed 4 and are filled
        // with white, the fifth gets level 2 times the colour step, and the rest get smaller
        // values. Cells are rectangles spaced 10 ints apart from progressEntry, and each is
        // flagged visible before the refresh.
        int level = percent * 48 >> 8;
        int entry = this.progressEntry;
        for (int n = 0; n < 12; n++) {
            if (level > 4) {
                frameBuffer[entry + 7] = 16777215;
            } else {
                frameBuffer[entry + 7] = 4144959 * level;
            }
            level -= 4;
            frameBuffer[entry + 4] = 1;
            entry += 10;
        }
        super.limitFrameRate(0L);
    }

    /**
     * Initialises the canvas and loads the shared text, icon name, record, text offset and menu
     * program tables. Outside demo mode it shows two logos and a scrolling text page. It then runs
     * menu and race rounds until a menu returns a negative value.
     */
    public final void main() {
        int screen = 366;
        super.onStart();
        ResourceReader.loadChunk(1239168, 0);
        textChars = ResourceReader.readCharArray(691404800);
        MenuLayout.iconTexts = ResourceReader.readIntArray(1182286);
        records = ResourceReader.readIntArray(81922643);
        textOffsets = ResourceReader.readIntArray(14814092);
        menuProgram = ResourceReader.readIntArray(214043638);
        if (midlet.demoMode) {
            menuProgram[372] = 65598;
        }
        midlet.charBuffer = textChars;
        super.main();
        CommandList.reset(tempBuffer, 0, false);
        // Loads the saved records over the table just read, before any race reads
        // records[recordOffset + 7].
        midlet.readRecordInts("Records", records, 0, records.length);
        if (!midlet.demoMode) {
            CommandList.reset(frameBuffer, 0, false);
            CommandList.allocRecord(frameBuffer, 655618);
            frameBuffer[8] = 16777215;
            frameBuffer[9] = screenWidth;
            frameBuffer[10] = screenHeight;
            frameBuffer[5] = 1;
            int firstLogo = CommandList.loadImageFrames(frameBuffer, 64491303, -1, 917761);
            // Centres the logo using the sprite's width in field 10 and height in field 11.
            frameBuffer[firstLogo + 1] = screenWidth - frameBuffer[firstLogo + 10] >> 1;
            frameBuffer[firstLogo + 2] = screenHeight - frameBuffer[firstLogo + 11] >> 1;
            frameBuffer[firstLogo + 4] = 1;
            int waited = 0;
            keyHit = false;
            // Holds the logo for up to 30 frames, or until keyPressed sets keyHit.
            do {
                super.limitFrameRate(100L);
            } while (++waited < 30 && !keyHit);
            CommandList.reset(frameBuffer, 0, false);
            CommandList.allocRecord(frameBuffer, 655618);
            frameBuffer[8] = 16777215;
            frameBuffer[9] = screenWidth;
            frameBuffer[10] = screenHeight;
            frameBuffer[5] = 1;
            int secondLogo = CommandList.loadImageFrames(frameBuffer, 67309597, -1, 917761);
            frameBuffer[secondLogo + 1] = screenWidth - frameBuffer[secondLogo + 10] >> 1;
            frameBuffer[secondLogo + 2] = screenHeight - frameBuffer[secondLogo + 11] >> 1;
            frameBuffer[secondLogo + 4] = 1;
            int waitedAgain = 0;
            keyHit = false;
            do {
                super.limitFrameRate(100L);
            } while (++waitedAgain < 30 && !keyHit);
            // scroll the text page upwards until it fits, or until a key is pressed
            int scroll = 0;
            int done;
            do {
                done = 1;
                CommandList.reset(frameBuffer, 0, false);
                CommandList.allocRecord(frameBuffer, 655618);
                frameBuffer[8] = 16777215;
                frameBuffer[9] = screenWidth;
                frameBuffer[10] = screenHeight;
                frameBuffer[5] = 1;
                // Remembers where the text entries start, because wrapText may add several 11-int
                // line entries.
                int first = frameBuffer[0];
                CommandList.wrapText(frameBuffer, screenWidth >> 1, 0, screenWidth, 99999, -1, 5070, 0, 0, 17, 1);
                int last = frameBuffer[0] - 11;
                // The last line's y plus one line height gives the height of the whole text block,
                // which is centred through top. A block taller than the screen gets a negative
                // top.
                int textHeight = frameBuffer[last + 2] + lineHeight;
                int top = screenHeight - textHeight >> 1;
                // Each pass lays the text out again and lifts it by scroll pixels. Lines above the
                // top or in the bottom line slot are hidden by clearing bit 0 of field 4. Any line
                // still below the bottom keeps done at 0, so scrolling continues until the last
                // line is in view.
                for (int entry = first; entry < frameBuffer[0]; entry += 11) {
                    frameBuffer[entry + 2] += top - scroll;
                    int y = frameBuffer[entry + 2];
                    if (y < 0 || y >= screenHeight - lineHeight) {
                        frameBuffer[entry + 4] &= ~1;
                    }
                    if (y >= screenHeight - lineHeight) {
                        done = 0;
                    }
                }
                if (done != 0) {
                    // Once the whole page fits, it stays up for 30 more frames or until a key is
                    // pressed.
                    int ticks = 30;
                    keyHit = false;
                    do {
                        super.limitFrameRate(100L);
                    } while (--ticks > 0 && !keyHit);
                } else {
                    super.limitFrameRate(100L);
                    try {
                        Thread.sleep(20L);
                    } catch (Exception ignored) {}
                    // A key press during scrolling ends the page at once.
                    if (keyHit) {
                        done = 1;
                    }
                    scroll++;
                }
            } while (done == 0);
        }
        CommandList.reset(frameBuffer, 0, true);
        do {
            // Clears the ghost rerun flag so that every ghost race first drives a lap of its own.
            gameVars[61] = 0;
            CommandList.reset(frameBuffer, 0, false);
            int previous = screen;
            // The menu returns the next screen or race selection. A negative value leaves main and
            // so ends the game loop.
            if (this.menu.show(frameBuffer, screen, 0) < 0) {
                return;
            }
            CommandList.reset(tempBuffer, 15, false);
            super.truncateImages(38);
            // Waits while the game is hidden before the lists that painting reads are changed.
            while (BaseGameCanvas.paused) {
                Thread.yield();
            }
            if (midlet.demoMode) {
                // Demo mode always races in mode 2.
                gameVars[5] = 2;
            }
            while (BaseGameCanvas.paused) {
                Thread.yield();
            }
            // Each ghost race starts with no first-lap time to beat (999999, "no time"). It is set
            // after the menu, which shows the last race's screen 616 with that race's time.
            gameVars[62] = 999999;
            // race() returns the screen that follows the race, and that screen is passed to the
            // menu on the next pass.
            screen = race();
            midlet.saveAll();
            while (BaseGameCanvas.paused) {
                Thread.yield();
            }
        } while (screen >= 0);
    }

    /**
     * Sets up one race from gameVars, builds the race display list and runs the frame loop until
     * phase reaches 255. It then updates times, wear, places and points in gameVars and returns
     * the number of the next menu screen. Many frame-to-frame values live only as locals here, so
     * a ghost rerun resets them by hand in phase 3.
     */
    public final int race() {
        int wearTick = 0;
        int surface = 0;
        int segment = 0;
        int slope = 0;
        int slopeStep = 0;
        int lean = 0;
        int subStep = 0;
        int segmentStep = 0;
        int knockback = 0;
        int aheadSegment = 0;
        int aheadStep = 10;
        int aheadDone = 0;
        int needleBase = 0;
        int dustTimer = 0;
        int signTimer = 0;
        int smokeCount = 0;
        int boostTimer = 0;
        int signFrame = -1;
        int splashFrame = -1;
        int splashDx = 0;
        int countdown = 0;
        int splitTimer = 0;
        int shownTime = 0;
        int throttle = 0;
        int checkpoint = 1;
        int gear = 0;
        int shiftDelay = 0;
        int drift = 0;
        int grip = 256;
        int heading = 0;
        int slide = 0;
        int load = 0;
        int[] wear = {0, 0, 0, 0, 0};
        int bounceSpeed = 0;
        int hitWidth = 0;
        midlet.tick = 0;
        elapsedTicks = 0;
        ghostX = 0;
        ghostRow = -1;
        phase = 0;
        keys = 0;
        objectIndex = 0;
        this.steer = 0;
        int riderSprite = -1;
        int dustSprite = -1;
        int bikeSprite = -1;
        int shadowSprite = -1;
        int smokeLeft = -1;
        int smokeRight = -1;
        int riderWidth = 0;
        int brakeLightSprite = -1;
        int dashSprite = -1;
        int handleSprite = -1;
        // -1 means no record rank to show. Phase 3 or the series finish stores a rank here.
        gameVars[65] = -1;
        nextScreen = 0;
        ghost = null;
        int finished = 0;
        int finishStep = 0;
        bounce = 0;
        resumePhase = -1;
        viewMode = 0;
        // By default the race starts at the intro menu (phase 10). Mode 0 skips straight to the
        // countdown and mode 3 uses phase 11.
        phase = 10;
        resumePhase = 10;
        ResourceReader.loadChunk(1239168, 0);
        trackTable = ResourceReader.readIntArray(85084765);
        raceTable = ResourceReader.readIntArray(12716997);
        viewMode = gameVars[59];
        int variant;
        switch (gameVars[5]) {
            case 0:
                {
                    int level = gameVars[7];
                    // raceTable holds 2 ints per race, the track number and the variant, with 12
                    // per level, 6 per gameVars[8] step and 2 per gameVars[9] step. For example,
                    // level 1, step 1, race 2 reads indices 22 and 23.
                    int index = level * 12 + gameVars[8] * 6 + gameVars[9] * 2;
                    trackIndex = raceTable[index++];
                    recordOffset = trackIndex * 24;
                    trackIndex *= 27;
                    variant = raceTable[index];
                    int[] rivalTimes = new int[24];
                    // Each rival gets four split times: the track's base split from
                    // trackTable[+16..+19] plus midlet.randomUpTo of a spread allowance that grows
                    // with the split number. When gameVars[42] is 1, the spread is halved and (5 -
                    // level) * 20 ticks are taken off. For example, a spread of 400 becomes 200,
                    // split 3 passes (200 >> 2) * 4 = 200 to random, and level 1 subtracts 80.
                    for (int rival = 1; rival < 6; rival++) {
                        for (int part = 0; part < 4; part++) {
                            int spread = trackTable[trackIndex + 20];
                            if (gameVars[42] == 1) {
                                spread >>= 1;
                            }
                            rivalTimes[part + (rival << 2)] = trackTable[trackIndex + 16 + part] + midlet.randomUpTo((spread >> 2) * (part + 1));
                            if (gameVars[42] == 1) {
                                rivalTimes[part + (rival << 2)] -= (5 - level) * 20;
                            }
                        }
                        // The last split is the rival's race time, kept in gameVars[25..29] for
                        // the results.
                        gameVars[24 + rival] = rivalTimes[(rival << 2) + 3];
                    }
                    // The fastest rival's four splits become the targets, that rival's time goes
                    // into gameVars[63], and its number goes into gameVars[64].
                    int best = 999999;
                    for (int rival = 1; rival < 6; rival++) {
                        int time = rivalTimes[(rival << 2) + 3];
                        if (time < best) {
                            best = time;
                            splitTargets[0] = rivalTimes[(rival << 2) + 0];
                            splitTargets[1] = rivalTimes[(rival << 2) + 1];
                            splitTargets[2] = rivalTimes[(rival << 2) + 2];
                            splitTargets[3] = rivalTimes[(rival << 2) + 3];
                            gameVars[63] = splitTargets[3];
                            gameVars[64] = rival;
                        }
                    }
                    // Restores the wear carried over from the previous race. gameVars[16] maps to
                    // wear[4], the tyre wear raised by sliding and scraping.
                    wear[0] = gameVars[12];
                    wear[1] = gameVars[13];
                    wear[4] = gameVars[16];
                    wear[2] = gameVars[14];
                    wear[3] = gameVars[15];
                    phase = 0;
                    resumePhase = 0;
                    ghost = null;
                    break;
                }
            default:
                {
                    int mode = gameVars[2];
                    variant = gameVars[0];
                    // Outside mode 0, the track number is gameVars[1] plus 3 per gameVars[2] mode,
                    // and gameVars[0] picks the colour variant.
                    trackIndex = gameVars[1] + mode * 3;
                    recordOffset = trackIndex * 24;
                    if (ghost == null) {
                        gameVars[63] = records[recordOffset + 7];
                        gameVars[64] = -1;
                        ghostName = MenuLayout.getLabel(257);
                        if (ghosts[trackIndex] != null) {
                            ghost = ghosts[trackIndex];
                        } else {
                            ghost = null;
                        }
                    }
                    if (ghost != null) {
                        splitTargets[0] = ghost[1];
                        splitTargets[1] = ghost[2];
                        splitTargets[2] = ghost[3];
                        splitTargets[3] = ghost[4];
                    } else {
                        // Without a ghost, the stored record is split into equal quarters. A
                        // record of 2400 ticks gives targets 600, 1200, 1800 and 2400.
                        int total = records[recordOffset + 7];
                        splitTargets[3] = total;
                        splitTargets[2] = splitTargets[3] - (total >> 2);
                        splitTargets[1] = splitTargets[2] - (total >> 2);
                        splitTargets[0] = splitTargets[1] - (total >> 2);
                    }
                    gameVars[63] = splitTargets[3];
                    trackIndex *= 27;
                    if (gameVars[5] == 3) {
                        phase = 11;
                        resumePhase = 11;
                    }
                    break;
                }
        }
        // Seeks to the track's data. Each count read is multiplied by the record size, 9 bytes per
        // segment and 3 per slope entry.
        ResourceReader.seekChunk(trackTable[trackIndex + 0]);
        segments = ResourceReader.readChunkBytes(ResourceReader.readUnsignedShort() * 9);
        slopes = ResourceReader.readChunkBytes(ResourceReader.readUnsignedShort() * 3);
        ResourceReader.loadChunk(1239168, 0);
        // gameVars[2] must be 0 to 3 to index this table.
        fadeColor = (new int[]{0, 16776960, 0, 16777215})[gameVars[2]];
        ghostRecording = null;
        // 5 header shorts plus room for 120 samples of 2 shorts each.
        ghostRecording = new short[245];
        ghostLength = 0;
        super.stopMidi();
        midlet.displayList = null;
        // The race list holds every race sprite, the HUD and the road rows. Element 0 is its next
        // free index.
        int[] list = new int[2000];
        list[0] = 1;
        activeBuffer = frameBuffer;
        midlet.displayList = list;
        super.limitFrameRate(0L);
        gainTable = null;
        scaleTable = null;
        stepTable = null;
        offsetTable = null;
        gainTable = new int[40];
        scaleTable = new int[40];
        stepTable = new int[40];
        offsetTable = new int[40];
        // perspective tables for the 40 road rows
        int falloff = 80;
        int depth = 0;
        int row = 0;
        int scale = 65535;
        int offset = 0;
        while (row < 40) {
            gainTable[row] = scale >> 8;
            stepTable[row] = 4194304 - falloff * scale >> 9;
            if (stepTable[row] < 256) {
                stepTable[row] = 256;
            }
            depth += stepTable[row];
            scaleTable[row] = 16777216 / depth;
            offsetTable[row] = offset >> 8;
            row++;
            scale -= 1638;
            offset += 51;
        }
        showProgress(70);
        int sky = CommandList.allocRecord(list, 655618);
        list[sky + 8] = screenWidth;
        list[sky + 9] = screenHeight;
        showProgress(77);
        // The backdrop's frame comes from trackTable[+4 + variant], so the variant picks the
        // background art.
        int backdrop = CommandList.loadImageFrames(list, trackTable[trackIndex + 1], trackTable[trackIndex + 4 + variant], 917761);
        // Changes the entry type and sets field 4 to 32. The backdrop's x and y are then kept
        // scaled by 256, as the later << 8 updates show.
        list[backdrop] = 917762;
        list[backdrop + 4] = 32;
        showProgress(85);
        int farBackdrop = CommandList.loadImageFrames(list, trackTable[trackIndex + 2], -1, 917761);
        if (farBackdrop >= 0) {
            list[farBackdrop] = 917762;
            list[farBackdrop + 4] = 32;
        }
        showProgress(92);
        int ground = CommandList.allocRecord(list, 655618);
        list[ground + 8] = screenWidth;
        list[ground + 9] = screenHeight;
        showProgress(100);
        sideSprites = new int[16];
        // Each roadside kind stores the sprite's width, height and field 13, plus the flags from
        // the trackTable slot after its sprite. A kind whose sprite could not be added gets flags
        // -1, and the collision test skips it.
        int firstSide = CommandList.loadImageFrames(list, trackTable[trackIndex + 21], -1, 917761);
        if (firstSide >= 0) {
            sideSprites[0] = list[firstSide + 10];
            sideSprites[1] = list[firstSide + 11];
            sideSprites[2] = list[firstSide + 13];
            sideSprites[3] = trackTable[trackIndex + 22];
        } else {
            sideSprites[3] = -1;
        }
        showProgress(105);
        int secondSide = CommandList.loadImageFrames(list, trackTable[trackIndex + 23], -1, 917761);
        if (secondSide >= 0) {
            sideSprites[4] = list[secondSide + 10];
            sideSprites[5] = list[secondSide + 11];
            sideSprites[6] = list[secondSide + 13];
            sideSprites[7] = trackTable[trackIndex + 24];
        } else {
            sideSprites[7] = -1;
        }
        showProgress(110);
        int thirdSide = CommandList.loadImageFrames(list, trackTable[trackIndex + 25], -1, 917761);
        if (thirdSide >= 0) {
            sideSprites[8] = list[thirdSide + 10];
            sideSprites[9] = list[thirdSide + 11];
            sideSprites[10] = list[thirdSide + 13];
            sideSprites[11] = trackTable[trackIndex + 26];
        } else {
            sideSprites[11] = -1;
        }
        showProgress(115);
        // Kind 3 is the sprite used for the split markers placed in trackObjects. Its flags are 0,
        // so touching one counts as a hard hit.
        int extraSide = CommandList.loadImageFrames(list, 18167785, -1, 917761);
        if (extraSide >= 0) {
            sideSprites[12] = list[extraSide + 10];
            sideSprites[13] = list[extraSide + 11];
            sideSprites[14] = list[extraSide + 13];
            sideSprites[15] = 0;
        } else {
            sideSprites[15] = -1;
        }
        showProgress(120);
        roadEntry = CommandList.loadImageFrames(list, trackTable[trackIndex + 3], -1, 655648);
        roadColors = ResourceReader.readIntArray(9051240);
        roadStyle = list[roadEntry + 9];
        // room reserved for the road rows, written backwards from listEnd
        list[0] += 678;
        // The area from the entry after the road entry through listEnd is reserved. 38 road rows
        // of 10 ints take 380 of its 678 ints, and the rest is left for 14-int roadside sprites.
        listEnd = list[0] - 1;
        showProgress(160);
        int splash = CommandList.loadImageFrames(list, 35731503, -1, 917761);
        ResourceReader.loadChunk(1239168, 0);
        int[] dustOffsets = ResourceReader.readIntArray(9060115);
        // The dust offsets are x,y pairs per lean frame. Each x is moved 70 pixels left per frame
        // number, to line up with how the dust is placed against the rider.
        if (viewMode == 0) {
            bikeSprite = CommandList.loadImageFrames(list, 64239800, -1, 917761);
            riderSprite = CommandList.loadImageFrames(list, 355678637, -1, 917761);
            riderWidth = list[riderSprite + 10];
            shadowSprite = CommandList.loadImageFrames(list, -1, -1, 917761);
            brakeLightSprite = CommandList.loadImageFrames(list, -1, -1, 917761);
            dustSprite = CommandList.loadImageFrames(list, 6504186, -1, 917761);
            for (int k = 0; k < dustOffsets.length; k += 2) {
                dustOffsets[k] -= (k >> 1) * 70;
            }
            smokeLeft = CommandList.loadImageFrames(list, 9060150, -1, 917761);
            // appendBlock adds a second puff 14 ints after the first. The smoke code treats that
            // copy as the trailing, fading half of the same puff.
            CommandList.appendBlock(list, list, smokeLeft);
            smokeRight = CommandList.loadImageFrames(list, 9060150, -1, 917761);
            CommandList.appendBlock(list, list, smokeRight);
            list[riderSprite + 4] |= 1;
            list[bikeSprite + 4] |= 1;
        }
        int[] exhaustX = ResourceReader.readIntArray(9322329);
        int[] exhaustY = ResourceReader.readIntArray(9322365);
        showProgress(200);
        ghostSprite = CommandList.loadImageFrames(list, 47857569, -1, 917761);
        // Normally 40 pixels above the bottom of the screen, one per road row. The dashboard view
        // fixes it at 87.
        int horizon = screenHeight - 40;
        if (viewMode != 0) {
            horizon = 87;
        }
        // The backdrop sits with its bottom 2 pixels below the horizon, scaled by 256 like its
        // other position fields.
        list[backdrop + 2] = horizon - list[backdrop + 11] + 2 << 8;
        list[backdrop + 9] = 8;
        list[sky + 11] -= list[backdrop + 11];
        if (farBackdrop >= 0) {
            list[farBackdrop + 2] = list[backdrop + 2] + (list[backdrop + 11] - list[farBackdrop + 11] << 8);
            list[farBackdrop + 9] = 8;
        }
        list[ground + 2] = horizon;
        int riderLift = 0;
        if (viewMode == 0) {
            int centerX = screenWidth >> 1;
            list[riderSprite + 1] = centerX - (riderWidth >> 1);
            list[riderSprite + 2] = screenHeight - list[riderSprite + 11] - 4;
            list[riderSprite + 7] = 8;
            list[bikeSprite + 1] = centerX - (riderWidth >> 1);
            list[bikeSprite + 2] = screenHeight - list[bikeSprite + 11] - 3;
            list[bikeSprite + 7] = 8;
            // Vertical gap between the rider and bike sprites, kept so that bounce can lift the
            // rider by itself later.
            riderLift = list[riderSprite + 2] - list[bikeSprite + 2];
        } else {
            // In dashboard view the needle sizes are read from a second block of needleSizes
            // starting 64 entries in.
            needleBase = 64;
        }
        carX = 0;
        int climb = 0;
        if (viewMode == 1) {
            ResourceReader.loadChunk(1239168, 0);
            int dashTop = CommandList.loadImageFrames(list, 14827608, -1, 917761);
            dashSprite = CommandList.loadImageFrames(list, 124403857, -1, 917761);
            handleSprite = CommandList.loadImageFrames(list, 3293804, -1, 917761);
            list[dashSprite + 2] = screenHeight - list[dashSprite + 11];
            list[dashTop + 2] = list[dashSprite + 2] - list[dashTop + 11];
            list[dashTop + 4] = 1;
            list[dashSprite + 4] = 1;
            // The handle pivots around x 37 and the dash top plus 44. It starts upright, 38 pixels
            // above that pivot.
            list[handleSprite + 1] = 37 - (list[handleSprite + 10] >> 1);
            list[handleSprite + 2] = list[dashSprite + 2] + 44 - 38;
            list[handleSprite + 4] = 1;
        }
        ResourceReader.loadChunk(1239168, 0);
        if (viewMode == 1) {
            int bar = CommandList.allocRecord(list, 655618);
            list[bar + 8] = screenWidth;
            list[bar + 9] = 14;
            list[bar + 7] = 4870746;
            list[bar + 4] = 1;
        }
        int margin = 4;
        // Index of the first of four 10-int split bars. Their widths grow from 0 to 31 as each
        // quarter of the track is covered, and phase 3 resets them through this index.
        int progressBars = list[0];
        for (int n = 0; n < 4; n++) {
            int mark = CommandList.allocRecord(list, 655618);
            list[mark + 1] = margin + 31 * n;
            list[mark + 2] = margin + 3;
            list[mark + 8] = 0;
            list[mark + 9] = 2;
            list[mark + 7] = 7829367;
            list[mark + 4] |= 1;
        }
        int flag = CommandList.loadImageFrames(list, 4145785, -1, 917761);
        list[flag + 1] = margin;
        list[flag + 2] = margin + 2;
        list[flag + 5] = 0;
        list[flag + 4] |= 1;
        int gauge = -1;
        if (viewMode == 0) {
            gauge = CommandList.loadImageFrames(list, 29704841, -1, 917761);
            list[gauge + 1] = margin;
            list[gauge + 2] = margin + 18;
            list[gauge + 4] |= 1;
        }
        showProgress(220);
        // The needle is a rectangle whose width and height fields are rewritten every frame from
        // needleSizes.
        int needle = CommandList.allocRecord(list, 655619);
        int gearDigit = CommandList.loadImageFrames(list, 15287167, -1, 917761);
        if (viewMode == 0) {
            list[needle + 1] = list[gauge + 1] + (list[gauge + 10] >> 1);
            list[needle + 2] = list[gauge + 2] + (list[gauge + 11] >> 1);
            list[needle + 4] |= 1;
            list[needle + 7] = 16711680;
            list[gearDigit + 1] = list[gauge + 1] + 25;
            list[gearDigit + 2] = list[gauge + 2] + 6;
            list[gearDigit + 4] = 1;
        } else {
            list[needle + 1] = 37;
            list[needle + 2] = 171;
            list[needle + 4] |= 1;
            list[needle + 7] = 16711680;
            list[gearDigit + 1] = 83;
            list[gearDigit + 2] = 159;
            list[gearDigit + 4] = 1;
        }
        int sign = CommandList.loadImageFrames(list, 69223394, -1, 917761);
        if (viewMode == 0) {
            list[sign + 1] = screenWidth - list[sign + 10] >> 1;
            list[sign + 2] = screenHeight - list[sign + 10] >> 1;
            if (screenHeight < 120) {
                list[sign + 2] -= 10;
            }
        } else {
            list[sign + 1] = screenWidth - list[sign + 10] >> 1;
            list[sign + 2] = 16;
        }
        int clock = CommandList.loadImageFrames(list, 6505211, -1, 917761);
        list[clock + 1] = screenWidth - margin - list[clock + 10];
        list[clock + 2] = list[flag + 2] + list[flag + 11];
        if (viewMode != 0) {
            list[clock + 2] = 131;
        }
        list[clock + 4] = 1;
        int clockX = list[clock + 1];
        // Six digit sprites in a row: a sign (visible only for a negative time), then minutes,
        // tens of seconds, seconds, tenths and hundredths. Each copy sits 14 ints after the one
        // before, which the clock update relies on.
        int digits = CommandList.loadImageFrames(list, 27869972, -1, 917761);
        list[digits + 1] = clockX + 1;
        if (viewMode == 0) {
            list[digits + 2] = list[clock + 2] + 1;
        } else {
            list[digits + 2] = 132;
        }
        list[digits + 7] = 10;
        list[digits + 4] = 1;
        int digitMinutes = CommandList.appendBlock(list, list, digits);
        list[digitMinutes + 1] = clockX + 7;
        list[digitMinutes + 7] = 0;
        list[digitMinutes + 4] = 1;
        int digitTens = CommandList.appendBlock(list, list, digits);
        list[digitTens + 1] = clockX + 18;
        list[digitTens + 7] = 0;
        list[digitTens + 4] = 1;
        int digitSeconds = CommandList.appendBlock(list, list, digits);
        list[digitSeconds + 1] = clockX + 24;
        list[digitSeconds + 7] = 0;
        list[digitSeconds + 4] = 1;
        int digitTenths = CommandList.appendBlock(list, list, digits);
        list[digitTenths + 1] = clockX + 33;
        list[digitTenths + 7] = 0;
        list[digitTenths + 4] = 1;
        int digitHundredths = CommandList.appendBlock(list, list, digits);
        list[digitHundredths + 1] = clockX + 39;
        list[digitHundredths + 7] = 0;
        list[digitHundredths + 4] = 1;
        // second clock below the first one, used to show the split difference
        int splitClock = CommandList.appendBlock(list, list, clock);
        list[splitClock + 2] += list[splitClock + 11];
        list[splitClock + 4] = 0;
        // The split display reuses the clock layout one clock height lower. Copying every entry
        // from digits up to splitClock gives the same six digits, all hidden until a split is
        // reached.
        int splitDigits = list[0];
        for (int entry = digits; entry < splitClock; entry += 14) {
            int copy = CommandList.appendBlock(list, list, entry);
            list[copy + 2] += list[splitClock + 11];
            list[copy + 4] = 0;
        }
        int partsX;
        int partsY;
        if (viewMode == 0) {
            // The five part icons and their panel sit below the clock. In dashboard view they go
            // at a fixed spot.
            partsX = list[clock + 1] + (list[clock + 10] - 30 >> 1);
            partsY = list[clock + 2] + list[clock + 11] + 20;
        } else {
            partsX = 97;
            partsY = 156;
        }
        int brakeIcon = CommandList.allocRecord(list, 655618);
        list[brakeIcon + 1] = partsX + 5;
        list[brakeIcon + 2] = partsY + 0;
        list[brakeIcon + 8] = 18;
        list[brakeIcon + 9] = 17;
        list[brakeIcon + 7] = 16777215;
        list[brakeIcon + 4] = 1;
        int tyreIcon = CommandList.allocRecord(list, 655618);
        list[tyreIcon + 1] = partsX + 6;
        list[tyreIcon + 2] = partsY + 2;
        list[tyreIcon + 8] = 16;
        list[tyreIcon + 9] = 13;
        list[tyreIcon + 7] = 16777215;
        list[tyreIcon + 4] = 1;
        int frameIcon = CommandList.allocRecord(list, 655618);
        list[frameIcon + 1] = partsX + 7;
        list[frameIcon + 2] = partsY + 5;
        list[frameIcon + 8] = 14;
        list[frameIcon + 9] = 7;
        list[frameIcon + 7] = 16777215;
        list[frameIcon + 4] = 1;
        int gearboxIcon = CommandList.allocRecord(list, 655618);
        list[gearboxIcon + 1] = partsX + 15;
        list[gearboxIcon + 2] = partsY + 7;
        list[gearboxIcon + 8] = 7;
        list[gearboxIcon + 9] = 3;
        list[gearboxIcon + 7] = 16777215;
        list[gearboxIcon + 4] = 1;
        int engineIcon = CommandList.allocRecord(list, 655618);
        list[engineIcon + 1] = partsX + 23;
        list[engineIcon + 2] = partsY + 6;
        list[engineIcon + 8] = 4;
        list[engineIcon + 9] = 5;
        list[engineIcon + 7] = 16777215;
        list[engineIcon + 4] = 1;
        int partsPanel = CommandList.loadImageFrames(list, 10503098, -1, 917761);
        list[partsPanel + 1] = partsX;
        list[partsPanel + 2] = partsY;
        list[partsPanel + 4] = 1;
        int countdownSprite = CommandList.loadImageFrames(list, 28263658, -1, 917761);
        list[countdownSprite + 1] = screenWidth - list[countdownSprite + 10] >> 1;
        list[countdownSprite + 2] = screenHeight - list[countdownSprite + 10] >> 1;
        showProgress(240);
        int countdownSound = super.loadMidi(-1);
        int landSound = super.loadMidi(1);
        int goodSplitSound = super.loadMidi(7);
        int gravelSound = super.loadMidi(-1);
        int offRoadSound = super.loadMidi(-1);
        int slideSound = super.loadMidi(4);
        int goSound = super.loadMidi(-1);
        int shiftSound = super.loadMidi(-1);
        int badSplitSound = super.loadMidi(6);
        int recordSound = super.loadMidi(3);
        int crashSound = super.loadMidi(0);
        ResourceReader.closeChunk();
        // A segment's length in steps times 256 is summed over the whole track. Quarters, halves
        // and three quarters give the split points, and the total minus one step gives the finish.
        // A 120-step track gives 30, 60, 90 and 119.
        int count = segments.length / 9;
        checkpoints[0] = 0;
        int pos = 0;
        int length = 0;
        for (; count > 0; count--) {
            length += segments[pos + 1] << 8;
            pos += 9;
        }
        checkpoints[1] = length >> 10;
        checkpoints[2] = length >> 9;
        checkpoints[3] = length + length + length >> 10;
        checkpoints[4] = (length >> 8) - 1;
        // one object pair on both sides of the road at each checkpoint
        trackObjects = new int[32];
        int scratch = 0;
        for (int n = 0; n < 4; n++) {
            // Each split point gets kind-3 markers at -74 and +74 one step before it. Four ints
            // per object: step, kind, lateral offset and flags.
            trackObjects[scratch++] = checkpoints[n + 1] - 1;
            trackObjects[scratch++] = 3;
            trackObjects[scratch++] = -74;
            trackObjects[scratch++] = 0;
            trackObjects[scratch++] = checkpoints[n + 1] - 1;
            trackObjects[scratch++] = 3;
            trackObjects[scratch++] = 74;
            trackObjects[scratch++] = 0;
        }
        showProgress(256);
        nextScreen = 0;
        int speed = 0;
        super.limitFrameRate(0L);
        int segmentsPassed = 0;
        int distance = 0;
        // Sky and ground colours come from trackTable[+8 + variant] and [+12 + variant].
        list[sky + 7] = trackTable[trackIndex + 8 + variant];
        list[sky + 4] |= 1;
        list[backdrop + 4] |= 1;
        if (farBackdrop >= 0) {
            list[farBackdrop + 4] |= 1;
        }
        list[ground + 7] = trackTable[trackIndex + 12 + variant];
        list[ground + 4] |= 1;
        // Builds the first set of road rows before the list is shown, so the first painted race
        // frame already has a road.
        drawRoad(0, slopes, slope, slopeStep, segments, segment, segmentStep, subStep, distance);
        list[roadEntry + 4] |= 1;
        activeBuffer = list;
        super.limitFrameRate(0L);
        // Saves the starting phase, so that a pause during the intro comes back to it.
        if (phase != 250) {
            resumePhase = phase;
        }
        super.onResumeLoop();
        if (paused) {
            pause();
        }
        // One pass per frame. The phase step runs first, then the ghost, gear and needle updates,
        // then movement and drawing, which stop while paused.
        while (phase < 255) {
            try {
                Thread.sleep(2L);
            } catch (Exception ignored) {}
            frameStartTime = System.currentTimeMillis();
            switch (phase) {
                case 0:
                    // Phase 0 lasts 48 frames: countdown >> 4 shows frames 0, 1 and 2 for 16
                    // frames each. Then the race starts at speed 2048 with 30 frames of smoke, and
                    // frame 3 of the countdown sprite stays up for 12 more frames, hidden in phase
                    // 1.
                    if (countdown == 0) {
                        playEffect(countdownSound, 1, 4);
                    }
                    countdown++;
                    if (countdown >> 4 >= 3) {
                        phase++;
                        resumePhase = -1;
                        speed = 2048;
                        countdown = 12;
                        list[countdownSprite + 7] = 3;
                        smokeCount = 30;
                        playEffect(goSound, 4, 3);
                        break;
                    }
                    list[countdownSprite + 4] = 1;
                    list[countdownSprite + 7] = countdown >> 4;
                    if (list[dustSprite + 4] == 0) {
                        list[dustSprite + 4] = 1;
                        list[dustSprite + 7] = 0;
                    }
                    break;
                case 1:
                    // record a ghost sample every 16 ticks
                    if ((elapsedTicks & 0xf) == 0 && ghostLength < 120) {
                        try {
                            // Sample n goes at 5 + 2n, after the header. Once the finish is
                            // crossed, the x of the previous sample is repeated and the row is
                            // pinned at the finish step with sub-step 63, so the ghost waits at
                            // the line.
                            int at = 5 + (ghostLength << 1);
                            if (finished == 0) {
                                ghostRecording[at] = (short) (carX >> 4);
                                ghostRecording[at + 1] = (short) (distance << 6 | subStep);
                            } else {
                                ghostRecording[at] = ghostRecording[at - 2];
                                ghostRecording[at + 1] = (short) (finishStep << 6 | 0x3f);
                            }
                            ghostLength++;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    elapsedTicks++;
                    // The timer stops at 9600 ticks. At 20 ticks per second, as the clock digits
                    // assume, that is 8 minutes.
                    if (elapsedTicks > 9600) {
                        elapsedTicks = 9600;
                    }
                    shownTime = elapsedTicks;
                    if (countdown > 0 && --countdown == 0) {
                        list[countdownSprite + 4] = 0;
                        list[countdownSprite + 7] = 0;
                    }
                    // Set only by the key sequence handled in keyReleased. It ends the race at
                    // once with a recorded time of 1 tick.
                    if ((keys & 0x80) != 0) {
                        phase = 256;
                        keys &= ~0x80;
                        gameVars[6] = 1;
                    }
                    if (boostTimer > 0) {
                        boostTimer--;
                    }
                    // Fire keeps boostTimer at 10. While it counts down, throttle falls by 32 a
                    // frame and load by 100.
                    if ((keys & 0x40) > 0) {
                        boostTimer = 10;
                        keys &= ~0x40;
                    }
                    // Down brakes: throttle falls by 64 a frame to a floor of -512.
                    if ((keys & 8) > 0) {
                        throttle -= 64;
                        if (throttle < -512) {
                            throttle = -512;
                        }
                    } else if (boostTimer > 0) {
                        throttle -= 32;
                        if (throttle < -512) {
                            throttle = -512;
                        }
                        load -= 100;
                    } else {
                        // When gameVars[60] is non-zero, the rider must hold up: releasing it cuts
                        // throttle straight to 0. Otherwise throttle rises by 32 a frame to 256 on
                        // its own.
                        if (gameVars[60] != 0 && (keys & 4) == 0) {
                            throttle -= 256;
                            if (throttle < 0) {
                                throttle = 0;
                            }
                        } else {
                            throttle += 32;
                            if (throttle > 256) {
                                throttle = 256;
                            }
                        }
                        if (throttle < 0) {
                            throttle = 0;
                        }
                    }
                    if (throttle == 0) {
                        if (gameVars[60] == 0) {
                            speed -= 200;
                            if (speed > 0) {
                                load -= 200;
                            }
                        }
                    } else if (throttle > 0) {
                        // Power comes from accelTable at rpm = speed >> 7 (0 to 63). It is halved
                        // once engine wear (wear[0]) reaches 16. At full throttle of 256, speed
                        // gains exactly power per frame, and so does load.
                        if (speed >= 16384) {
                            speed = 16384;
                        } else {
                            int rpm = speed >> 7;
                            if (rpm < 0) {
                                rpm = 0;
                            }
                            if (rpm >= 64) {
                                rpm = 63;
                            }
                            int power = midlet.accelTable[rpm] >> (wear[0] >> 4);
                            speed += throttle * power >> 8;
                            load += throttle * power >> 8;
                        }
                    } else {
                        // Negative throttle is subtracted from speed, so full braking removes 512
                        // a frame. It is halved once brake wear (wear[3]) reaches 16.
                        int brake = throttle >> (wear[3] >> 4);
                        speed += brake;
                        if (speed >= 0) {
                            load += throttle >> 1;
                        }
                    }
                    // Speed stays within 0 to 16128. Reaching 16384 drops it back one step.
                    if (speed < 0) {
                        speed = 0;
                    } else if (speed >= 16384) {
                        speed = 16128;
                    }
                    // load, a weight-shift term used by the grip model, decays to a quarter every
                    // frame.
                    load >>= 2;
                    break;
                case 2:
                    // After the finish the bike keeps recording ghost samples and loses 256 speed
                    // a frame. At 0 it moves to the results phase.
                    elapsedTicks++;
                    if (elapsedTicks > 9600) {
                        elapsedTicks = 9600;
                    }
                    if ((elapsedTicks & 0xf) == 0 && ghostLength < 120) {
                        int at = 5 + (ghostLength << 1);
                        if (finished == 0) {
                            ghostRecording[at] = (short) (carX >> 4);
                            ghostRecording[at + 1] = (short) (distance << 6 | subStep);
                        } else {
                            ghostRecording[at] = ghostRecording[at - 2];
                            ghostRecording[at + 1] = (short) (finishStep << 6 | 0x3f);
                        }
                        ghostLength++;
                    }
                    speed -= 256;
                    throttle = -1;
                    if (speed < 0) {
                        speed = 0;
                        phase = 3;
                        resumePhase = -1;
                    }
                    break;
                case 3:
                    {
                        // Writes one last ghost sample if there is room, so a lap that ends
                        // between samples still closes its track.
                        if (ghostLength < 120) {
                            int at = 5 + (ghostLength << 1);
                            if (finished == 0) {
                                ghostRecording[at] = (short) (carX >> 4);
                                ghostRecording[at + 1] = (short) (distance << 6 | subStep);
                            } else {
                                ghostRecording[at] = ghostRecording[at - 2];
                                ghostRecording[at + 1] = (short) (finishStep << 6 | 0x3f);
                            }
                            ghostLength++;
                        }
                        // Submits the race time for this track number. A rank of 0 to 2 plays the
                        // record sound, and in modes 1 and 2 it is kept for the results screen.
                        int rank = midlet.instance.addHighScore(trackIndex / 27, gameVars[6]);
                        if (rank >= 0 && rank < 3) {
                            playEffect(recordSound, 1, 1);
                            if (gameVars[5] == 1 || gameVars[5] == 2) {
                                gameVars[65] = rank;
                            }
                        }
                        menu.show(list, 179, screenHeight);
                        paused = false;
                        // Phase 256 ends the loop unless the ghost rerun below replaces it with
                        // phase 11.
                        phase = 256;
                        // first run of a ghost race: restart against the lap just driven
                        if (gameVars[5] == 3 && gameVars[61] == 0) {
                            // Keeps the first lap's time in gameVars[62], then clears every local
                            // that carries motion, timing or wear so the second lap starts from
                            // the grid.
                            gameVars[62] = gameVars[6];
                            aheadDone = 0;
                            finished = 0;
                            gameVars[61] = 1;
                            surface = 0;
                            segment = 0;
                            slope = 0;
                            slopeStep = 0;
                            speed = 0;
                            aheadSegment = 0;
                            aheadStep = 10;
                            subStep = 0;
                            segmentStep = 0;
                            knockback = 0;
                            distance = 0;
                            dustTimer = 0;
                            signTimer = 0;
                            smokeCount = 0;
                            boostTimer = 0;
                            signFrame = -1;
                            splashFrame = -1;
                            splashDx = 0;
                            countdown = 0;
                            this.steer = 0;
                            throttle = 0;
                            climb = 0;
                            gear = 0;
                            shiftDelay = 0;
                            drift = 0;
                            grip = 256;
                            heading = 0;
                            load = 0;
                            carX = 0;
                            elapsedTicks = 0;
                            shownTime = 0;
                            wear[0] = 0;
                            wear[1] = 0;
                            wear[2] = 0;
                            wear[3] = 0;
                            wear[4] = 0;
                            phase = 11;
                            int base = screenHeight - 40;
                            // Puts the backdrops back at the normal horizon, because climbing
                            // during the first lap moved them vertically.
                            list[backdrop + 2] = base - list[backdrop + 11] + 2 << 8;
                            list[backdrop + 9] = 8;
                            list[sky + 11] -= list[backdrop + 11];
                            if (farBackdrop >= 0) {
                                list[farBackdrop + 2] = base - list[farBackdrop + 11] + 2 << 8;
                                list[farBackdrop + 9] = 8;
                            }
                            list[ground + 2] = base;
                            for (int n = 0; n < 4; n++) {
                                int bar = progressBars + n * 10;
                                list[bar + 8] = 0;
                                list[bar + 7] = 7829367;
                            }
                            checkpoint = 1;
                            // The lap just recorded becomes the ghost, with its sample count
                            // written into element 0 and its split ticks as targets. A fresh
                            // recording array takes its place.
                            ghost = ghostRecording;
                            ghost[0] = (short) ghostLength;
                            splitTargets[0] = ghost[1];
                            splitTargets[1] = ghost[2];
                            splitTargets[2] = ghost[3];
                            splitTargets[3] = ghost[4];
                            ghostRecording = new short[261];
                            ghostLength = 0;
                            ghostX = 0;
                            ghostRow = -1;
                        }
                        break;
                    }
                case 10:
                    {
                        // Shows the intro screen once, then starts the countdown.
                        menu.show(list, 340, screenHeight);
                        phase = 0;
                        resumePhase = -1;
                        break;
                    }
                case 11:
                    {
                        menu.show(list, 607, screenHeight);
                        paused = false;
                        phase = 0;
                        resumePhase = -1;
                        break;
                    }
                case 250:
                    {
                        // Pause menu: mode 0 uses a different screen. A negative menu result ends
                        // the race with no time (999999, shown as "-" and given no points).
                        // Otherwise the saved phase is restored and the ticker restarted.
                        super.stopMidi();
                        int screen = 162;
                        if (gameVars[5] == 0) {
                            screen = 552;
                        }
                        if (menu.show(list, screen, screenHeight) < 0) {
                            paused = false;
                            phase = 256;
                            gameVars[6] = 999999;
                            break;
                        }
                        paused = false;
                        phase = resumePhase;
                        resumePhase = -1;
                        activeBuffer = list;
                        super.onResumeLoop();
                        break;
                    }
                default:
                    break;
            }
            // pause() moves to phase 250 only when inputMode is 0, and it clears all key bits.
            if ((keys & 0x20) != 0) {
                pause();
            }
            // Hidden by default. drawRoad shows it again only when a road row matches ghostRow.
            list[ghostSprite + 4] = 0;
            // interpolate the ghost between its two recorded samples
            if (ghost != null) {
                // Samples are 16 ticks apart, so at 40 ticks the index is 5 + 4 = 9 (sample 2,
                // taken at tick 32). 40 & 15 = 8 moves the ghost halfway toward sample 3, because
                // (next - current) * 16 * 8 >> 8 is half the gap.
                int at = 5 + (elapsedTicks >> 3 & ~1);
                if (at < (ghost[0] - 1 << 1) + 5) {
                    ghostX = ghost[at++];
                    // The row is read as unsigned 16 bits to undo the sign of the stored short.
                    ghostRow = ghost[at++] & 0xffff;
                    if (at < ghost.length) {
                        int dx = ghost[at++] - ghostX << 4;
                        ghostX += dx * (elapsedTicks & 0xf) >> 8;
                        int dy = (ghost[at++] & 0xffff) - ghostRow << 4;
                        ghostRow += dy * (elapsedTicks & 0xf) >> 8;
                    }
                }
            }
            int steps = 0;
            // Target gear from speed: (speed >> 11) + 1, for example 5000 gives gear 3, and 0 when
            // stopped. A lower target sets shiftDelay to 255, so downshifts happen at once.
            int value = (speed >> 11) + 1;
            if (speed == 0) {
                value = 0;
            }
            if (value < gear) {
                shiftDelay = 255;
            }
            if (gear != value) {
                // Upshifts wait (wear[1] >> 1) & ~3 frames. Gearbox wear of 10 gives 4 frames, 24
                // gives 12. While waiting, speed is held at the top of the current gear, (gear -
                // 1) * 2048 + 1792, so 3840 in second gear.
                if (shiftDelay >= (wear[1] >> 1 & ~3)) {
                    if (gear < value) {
                        gear++;
                    } else if (gear > value) {
                        gear--;
                    }
                    playEffect(shiftSound, 1, 5);
                    list[gearDigit + 7] = gear;
                    shiftDelay = 0;
                    list[dustSprite + 4] = 1;
                    list[dustSprite + 7] = 0;
                } else {
                    speed = (gear - 1 << 11) + 1792;
                    if (speed < 0) {
                        speed = 0;
                    }
                    shiftDelay++;
                }
            }
            if (gear > 0) {
                // Needle position: 16 steps per gear plus speed >> 7 within the gear, minus one.
                // In gear 3 at speed 4608 that is 32 + 4 - 1 = 35, and the needle uses
                // needleFrames[35] * 4 plus needleBase within needleSizes.
                value = (gear - 1 << 4) + (speed >> 7 & 0xf);
            }
            if (value > 0) {
                value--;
            }
            list[needle + 8] = midlet.needleSizes[needleBase + (midlet.needleFrames[value] << 2)];
            list[needle + 9] = midlet.needleSizes[needleBase + ((midlet.needleFrames[value] << 2) + 1)];
            if (!paused) {
                int forward;
                // Forward speed is speed times the cosine of the absolute heading. heading is at
                // most 65535, so the index stays from 0 to 255.
                if (heading >= 0) {
                    forward = speed * midlet.cosTable[heading >> 8] >> 8;
                } else {
                    forward = speed * midlet.cosTable[-heading >> 8] >> 8;
                }
                if (forward < 0) {
                    forward = 0;
                }
                // In stepMode, each press of up moves exactly one sub-step's worth and then clears
                // the keys.
                if (stepMode) {
                    if ((keys & 4) > 0) {
                        forward = 256;
                        keys = 0;
                    } else {
                        forward = 0;
                    }
                }
                // pending counts the sub-steps not yet charged to the curve and climb sums. It is
                // split at each segment or slope change so that each part uses the right rate.
                int pending = forward >> 8;
                subStep += pending;
                int curveSum = 0;
                // advance along the track one step (64 sub-steps) at a time
                while (subStep >= 64) {
                    surface = segments[segment + 0] & 0xf;
                    if (forward == 0) {
                        continue;
                    }
                    // Tests three hazards per step: the segment's left roadside kind at -90, its
                    // right kind at +90, and any trackObjects entry at this distance. Each yields
                    // flags in value, a lateral offset in scratch and a half width in hitWidth.
                    for (int side = 0; side < 3; side++) {
                        switch (side) {
                            case 0:
                                value = segments[segment + 5] - 1 << 2;
                                if (value < 0) {
                                    continue;
                                }
                                // Half of the sprite width plus 25, for example (25 + 30) >> 1 =
                                // 27. The offset is the object's position plus carX >> 8, so carX
                                // = 23040 puts a -90 object at offset 0.
                                hitWidth = 25 + sideSprites[value] >> 1;
                                value = sideSprites[value + 3];
                                scratch = -90 + (carX >> 8);
                                break;
                            case 1:
                                value = segments[segment + 6] - 1 << 2;
                                if (value < 0) {
                                    continue;
                                }
                                hitWidth = 25 + sideSprites[value] >> 1;
                                value = sideSprites[value + 3];
                                scratch = 90 + (carX >> 8);
                                break;
                            case 2:
                                if (trackObjects[objectIndex] == distance) {
                                    int kind = trackObjects[objectIndex + 1];
                                    hitWidth = 25 + sideSprites[kind << 2] >> 1;
                                    scratch = trackObjects[objectIndex + 2] + (carX >> 8);
                                    value = trackObjects[objectIndex + 3];
                                    break;
                                }
                                value = -1;
                                break;
                            default:
                                break;
                        }
                        // Negative flags mean no hazard. Flag bit 1 marks a soft hit that only
                        // starts the splash and vibrates. Any other hit crashes.
                        if (value >= 0 && scratch <= hitWidth && scratch >= -hitWidth) {
                            if ((value & 1) != 0) {
                                // The splash is thrown away from the side that was touched, or
                                // straight up when the offset is within ±3. It starts only if no
                                // splash is already running.
                                if (splashFrame < 0) {
                                    splashFrame = 0;
                                    if (scratch < 0) {
                                        splashDx = 4;
                                    } else {
                                        splashDx = -4;
                                    }
                                    if (scratch < 4 && scratch > -4) {
                                        splashDx = 0;
                                    }
                                    if (splash >= 0) {
                                        midlet.displayList[splash + 1] = (screenWidth - 69 >> 1) + scratch;
                                        midlet.displayList[splash + 2] = 92;
                                    }
                                }
                                if (gameVars[45] == 0) {
                                    super.vibrate(50, 20);
                                }
                            } else {
                                playEffect(crashSound, 1, 2);
                                if (gameVars[45] == 0) {
                                    super.vibrate(75, 50);
                                }
                                // Below speed 13000 a hit pushes the bike sideways by offset * 32
                                // and takes 5376 off speed. At or above it, the bike stops dead
                                // and enters the crashed state.
                                if (speed < 13000) {
                                    knockback = scratch << 5;
                                    speed -= 5376;
                                    if (speed < 0) {
                                        speed = 0;
                                    }
                                } else {
                                    if (gameVars[45] == 0) {
                                        super.vibrate(75, 50);
                                    }
                                    speed = 0;
                                    forward = 0;
                                    subStep = 63;
                                    crashed = true;
                                }
                            }
                            // damage a random part that is not yet fully worn
                            if (!midlet.demoMode) {
                                // Flag bit 2 halves the damage to 2. The loop starts at a random
                                // part and moves on through indices 0 to 3 (tyres at index 4 are
                                // never chosen here) until it finds one below the cap of 24.
                                int amount = 4;
                                if ((value & 2) != 0) {
                                    amount = 2;
                                }
                                value = midlet.randomUpTo(3);
                                for (scratch = 0; scratch <= 4; scratch++) {
                                    if (wear[value] < 24) {
                                        wear[value] += amount;
                                        if (wear[value] > 24) {
                                            wear[value] = 24;
                                        }
                                        break;
                                    }
                                    value = value + 1 & 3;
                                }
                            }
                        }
                    }
                    // A hard hit zeroes forward and leaves subStep at 63, so the bike stops just
                    // short of the next step for this frame.
                    if (forward == 0) {
                        break;
                    }
                    // Skips every object at the current step so that the next step's tests look at
                    // the following one, wrapping to the first object after the last.
                    while (trackObjects[objectIndex] == distance) {
                        objectIndex += 4;
                        if (objectIndex >= trackObjects.length) {
                            objectIndex = 0;
                            break;
                        }
                    }
                    // When the slope entry runs out, the climb of the old entry is charged for the
                    // sub-steps it covered before the next entry is taken.
                    slopeStep++;
                    value = slopes[slope + 0];
                    if (slopeStep >= value) {
                        climb += slopes[slope + 1] * (pending - (subStep - 64));
                        pending = subStep - 64;
                        slopeStep -= value;
                        slope = slopes[slope + 2] * 3;
                    }
                    segmentStep++;
                    distance++;
                    aheadStep++;
                    // A second cursor runs aheadStep = 10 steps ahead through the segments to time
                    // the bend signs. aheadDone is set when it wraps past the finish, and from
                    // then on no more signs are shown.
                    if (aheadStep >= segments[aheadSegment + 1]) {
                        aheadSegment = segments[aheadSegment + 8] * 9;
                        if (aheadSegment == 0) {
                            aheadDone = 1;
                        }
                        aheadStep = 0;
                    }
                    if (segmentStep >= segments[segment + 1]) {
                        segmentsPassed++;
                        // Adds bend times sub-steps for the segment being left. The low byte is
                        // read unsigned and the high byte signed, giving a signed 16-bit bend.
                        curveSum += (midlet.toUnsigned(segments[segment + 3]) | segments[segment + 3 + 1] << 8) * (pending - (subStep - 64));
                        pending = subStep - 64;
                        scratch = segments[segment + 0] & 0xf;
                        segment = segments[segment + 8] * 9;
                        surface = segments[segment + 0] & 0xf;
                        segmentStep = 0;
                        // Wrapping to segment 0 is the finish line. distance restarts at 0, and
                        // finishStep keeps the last step for the ghost samples.
                        if (segment == 0) {
                            finishStep = distance - 2;
                            segmentsPassed = 0;
                            distance = 0;
                            finished = 1;
                        }
                    }
                    subStep -= 64;
                    if (aheadDone == 0) {
                        // warning signs for the coming bend
                        if (aheadStep == 0) {
                            // Sign frames by bend strength: below -140, -90 and -10 give 4, 2 and
                            // 0, and above 140, 90 and 10 give 5, 3 and 1. A bend within ±10 shows
                            // no sign.
                            int bend = midlet.toUnsigned(segments[aheadSegment + 3]) | segments[aheadSegment + 3 + 1] << 8;
                            if (bend < -140) {
                                signFrame = 4;
                                signTimer = 35;
                            } else if (bend < -90) {
                                signFrame = 2;
                                signTimer = 35;
                            } else if (bend < -10) {
                                signFrame = 0;
                                signTimer = 35;
                            } else if (bend > 140) {
                                signFrame = 5;
                                signTimer = 35;
                            } else if (bend > 90) {
                                signFrame = 3;
                                signTimer = 35;
                            } else if (bend > 10) {
                                signFrame = 1;
                                signTimer = 35;
                            }
                        }
                        // Ten steps before a slope entry ends, a following entry that drops by
                        // more than 4 per sub-step brings up the crest sign for 18 frames.
                        if (slopes[slope + 0] - slopeStep == 10) {
                            scratch = slope + 3;
                            if (scratch < slopes.length && slopes[scratch + 1] < -4) {
                                signFrame = 6;
                                signTimer = 18;
                            }
                        }
                        continue;
                    }
                    signFrame = -1;
                }
                // The total curve over this frame's travel pushes carX sideways by the sine of
                // curve >> 8 times 256, which carries the bike outward on bends.
                int curve = curveSum + (midlet.toUnsigned(segments[segment + 3]) | segments[segment + 3 + 1] << 8) * pending;
                int climbSum = climb + slopes[slope + 1] * pending;
                int temp = curve >> 8;
                if (temp >= 0) {
                    carX += midlet.sinTable[temp] << 8;
                } else {
                    carX -= midlet.sinTable[-temp] << 8;
                }
                if (stepMode) {
                    speed = 0;
                }
                if (checkpoint < 5) {
                    // The bar for the current quarter is 31 pixels wide at the end. 15 steps into
                    // a 30-step quarter gives (15 << 8) / 30 = 128, and 31 * 128 >> 8 = 15 pixels.
                    int span = checkpoints[checkpoint] - checkpoints[checkpoint - 1];
                    temp = (distance - checkpoints[checkpoint - 1] << 8) / span;
                    int bar = progressBars + (checkpoint - 1) * 10;
                    list[bar + 8] = 31 * temp >> 8;
                    if (distance >= checkpoints[checkpoint]) {
                        // The split ticks go into the recording header, [1] to [4], so a rerun can
                        // race them.
                        ghostRecording[checkpoint] = (short) elapsedTicks;
                        if (elapsedTicks <= splitTargets[checkpoint - 1]) {
                            playEffect(goodSplitSound, 1, 1);
                            list[bar + 7] = 65280;
                        } else {
                            playEffect(badSplitSound, 1, 1);
                            list[bar + 7] = 16711680;
                        }
                        splitTimer = 80;
                        list[splitClock + 4] = 1;
                        // The split clock shows the absolute difference, with a sign frame chosen
                        // by whether the rider is behind. 634 ticks against a target of 600 gives
                        // 34: 0 minutes, 0 tens, 1 second, and 14 * 5 = 70 hundredths shown as 7
                        // and 0.
                        int diff = splitTargets[checkpoint - 1] - elapsedTicks;
                        temp = splitDigits;
                        if (diff < 0) {
                            diff = 0 - diff;
                            list[temp + 4] = 1;
                            list[temp + 7] = 10;
                        } else {
                            list[temp + 4] = 1;
                            list[temp + 7] = 11;
                        }
                        temp += 14;
                        int minutes = diff / 1200;
                        list[temp + 7] = minutes;
                        list[temp + 4] = 1;
                        temp += 14;
                        int afterMinutes = diff - minutes * 1200;
                        int tens = afterMinutes / 200;
                        list[temp + 7] = tens;
                        list[temp + 4] = 1;
                        temp += 14;
                        int afterTens = afterMinutes - tens * 200;
                        int seconds = afterTens / 20;
                        list[temp + 7] = seconds;
                        list[temp + 4] = 1;
                        temp += 14;
                        int fraction = (afterTens - seconds * 20) * 5;
                        list[temp + 7] = fraction / 10;
                        list[temp + 4] = 1;
                        temp += 14;
                        list[temp + 7] = fraction - fraction / 10 * 10;
                        list[temp + 4] = 1;
                        // Passing the fourth split point, which is the finish distance, stores the
                        // race time and moves to the coasting phase.
                        if (++checkpoint >= 5) {
                            phase = 2;
                            gameVars[6] = elapsedTicks;
                        }
                    }
                }
                // A steep drop in this frame's climb throws the rider up by -(climbSum >> 14), for
                // example 2 pixels at -32768. Otherwise a falling speed of 2 more each frame (up
                // to 6 or 7) pulls it down, and landing at 4 or more plays a sound and bounces
                // back at half speed.
                if (climbSum < -256) {
                    bounce -= climbSum >> 14;
                    bounceSpeed = 0;
                } else {
                    if (bounceSpeed < 6) {
                        bounceSpeed += 2;
                    }
                    bounce -= bounceSpeed;
                    if (bounce < 0) {
                        if (bounceSpeed >= 4) {
                            playEffect(landSound, 1, 20);
                        }
                        bounce = 0;
                        bounceSpeed = -(bounceSpeed >> 1);
                    }
                }
                if (viewMode == 0) {
                    list[riderSprite + 2] = list[bikeSprite + 2] - riderLift - bounce;
                }
                // The backdrops move vertically with the climb to follow the road's rise and fall.
                list[backdrop + 2] += climbSum << 2;
                if (farBackdrop >= 0) {
                    list[farBackdrop + 2] += climbSum << 2;
                }
                climb = slopes[slope + 1] * pending;
                int maxLateral = 21504;
                // While crashed, controls and motion are zeroed and carX slides 2048 a frame back
                // to the centre, about 21 frames from the crash limit of 43008. The crashed state
                // ends at the centre.
                if (crashed) {
                    this.steer = 0;
                    speed = 0;
                    throttle = 0;
                    knockback = 0;
                    drift = 0;
                    // slide back to the middle of the road
                    if (carX == 0) {
                        crashed = false;
                    } else if (carX < 0) {
                        carX += 2048;
                        if (carX >= 0) {
                            carX = 0;
                            crashed = false;
                        }
                    } else if (carX > 0) {
                        carX -= 2048;
                        if (carX <= 0) {
                            carX = 0;
                            crashed = false;
                        }
                    }
                } else {
                    // Steering moves by 32 a frame, and by 64 when reversing direction, within
                    // ±256. With no key held it returns to 0 at 16 a frame.
                    if ((keys & 1) > 0) {
                        this.steer += 32;
                        if (this.steer < 0) {
                            this.steer += 32;
                        }
                        if (this.steer > 256) {
                            this.steer = 256;
                        }
                    } else if ((keys & 2) > 0) {
                        this.steer -= 32;
                        if (this.steer > 0) {
                            this.steer -= 32;
                        }
                        if (this.steer < -256) {
                            this.steer = -256;
                        }
                    } else if (this.steer > 0) {
                        this.steer -= 16;
                        if (this.steer < 0) {
                            this.steer = 0;
                        }
                    } else if (this.steer < 0) {
                        this.steer += 16;
                        if (this.steer > 0) {
                            this.steer = 0;
                        }
                    }
                    // Below speed 2048, steerBoost climbs by 8 a frame until it passes 100, which
                    // gives extra grip and steering at low speed. Above 2048 it falls away again.
                    if (speed == 0) {
                        steerBoost = 0;
                    } else if (speed < 2048 && steerBoost < 100) {
                        steerBoost += 8;
                    } else if (speed > 2048 && steerBoost > 0) {
                        steerBoost -= 8;
                    }
                    temp = carX;
                    if (temp < 0) {
                        temp = 0 - temp;
                    }
                    offRoad = false;
                    // Base grip is 210, or 170 on segments whose byte 0 equals 1 (with the gravel
                    // sound above speed 768). It loses 2 per tyre wear point.
                    int baseGrip = 210;
                    if (segments[segment + 0] == 1) {
                        baseGrip = 170;
                        if (speed > 768) {
                            playEffect(gravelSound, 1, 30);
                        }
                    }
                    grip = baseGrip - (wear[4] << 1);
                    // Except on surface 2, beyond ±21504 the bike is off the road: grip drops to
                    // 128 and speed loses 256 a frame above 2000.
                    if (surface != 2) {
                        if (temp > maxLateral) {
                            super.onMediaEvent(gravelSound);
                            if (speed > 768) {
                                playEffect(offRoadSound, 1, 30);
                            }
                            offRoad = true;
                            grip = 128;
                            if (speed > 2000) {
                                speed -= 256;
                            }
                        } else {
                            offRoad = false;
                        }
                    }
                }
                // The handle swings on a circle of radius 38 around its pivot. It moves against
                // the sign of steer, and the angle is clamped to 255 table steps.
                if (viewMode == 1) {
                    list[handleSprite + 1] = 37 - (list[handleSprite + 10] >> 1);
                    if (this.steer < 0) {
                        temp = -this.steer;
                        if (temp > 255) {
                            temp = 255;
                        }
                        list[handleSprite + 1] += 38 * midlet.sinTable[temp] >> 8;
                    } else {
                        temp = this.steer;
                        if (temp > 255) {
                            temp = 255;
                        }
                        list[handleSprite + 1] -= 38 * midlet.sinTable[temp] >> 8;
                    }
                    list[handleSprite + 2] = list[dashSprite + 2] + 44 - (38 * midlet.cosTable[temp] >> 8);
                    list[handleSprite + 4] = 1;
                }
                // Each part icon is coloured by its wear band: brakes wear[3], tyres wear[4],
                // frame wear[2], gearbox wear[1], engine wear[0].
                list[brakeIcon + 7] = wearColors[wear[3] >> 3];
                list[tyreIcon + 7] = wearColors[wear[4] >> 3];
                list[frameIcon + 7] = wearColors[wear[2] >> 3];
                list[gearboxIcon + 7] = wearColors[wear[1] >> 3];
                list[engineIcon + 7] = wearColors[wear[0] >> 3];
                int steerForce = this.steer * (148 + steerBoost);
                if (bounce < 0) {
                    steerForce = 0;
                }
                grip += steerBoost;
                if (grip > 256) {
                    grip = 256;
                }
                // load shifts grip between front and back: positive load cuts front grip and
                // raises rear grip. Rear grip is also scaled by gripTable at the current slide
                // level.
                int gripFront = grip * (256 - load) >> 8;
                int gripRear = (grip * (256 + load) >> 8) * midlet.gripTable[slide] >> 8;
                int steerPart = steerForce * gripFront >> 8;
                int driftPart = drift * (256 - gripRear) >> 8;
                int total = steerPart + driftPart;
                // Within ±65536 the tyres wear one point every 171 frames (512 / 3). Beyond that
                // the bike scrubs speed, halves front grip and wears one point every 43 frames.
                if (total < 65536 && total > -65536) {
                    wearTick += 3;
                    if (wearTick >= 512) {
                        if (wear[4] < 24) {
                            wear[4]++;
                        }
                        wearTick = 0;
                    }
                } else {
                    speed -= 128;
                    gripFront >>= 1;
                    if (slide > 0) {
                        slide--;
                    }
                    wearTick += 12;
                    if (wearTick >= 512) {
                        if (wear[4] < 24) {
                            wear[4]++;
                        }
                        wearTick = 0;
                    }
                }
                // The part of the drift not held by the rear tyres turns the heading. slide,
                // clamped to 0 to 15, measures how far heading falls short of total and indexes
                // gripTable on the next frame.
                heading = steerPart + (driftPart * (256 - midlet.gripTable[slide]) >> 8);
                slide = total - heading >> 12;
                if (slide < 0) {
                    slide = 0 - slide;
                }
                if (slide > 15) {
                    slide = 15;
                }
                if (slide > 2) {
                    smokeCount = 1;
                    playEffect(slideSound, 1, 3);
                }
                if (total < -65535) {
                    total = -65535;
                } else if (total > 65535) {
                    total = 65535;
                }
                if (heading < -65535) {
                    heading = -65535;
                } else if (heading > 65535) {
                    heading = 65535;
                }
                int lateral;
                // Sideways motion is speed times the sine of the absolute heading times front
                // grip, shifted down by 16 and given heading's sign.
                if (heading >= 0) {
                    lateral = speed * midlet.sinTable[heading >> 8] * gripFront >> 16;
                } else {
                    lateral = -(speed * midlet.sinTable[-heading >> 8] * gripFront) >> 16;
                }
                drift = driftPart + (total * speed >> 13);
                if (viewMode == 0) {
                    // Rider frames lean around frame 8 by leanFrames[|total| >> 12]. total was
                    // clamped to ±65535, so the index stays from 0 to 15. The same frame, in temp,
                    // picks the dust and shadow placement below.
                    if (total >= 0) {
                        temp = 8 + midlet.leanFrames[total >> 12];
                        list[riderSprite + 7] = temp;
                    } else {
                        temp = 8 - midlet.leanFrames[-total >> 12];
                        list[riderSprite + 7] = temp;
                    }
                }
                // A collision shove is added to the lateral motion and fades by 256 a frame toward
                // 0.
                if (knockback != 0) {
                    if (knockback >= 0) {
                        lateral += knockback;
                        knockback -= 256;
                        if (knockback < 0) {
                            knockback = 0;
                        }
                    } else {
                        lateral += knockback;
                        knockback += 256;
                        if (knockback > 0) {
                            knockback = 0;
                        }
                    }
                }
                if (viewMode == 0) {
                    list[dustSprite + 1] = list[riderSprite + 1] + dustOffsets[temp << 1];
                    list[dustSprite + 2] = list[riderSprite + 2] + dustOffsets[(temp << 1) + 1];
                    if (++list[dustSprite + 7] == 4) {
                        list[dustSprite + 4] = 0;
                    }
                    list[bikeSprite + 7] = list[riderSprite + 7];
                    if (shadowSprite >= 0) {
                        list[shadowSprite + 1] = list[riderSprite + 1];
                        list[shadowSprite + 2] = list[riderSprite + 2];
                        list[shadowSprite + 7] = temp;
                    }
                    if (brakeLightSprite >= 0) {
                        if (throttle < 0) {
                            list[brakeLightSprite + 1] = list[riderSprite + 1];
                            list[brakeLightSprite + 2] = list[riderSprite + 2];
                            list[brakeLightSprite + 7] = temp;
                            list[brakeLightSprite + 4] = 1;
                        } else {
                            list[brakeLightSprite + 4] = 0;
                        }
                    }
                }
                // The near backdrop scrolls at a quarter of the lateral motion and the far one at
                // a half. Both wrap by their width times 256, keeping x between minus one width
                // and 0 so the image tiles.
                list[backdrop + 1] += lateral >> 2;
                if (list[backdrop + 1] > 0) {
                    list[backdrop + 1] -= list[backdrop + 10] << 8;
                } else if (list[backdrop + 1] < -(list[backdrop + 10] << 8)) {
                    list[backdrop + 1] += list[backdrop + 10] << 8;
                }
                if (farBackdrop >= 0) {
                    list[farBackdrop + 1] += lateral >> 1;
                    if (list[farBackdrop + 1] > 0) {
                        list[farBackdrop + 1] -= list[farBackdrop + 10] << 8;
                    } else if (list[farBackdrop + 1] < -(list[farBackdrop + 10] << 8)) {
                        list[farBackdrop + 1] += list[farBackdrop + 10] << 8;
                    }
                }
                if (viewMode == 0) {
                    // exhaust smoke: each puff entry is followed by its fading copy
                    int puff = smokeLeft + 14;
                    // The trailing copy counts down and hides itself once its counter goes below
                    // 0, drifting slowly while it does.
                    if (--list[puff + 7] < 0) {
                        list[puff + 4] = 0;
                        list[puff + 1] += lateral >> 10;
                        list[puff + 2] -= 2;
                    }
                    puff -= 14;
                    // A live puff drifts with the bike's lateral motion and rises 2 pixels a
                    // frame. When its counter reaches 1, it passes its position to the trailing
                    // copy and hides itself.
                    if (list[puff + 4] != 0) {
                        list[puff + 1] += lateral >> 9;
                        list[puff + 2] -= 2;
                        if (--list[puff + 7] <= 1) {
                            int trail = puff + 14;
                            list[trail + 1] = list[puff + 1];
                            list[trail + 2] = list[puff + 2];
                            list[trail + 4] = list[puff + 4];
                            list[trail + 7] = 1;
                            list[puff + 4] = 0;
                        }
                    }
                    int otherPuff = smokeRight + 14;
                    if (--list[otherPuff + 7] < 0) {
                        list[otherPuff + 4] = 0;
                        list[otherPuff + 1] += lateral >> 10;
                        list[otherPuff + 2] -= 2;
                    }
                    otherPuff -= 14;
                    if (list[otherPuff + 4] != 0) {
                        list[otherPuff + 1] += lateral >> 9;
                        list[otherPuff + 2] -= 2;
                        if (--list[otherPuff + 7] <= 1) {
                            int trail = otherPuff + 14;
                            list[trail + 1] = list[otherPuff + 1];
                            list[trail + 2] = list[otherPuff + 2];
                            list[trail + 4] = list[otherPuff + 4];
                            list[trail + 7] = 1;
                            list[otherPuff + 4] = 0;
                        }
                    }
                    // dustTimer adds speed each frame and wraps past 16384, so its upper half
                    // (8192 or more) comes round faster at higher speed. At speed 4096 the halves
                    // alternate every 2 frames. In the upper half it emits smoke while smokeCount
                    // lasts, hides the shadow and, off road, lifts the rider a pixel.
                    dustTimer += speed;
                    if (dustTimer > 16384 || speed == 0) {
                        dustTimer = 0;
                    }
                    if (dustTimer >= 8192) {
                        if (offRoad) {
                            list[riderSprite + 2]--;
                        }
                        if (smokeCount > 0) {
                            smokeCount--;
                            int leftPuff = smokeLeft;
                            if (list[leftPuff + 4] == 0) {
                                // Exhaust positions are x,y pairs per lean frame. The left puff
                                // uses the y slot's index for both arrays, the right puff the x
                                // slot's.
                                int pipe = list[riderSprite + 7] << 1;
                                pipe++;
                                list[leftPuff + 1] = list[riderSprite + 1] + exhaustX[pipe] - 5;
                                list[leftPuff + 2] = list[riderSprite + 2] + exhaustY[pipe] - 5;
                                list[leftPuff + 4] = 1;
                                list[leftPuff + 7] = 3;
                            }
                            int rightPuff = smokeRight;
                            if (list[rightPuff + 4] == 0) {
                                int pipe = list[riderSprite + 7] << 1;
                                list[rightPuff + 1] = list[riderSprite + 1] + exhaustX[pipe] - 5;
                                list[rightPuff + 2] = list[riderSprite + 2] + exhaustY[pipe] - 5;
                                list[rightPuff + 4] = 1;
                                list[rightPuff + 7] = 3;
                            }
                        }
                        if (shadowSprite >= 0) {
                            list[shadowSprite + 4] = 0;
                        }
                    } else if (shadowSprite >= 0) {
                        list[shadowSprite + 4] = 1;
                    }
                }
                // Lateral motion applies only when the bike is neither frozen nor crashed. Passing
                // ±43008 crashes it.
                if (!frozen && !crashed) {
                    carX += lateral;
                    if (carX < -43008 || carX > 43008) {
                        crashed = true;
                    }
                }
                if (--signTimer <= 0) {
                    signTimer = 0;
                    signFrame = -1;
                }
                // The splash rises 5 pixels and drifts by splashDx each frame. Its frame is
                // splashFrame >> 1, and it is hidden after 8 frames.
                if (splashFrame >= 0) {
                    if (++splashFrame < 8 && splash >= 0) {
                        list[splash + 4] |= 1;
                        list[splash + 1] -= splashDx;
                        list[splash + 2] -= 5;
                        list[splash + 7] = splashFrame >> 1;
                    } else {
                        if (splash >= 0) {
                            list[splash + 4] &= ~1;
                        }
                        splashFrame = -1;
                    }
                }
                // drawRoad is passed the race counters by value, so walking ahead to draw the road
                // leaves the simulation state unchanged.
                drawRoad(0, slopes, slope, slopeStep, segments, segment, segmentStep, subStep, distance);
                // The ground rectangle starts at the backdrop's bottom edge or at the farthest
                // road row, whichever is higher, and fills the screen down to the bottom.
                int groundTop = (list[backdrop + 2] >> 8) + list[backdrop + 11];
                if (horizonY < groundTop) {
                    groundTop = horizonY;
                }
                list[ground + 2] = groundTop;
                list[ground + 9] = screenHeight - groundTop;
                super.limitFrameRate(100L);
                // 80 frames after a split, every entry from the split clock up to the first part
                // icon is hidden again.
                if (--splitTimer < 0) {
                    splitTimer = 0;
                    for (int entry = splitClock; entry < brakeIcon; entry += 14) {
                        list[entry + 4] = 0;
                    }
                }
                int shown = shownTime;
                if (shown < 0) {
                    shown = 0 - shown;
                    list[digits + 4] = 1;
                } else {
                    list[digits + 4] = 0;
                }
                // Digits at 20 ticks per second: 1534 ticks is 1 minute, 334 left, 1 ten, 134
                // left, 6 seconds, 14 left, times 5 gives 70 hundredths, shown as 1:16.70.
                int mins = shown / 1200;
                list[digits + 14 + 7] = mins;
                int restMins = shown - mins * 1200;
                int tensDigit = restMins / 200;
                list[digits + 28 + 7] = tensDigit;
                int restTens = restMins - tensDigit * 200;
                int secsDigit = restTens / 20;
                list[digits + 42 + 7] = secsDigit;
                int hundredths = (restTens - secsDigit * 20) * 5;
                list[digits + 56 + 7] = hundredths / 10;
                scratch = hundredths - hundredths / 10 * 10;
                list[digits + 70 + 7] = scratch;
                if (signFrame >= 0) {
                    list[sign + 7] = signFrame;
                    list[sign + 4] = 1;
                } else {
                    list[sign + 4] = 0;
                }
            }
        }
        // After the loop: stops the timer and sounds, then shows a plain screen with a label while
        // results are worked out.
        super.onPauseLoop();
        super.stopMidi();
        super.releaseAudio();
        inputMode = 1;
        CommandList.reset(list, 0, false);
        CommandList.reset(tempBuffer, 15, false);
        super.truncateImages(38);
        int background = CommandList.allocRecord(list, 655618);
        list[background + 7] = 16777215;
        list[background + 8] = screenWidth;
        list[background + 9] = screenHeight;
        list[background + 4] = 1;
        list[CommandList.addRecord(list, 4, screenHeight - lineHeight >> 1, 0, 149, 0, 0, 0) + 4] = 1;
        super.limitFrameRate(0L);
        super.stopMidi();
        switch (gameVars[5]) {
            case 0:
                {
                    // Mode 0 carries the wear over and adds this race's time, plus 20 ticks per
                    // unit that gameVars[17] exceeds 60, to the race total and to the running
                    // totals in gameVars[18..23]. For example, gameVars[17] = 75 adds 300 ticks.
                    gameVars[12] = wear[0];
                    gameVars[13] = wear[1];
                    gameVars[16] = wear[4];
                    gameVars[14] = wear[2];
                    gameVars[15] = wear[3];
                    gameVars[24] = gameVars[6];
                    int overtime = (gameVars[17] - 60) * 20;
                    if (overtime > 0) {
                        gameVars[24] += overtime;
                    }
                    gameVars[17] = 0;
                    gameVars[43] += gameVars[24];
                    for (int n = 0; n < 6; n++) {
                        gameVars[18 + n] += gameVars[24 + n];
                    }
                    int ownTotal = gameVars[18];
                    // Place counts from 0, and ties go to the player. With an own total of 5000
                    // against rivals at 4800, 5100, 5000, 5300 and 4900, three rivals are at or
                    // above 5000, so place is 5 - 3 = 2.
                    int place = 5;
                    for (int rival = 1; rival < 6; rival++) {
                        if (gameVars[18 + rival] >= ownTotal) {
                            place--;
                        }
                    }
                    gameVars[10] = place;
                    // Three races make a step of gameVars[8]. After two such steps wear is
                    // cleared, points are handed out and gameVars[7] moves to the next level.
                    // Every other race returns to the same menu screen.
                    if (++gameVars[9] >= 3) {
                        if (++gameVars[8] >= 2) {
                            for (int part = 0; part < 5; part++) {
                                gameVars[12 + part] = 0;
                            }
                            // sort the six riders by total time
                            int sortPos = 0;
                            int[] order = {0, 1, 2, 3, 4, 5};
                            // Bubble sort of the six riders by total time. It restarts from the
                            // front after every swap and stops after five comparisons in a row
                            // without a swap.
                            do {
                                if (gameVars[18 + order[sortPos]] > gameVars[18 + order[sortPos + 1]]) {
                                    int swap = order[sortPos];
                                    order[sortPos] = order[sortPos + 1];
                                    order[sortPos + 1] = swap;
                                    sortPos = 0;
                                } else {
                                    sortPos++;
                                }
                            } while (sortPos < 5);
                            // Riders whose last race time is 999999 or more get no points.
                            for (int n = 0; n < 6; n++) {
                                if (gameVars[24 + order[n]] < 999999) {
                                    gameVars[30 + order[n]] += championshipPoints[n];
                                }
                            }
                            // A place in the top three sets this level's bit in gameVars[58].
                            if (gameVars[10] < 3) {
                                gameVars[58] = gameVars[58] | 1 << gameVars[7];
                            }
                            if (++gameVars[7] >= 4) {
                                // After the fourth level, the final rank is the number of rivals
                                // with strictly more points. The series total is submitted in slot
                                // 12. A top-three rank sets bit 0x10 of gameVars[58] the first
                                // time and changes menuProgram after that.
                                int ownPoints = gameVars[30];
                                int rank = 0;
                                for (int rival = 1; rival < 6; rival++) {
                                    if (gameVars[30 + rival] > ownPoints) {
                                        rank++;
                                    }
                                }
                                gameVars[11] = rank;
                                gameVars[65] = midlet.instance.addHighScore(12, gameVars[43]);
                                if (rank < 3) {
                                    if ((gameVars[58] & 0x10) == 16) {
                                        menuProgram[489] = 655360;
                                    } else {
                                        gameVars[58] = gameVars[58] | 0x10;
                                    }
                                    nextScreen = 483;
                                    break;
                                }
                                nextScreen = 496;
                                break;
                            }
                            if (gameVars[10] < 3) {
                                nextScreen = 289;
                                break;
                            }
                            nextScreen = 276;
                            break;
                        }
                        nextScreen = 302;
                        gameVars[9] = 0;
                        break;
                    }
                    nextScreen = 302;
                    break;
                }
            case 1:
            case 2:
                nextScreen = 573;
                timeTrialDone = true;
                break;
            case 3:
                nextScreen = 616;
                break;
            default:
                break;
        }
        // Drops the per-race arrays, so the next race() loads its track tables again.
        ghost = null;
        ghostRecording = null;
        activeBuffer = null;
        CommandList.reset(list, 0, false);
        slopes = null;
        segments = null;
        raceTable = null;
        trackTable = null;
        gainTable = null;
        scaleTable = null;
        stepTable = null;
        offsetTable = null;
        return nextScreen;
    }

    /** Builds the road rows (and roadside objects) from the near end to the horizon. */
    public final void drawRoad(int layer, byte[] slopes, int slope, int slopeStep, byte[] segments, int segment, int segmentStep, int subStep, int distance) {
        // screenX keeps the centre of the last road row written, in whole pixels, for placing the
        // ghost and roadside sprites.
        int screenX = 0;
        if (midlet.debug) {
            renderTimer = System.currentTimeMillis();
        }
        int end = this.listEnd;
        int object = this.objectIndex;
        int[] list = midlet.displayList;
        int[] sin = midlet.sinTable;
        // Works in sub-steps, 64 per track step. nextRow is scaled by 256 and marks the sub-step
        // at which the next road row is emitted.
        int row = (distance << 6) + subStep;
        int nextRow = row << 8;
        int rise = 0;
        int curveX = 0;
        int scale = 256;
        int zoom = 65536;
        int depth = 0;
        // The rows build upward from the bottom of the screen, or from 127 plus the bounce in
        // dashboard view.
        if (viewMode == 0) {
            horizonY = screenHeight - 1;
        } else {
            horizonY = 127 + bounce;
        }
        int seg = segment;
        int slp = slope;
        int segStep = segmentStep;
        int slpStep = slopeStep;
        int riseFraction = 0;
        // Local cursors walk the segments and slopes ahead of the bike without touching the
        // caller's state.
        byte climbRate = slopes[slp + 1];
        byte segLength = segments[seg + 1];
        byte slopeLength = slopes[slp + 0];
        int bend = midlet.toUnsigned(segments[seg + 3]) | segments[seg + 3 + 1] << 8;
        int turn = 0;
        do {
            int angle = turn >> 8;
            // Stops once the summed turn passes ±256 table steps, the range of the sine table.
            if (angle >= 256 || angle <= -256) {
                break;
            }
            if (angle >= 0) {
                // curveX sums the sine of a turn that grows by bend every sub-step, so a steady
                // bend curves the road away more and more with distance.
                curveX += sin[angle];
            } else {
                curveX -= sin[-angle];
            }
            if (row >= nextRow >> 8) {
                int height;
                // The rise since the last row, kept with 10 fraction bits, sets the row's height
                // in pixels, and the remainder carries over. The first row has height 0. A
                // negative height becomes 0, anything else gets one pixel more, so rising road
                // gives taller rows.
                if (depth > 0) {
                    int sum = riseFraction + rise;
                    height = sum >> 10;
                    riseFraction = sum - (height << 10);
                } else {
                    height = 0;
                }
                if (height < 0) {
                    height = 0;
                } else {
                    height++;
                }
                horizonY -= height;
                // The loop ends at the latest at depth 38, because gainTable[38] is 12 and the
                // loop stops once scale drops to 16.
                if (++depth >= 40) {
                    break;
                }
                // Row centre scaled by 256: half the screen width plus carX scaled by the row's
                // gain plus the curve offset scaled by its zoom. On a 176-pixel screen with no
                // offset, this is 22528, that is, pixel 88.
                int x = (screenWidth << 7) + (carX * scale >> 8) + (curveX * zoom >> 8);
                // entries are written backwards from the end of the reserved area
                list[end--] = roadStyle;
                // Each surface has 16 colours, stepped every two sub-steps by the absolute
                // position, so the stripes move as the bike advances.
                list[end--] = roadColors[(segments[seg + 0] << 4) + (row >> 1 & 0xf)];
                list[end--] = height;
                list[end--] = 0;
                list[end--] = 0;
                list[end--] = 1;
                list[end--] = depth;
                list[end--] = horizonY;
                list[end--] = x;
                list[end--] = 655648;
                screenX = x >> 8;
                // The next row comes stepTable[depth] / 256 sub-steps later: one sub-step apart
                // near the bike, more in the distance.
                nextRow += stepTable[depth];
                scale = gainTable[depth];
                zoom = scaleTable[depth];
            }
            // ghostRow is in the same sub-step units as row, so the ghost is drawn on the row
            // being walked when they match, with a frame from that depth.
            if (ghost != null && this.ghostRow == row) {
                list[ghostSprite + 7] = offsetTable[depth];
                list[ghostSprite + 4] = 1;
                list[ghostSprite + 2] = horizonY - list[ghostSprite + 11];
                list[ghostSprite + 1] = screenX - (list[ghostSprite + 10] >> 1) - (this.ghostX * scale >> 12);
            }
            turn += bend;
            rise += climbRate;
            row++;
            // At each whole track step, the objects at that step and the segment's left and right
            // roadside sprites are written as 14-int sprite entries, placed on the current row at
            // ±90 or the object's offset scaled by the row's gain.
            if ((row & 0x3f) == 0) {
                while (trackObjects[object] == row >> 6) {
                    object++;
                    int kind = trackObjects[object++] << 2;
                    list[end--] = sideSprites[kind + 2];
                    list[end--] = 8;
                    list[end--] = sideSprites[kind + 1];
                    list[end--] = sideSprites[kind + 0];
                    list[end--] = 0;
                    list[end--] = 0;
                    list[end--] = offsetTable[depth];
                    list[end--] = 0;
                    list[end--] = 0;
                    list[end--] = 1;
                    list[end--] = 0;
                    list[end--] = horizonY - sideSprites[kind + 1];
                    list[end--] = screenX - (sideSprites[kind + 0] >> 1) - (trackObjects[object++] * scale >> 8);
                    list[end--] = 917761;
                    object++;
                    if (object >= trackObjects.length) {
                        object = 0;
                        break;
                    }
                }
                byte left = segments[seg + 5];
                if (left > 0) {
                    int kind = left - 1 << 2;
                    // Kinds whose sprite stored a field 13 of 0 or less are skipped.
                    if (sideSprites[kind + 2] > 0) {
                        list[end--] = sideSprites[kind + 2];
                        list[end--] = 8;
                        list[end--] = sideSprites[kind + 1];
                        list[end--] = sideSprites[kind + 0];
                        list[end--] = 0;
                        list[end--] = 0;
                        list[end--] = offsetTable[depth];
                        list[end--] = 0;
                        list[end--] = 0;
                        list[end--] = 1;
                        list[end--] = 0;
                        list[end--] = horizonY - sideSprites[kind + 1];
                        list[end--] = screenX - (sideSprites[kind + 0] >> 1) - (90 * scale >> 8);
                        list[end--] = 917761;
                    }
                }
                byte right = segments[seg + 6];
                if (right > 0) {
                    int kind = right - 1 << 2;
                    if (sideSprites[kind + 2] > 0) {
                        list[end--] = sideSprites[kind + 2];
                        list[end--] = 8;
                        list[end--] = sideSprites[kind + 1];
                        list[end--] = sideSprites[kind + 0];
                        list[end--] = 0;
                        list[end--] = 0;
                        list[end--] = offsetTable[depth];
                        list[end--] = 0;
                        list[end--] = 0;
                        list[end--] = 1;
                        list[end--] = 0;
                        list[end--] = horizonY - sideSprites[kind + 1];
                        list[end--] = screenX - (sideSprites[kind + 0] >> 1) + (90 * scale >> 8);
                        list[end--] = 917761;
                    }
                }
                // The slope and segment cursors move to their next entries at step boundaries,
                // exactly as the race loop does, so the rows drawn ahead match the track the bike
                // will meet.
                if (++slpStep >= slopeLength) {
                    slp = slopes[slp + 2] * 3;
                    slpStep = 0;
                    slopeLength = slopes[slp + 0];
                    climbRate = slopes[slp + 1];
                }
                if (++segStep >= segLength) {
                    seg = segments[seg + 8] * 9;
                    segStep = 0;
                    segLength = segments[seg + 1];
                    bend = midlet.toUnsigned(segments[seg + 3]) | segments[seg + 3 + 1] << 8;
                }
            }
        } while (scale > 16);
        // The road entry's header is rewritten so its field 7 holds the distance from the entry to
        // the lowest int written this frame.
        if (end > roadEntry) {
            list[roadEntry] = 327936;
            list[roadEntry + 5] = 0;
            list[roadEntry + 7] = end - roadEntry + 1;
        }
        if (midlet.debug) {
            renderTimer = System.currentTimeMillis() - renderTimer;
        }
    }

    /**
     * Clears the key bit that keyPressed set for the same key code or game action, and collects
     * key-code sequences that start with '*'.
     */
    public final void keyReleased(int keyCode) {
        // '*' followed by three digits enters a cheat code
        if (keyCode == KEY_STAR) {
            cheatPos = 0;
        } else if (cheatPos >= 0) {
            cheatKeys[cheatPos] = keyCode;
            cheatPos++;
            if (cheatPos >= 3) {
                cheatPos = 0;
            }
            if (cheatPos == 0) {
                // Key codes here are the MIDP digit constants: '9' '4' '6' sets the abort bit, '3'
                // '9' '7' sets bit 0x10 of gameVars[58], and '2' '5' '5' sets bits 2, 4 and 8.
                if (cheatKeys[0] == KEY_NUM9 && cheatKeys[1] == KEY_NUM4 && cheatKeys[2] == KEY_NUM6) {
                    keys |= 0x80;
                } else if (cheatKeys[0] == KEY_NUM3 && cheatKeys[1] == KEY_NUM9 && cheatKeys[2] == KEY_NUM7) {
                    gameVars[58] = gameVars[58] | 0x10;
                } else if (cheatKeys[0] == KEY_NUM2 && cheatKeys[1] == KEY_NUM5 && cheatKeys[2] == KEY_NUM5) {
                    gameVars[58] = gameVars[58] | 2 | 4 | 8;
                }
            }
        }
        // Digit codes map to the MIDP game actions: 2 and UP clear up, 4 and LEFT clear left, 6
        // and RIGHT clear right, 8 and DOWN clear down, 5, FIRE and GAME_A clear the boost bit.
        switch (keyCode) {
            case -1:
                keys &= ~0x40;
                return;
            case KEY_STAR:
                debugShown = false;
                return;
            case KEY_NUM2:
                keys &= ~4;
                return;
            case KEY_NUM4:
                keys &= ~1;
                return;
            case KEY_NUM5:
                keys &= ~0x40;
                return;
            case KEY_NUM6:
                keys &= ~2;
                return;
            case KEY_NUM8:
                keys &= ~8;
                return;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        keys &= ~4;
                        return;
                    case LEFT:
                        keys &= ~1;
                        return;
                    case RIGHT:
                        keys &= ~2;
                        return;
                    case DOWN:
                        keys &= ~8;
                        return;
                    case FIRE:
                    case GAME_A:
                        keys &= ~0x40;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Sets keyHit for the splash waits and raises the key bits read by the race loop. Opposite
     * directions clear each other, so up and down or left and right are never set together.
     */
    public final void keyPressed(int keyCode) {
        keyHit = true;
        switch (keyCode) {
            case -1:
                // Depending on inputMode, key code -1 works as boost or as pause.
                if (inputMode == 1) {
                    keys |= 0x40;
                } else {
                    keys |= 0x20;
                }
                return;
            case KEY_STAR:
                if (midlet.debug) {
                    debugShown = !debugShown;
                }
                return;
            case KEY_NUM1:
                if (midlet.testMode) {
                    // In test mode this jumps the series to its last race of the last level with
                    // no points.
                    gameVars[8] = 1;
                    gameVars[7] = 3;
                    gameVars[9] = 2;
                    gameVars[30] = 0;
                }
                return;
            case KEY_NUM2:
                keys = keys & ~8 | 4;
                return;
            case KEY_NUM4:
                keys = keys & ~2 | 1;
                return;
            case KEY_NUM5:
                keys |= 0x40;
                return;
            case KEY_NUM6:
                keys = keys & ~1 | 2;
                return;
            case KEY_NUM8:
                keys = keys & ~4 | 8;
                return;
            default:
                if (super.isKeyAllowed(keyCode)) {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            keys = keys & ~8 | 4;
                            return;
                        case LEFT:
                            keys = keys & ~2 | 1;
                            return;
                        case RIGHT:
                            keys = keys & ~1 | 2;
                            return;
                        case DOWN:
                            keys = keys & ~4 | 8;
                            return;
                        case FIRE:
                        case GAME_A:
                            keys |= 0x40;
                            break;
                        default:
                            break;
                    }
                }
                return;
        }
    }

    public final void paint(Graphics graphics) {
        render(graphics);
    }

    /**
     * Paints the canvas background, then the current display list in the small font. In debug mode
     * it can also draw free and total memory at the top centre.
     */
    public final void render(Graphics graphics) {
        super.paintLayer(graphics);
        graphics.setFont(font);
        CommandList.paintCommands(graphics, activeBuffer);
        if (midlet.debug) {
            if (debugShown) {
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(" / ")
                        .append(Runtime.getRuntime().totalMemory()).toString(), screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Plays a sound only while sound is switched on (gameVars[44] is 0).
     */
    public final void playEffect(int sound, int repeat, int priority) {
        if (gameVars[44] == 0) {
            super.playMidi(sound, repeat, priority);
        }
    }

    /**
     * Called from the race loop and when a race starts paused. It keeps the first saved phase if a
     * pause is already pending, so pausing twice still returns to the racing phase.
     */
    public static void pause() {
        keys = 0;
        if (inputMode == 0) {
            if (resumePhase == -1) {
                resumePhase = phase;
            }
            phase = 250;
            paused = true;
        }
    }
}
