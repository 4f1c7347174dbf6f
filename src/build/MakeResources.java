/*
 * Builds the whole packed resource image in memory, then writes it as 0.res and adds the note-free
 * MIDI files. main runs the steps in an order the code depends on: texts() reserves the fixed text
 * places, program() lays out the menu screens and puts their texts into the shared char pool
 * through t(), tables() adds the last texts and packs the pool, the menu program and the lookup
 * tables, images() places the fixed-offset art, and tracks() allocates track records and backdrop
 * art in the free areas before packing the track and record tables. Every write into res goes
 * through place(), which marks bytes in used, so an overlapping or misaligned block stops the
 * build with an exception. Bytes that no block covers stay zero in the written file.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Writes the game's data into the class output folder: /0.res, the packed resource file that
 * GameState reads (texts, menu program, tables, tracks and placeholder images), and the MIDI files
 * that MidiGameCanvas.midiPaths names. The Maven build runs it before the classes are packed:
 *   java src/build/MakeResources.java target/classes
 * Every block sits at the byte offset that its packed id in the game's code names: an id is
 * (length << 16) | (byteOffset / 4). The art is blank: one flat colour per sprite, the MIDI files
 * hold no notes.
 */
public class MakeResources {
    /**
     * Size of the finished 0.res; a limit past it makes place() fail on the used array index.
     */
    static final int FILE_SIZE = 77448;
    /**
     * Slots in the text pool. It is packed as a 16-bit count and then one 16-bit value per slot,
     * so 2 + 2 * 5274 = 10550 bytes, which fits under the 10552 limit that tables() passes.
     */
    static final int TEXT_CHARS = 5274;
    /**
     * The image of 0.res, written out in one piece by main.
     */
    static final byte[] res = new byte[FILE_SIZE];
    /**
     * One flag per byte of res, set by place(), so that every byte can belong to only one block.
     */
    static final boolean[] used = new boolean[FILE_SIZE];

    // Menu program ops, as MenuLayout reads them.
    static final int RETURN = 1, TITLE = 2, LINE = 3, ITEM = 4, NAME = 5, GOTO = 6, SET = 7, CYCLE = 8,
            CLEAR = 9, TEXT = 10, REPAIR = 11, IF_BIT = 12, IF_EQUAL = 13, IF_LESS = 14, RECORDS = 15,
            MUSIC = 16;

    public static void main(String[] args) throws IOException {
        // The output folder is the first argument, or target/classes when none is given.
        File out = new File(args.length > 0 ? args[0] : "target/classes");
        // The result is ignored; if the folder cannot be made, the FileOutputStream below throws
        // instead.
        out.mkdirs();
        // texts() must come first so its fixed places are taken before any t() call searches the
        // pool, and program() must run before tables(), which packs the finished program and pool.
        texts();
        program();
        tables();
        images();
        tracks();
        try (FileOutputStream file = new FileOutputStream(new File(out, "0.res"))) {
            file.write(res);
        }
        // The MIDI files are separate from res and only need the output folder.
        midi(out);
    }

    // ---------------------------------------------------------------- placing blocks

    static void place(int offset, byte[] data, int limit) {
        // Offsets must be multiples of 4 because an id keeps only offset >> 2; a block at 10 would
        // be read back from 8.
        if (offset % 4 != 0 || offset + data.length > limit) {
            throw new IllegalStateException("block at " + offset + " of " + data.length + " bytes passes " + limit);
        }
        for (int i = 0; i < data.length; i++) {
            // A second block that touches any byte already placed is refused instead of
            // overwriting it.
            if (used[offset + i]) {
                throw new IllegalStateException("blocks overlap at " + (offset + i));
            }
            used[offset + i] = true;
            res[offset + i] = data[i];
        }
    }

    static int id(int offset, int length) {
        // Length goes in the high 16 bits and the word index in the low 16. For example, offset
        // 10552 with length 18 gives 18 << 16 | 2638 = 1182286.
        return length << 16 | offset >> 2;
    }

    /** Int array block: byte 0 unused, byte 1 the bits per value, then big-endian values. */
    static void ints(int offset, int length, int[] values) {
        // The block length must equal the 2 header bytes plus 4 per value; the four icon texts
        // need 4 * 4 + 2 = 18.
        if (values.length * 4 + 2 != length) {
            throw new IllegalStateException("int block at " + offset + " holds " + values.length + " values");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(32);
        for (int v : values) {
            word(b, v);
        }
        // The limit is offset + length, so the block must fill its slot exactly.
        place(offset, b.toByteArray(), offset + length);
    }

    static void word(ByteArrayOutputStream b, int v) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so each shift emits one byte,
        // high first: 0x12345678 becomes 12 34 56 78.
        b.write(v >> 24);
        b.write(v >> 16);
        b.write(v >> 8);
        b.write(v);
    }

    static void shortBE(ByteArrayOutputStream b, int v) {
        // Same as word() for 16 bits; anything above 0xffff is dropped.
        b.write(v >> 8);
        b.write(v);
    }

    /** Free room, from the first unused aligned byte of one of the free areas. */
    static int[][] free = {{17528, 29088}, {29228, 57252}, {71000, 76148}};

    /**
     * First fit over the free areas in their listed order. A small block can still land in an
     * earlier area after a larger one has moved on to a later area.
     */
    static int alloc(byte[] data) {
        for (int[] area : free) {
            // Rounds the area start up to a multiple of 4 (+ binds tighter than &): 17530 becomes
            // 17532.
            int at = area[0] + 3 & ~3;
            if (at + data.length <= area[1]) {
                // The area end is the limit, so a block can never spill into fixed blocks beyond
                // it.
                place(at, data, area[1]);
                // Moves the area start past the block. Space before it is never reused, including
                // the up to 3 bytes skipped by alignment.
                area[0] = at + data.length;
                return id(at, data.length);
            }
        }
        throw new IllegalStateException("no room for " + data.length + " bytes");
    }

    // ---------------------------------------------------------------- texts

    static final char[] chars = new char[TEXT_CHARS];
    /**
     * Marks pool slots already holding a text, whether placed at a fixed place or by t().
     */
    static final boolean[] charUsed = new boolean[TEXT_CHARS];
    /**
     * Maps each string to the first offset it was placed at, so repeated uses share one copy.
     */
    static final Map<String, Integer> textAt = new HashMap<>();
    /**
     * Where t() starts searching. It only moves forward, so gaps behind it are not filled later.
     */
    static int textCursor = 1;

    /**
     * Places a text at a given slot. A text of n chars takes n + 1 slots, its length and then its
     * chars, which is why the check runs to at + length inclusive.
     */
    static void textAt(int at, String s) {
        for (int i = at; i <= at + s.length(); i++) {
            if (charUsed[i]) {
                throw new IllegalStateException("text overlaps at " + i + ": " + s);
            }
            charUsed[i] = true;
        }
        // The length is stored as the first char, so a text can be read without a terminator.
        chars[at] = (char) s.length();
        s.getChars(0, s.length(), chars, at + 1);
        // putIfAbsent keeps the first offset, so if a string is placed twice, later lookups still
        // return the first copy.
        textAt.putIfAbsent(s, at);
    }

    /** The char offset of a text, placed in the first free room on first use. */
    static int t(String s) {
        // Reuse: "Back" appears on several screens but is stored once.
        Integer at = textAt.get(s);
        if (at != null) {
            return at;
        }
        int start = textCursor;
        while (true) {
            // The last slot, start + length, must lie inside the pool.
            boolean fits = start + s.length() < TEXT_CHARS;
            for (int i = start; fits && i <= start + s.length(); i++) {
                fits = !charUsed[i];
            }
            if (fits) {
                break;
            }
            start++;
        }
        textAt(start, s);
        // The next search starts right after this text. The first call, t("Main menu"), finds
        // slots 0 to 46 taken by the 46-char series text, lands at 47 and leaves the cursor at 57.
        textCursor = start + s.length() + 1;
        return start;
    }

    static final String[] COUNTRIES = {"Peru", "Chile", "New Zealand", "Finland"};
    static final String[] RIVALS = {"MARCO", "SVEN", "KENJI", "LUCA", "PIERRE"};
    static final String[] ICONS = {"Star", "Flame", "Skull", "Wing"};
    /**
     * Each of these 39 chars becomes its own one-char text in the table built by tables().
     */
    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -.";

    static void texts() {
        // Fixed places that the code names: the text that menuProgram[489] shows after a second
        // series win, the label after a race, the country names of GameState.countryTexts and the
        // page after the logos.
        textAt(0, "Champion again! The series is yours once more.");
        textAt(149, "Please wait");
        // Back to back: Peru takes 1235 to 1239, Chile 1240 to 1245, New Zealand 1246 to 1257 and
        // Finland 1258 to 1265. The country items in the menu therefore reuse these offsets
        // through t().
        int[] countryAt = {1235, 1240, 1246, 1258};
        for (int i = 0; i < 4; i++) {
            textAt(countryAt[i], COUNTRIES[i]);
        }
        textAt(5070, "Race the clock on the tracks of four countries. Left and right steer, "
                + "up holds the throttle, down brakes and select eases off. The left soft key "
                + "pauses. Beat the rivals to open new countries.");
    }

    // ---------------------------------------------------------------- menu program

    static int[] program = new int[816];
    /**
     * Screen name to first index in program, filled by program() before the second build.
     */
    static Map<String, Integer> screenAt = new HashMap<>();

    static int op(int op, int arg) {
        // Op in the high 16 bits and argument in the low 16; -1 is masked to 0xffff, so op(RETURN,
        // -1) is 0x1ffff.
        return op << 16 | arg & 0xffff;
    }

    static int set(int var, int value) {
        // The variable goes in the high byte of the argument and the value in the low byte: set(5,
        // 3) is op(7, 0x0503).
        return op(SET, var << 8 | value & 0xff);
    }

    static int s(String name) {
        // An unknown screen gives 0. In the first build screenAt is empty, so every GOTO points at
        // 0; only the lengths matter then.
        return screenAt.getOrDefault(name, 0);
    }

    /** The screens, built twice: first to learn their sizes, then with every GOTO resolved. */
    static Map<String, int[]> screens() {
        // Insertion order matters: program() gives the screens whose names are not numbers their
        // places in this order.
        Map<String, int[]> m = new LinkedHashMap<>();
        // A name made of digits is the fixed index of that screen in program; "366" starts at 366.
        m.put("366", new int[]{op(MUSIC, 5), op(TITLE, t("Main menu")),
                op(ITEM, t("Championship")), set(5, 0), op(GOTO, s("champ")),
                op(ITEM, t("Single race")), set(5, 1), op(GOTO, s("country")),
                op(ITEM, t("Time trial")), set(5, 2), op(GOTO, s("country")),
                op(ITEM, t("Ghost race")), set(5, 3), op(GOTO, s("country")),
                op(ITEM, t("Records")), op(GOTO, s("records")),
                op(ITEM, t("Options")), op(GOTO, s("options")),
                op(ITEM, t("Exit")), op(RETURN, -1)});
        m.put("champ", new int[]{op(TITLE, t("Championship")), op(LINE, t("Enter your name")),
                op(NAME, 36), op(CLEAR, 7 << 8 | 35), op(CLEAR, 43 << 8 | 43), op(RETURN, 0)});
        List<Integer> c = new ArrayList<>();
        c.add(op(TITLE, t("Choose a country")));
        for (int i = 0; i < 4; i++) {
            // Each country's item is preceded by an IF_BIT with its own bit: 1, 2, 4, 8.
            c.add(op(IF_BIT, 1 << i));
            c.add(op(ITEM, t(COUNTRIES[i])));
            // Stores the country index in variable 2, the variable that the next screen's title
            // "%2" names.
            c.add(set(2, i));
            c.add(op(GOTO, s("track")));
        }
        c.add(op(ITEM, t("Back")));
        c.add(op(GOTO, s("366")));
        m.put("country", array(c));
        m.put("track", new int[]{op(TITLE, t("%2")),
                op(ITEM, t("Track 1")), set(1, 0), op(GOTO, s("colour")),
                op(ITEM, t("Track 2")), set(1, 1), op(GOTO, s("colour")),
                op(ITEM, t("Track 3")), set(1, 2), op(GOTO, s("colour")),
                op(ITEM, t("Back")), op(GOTO, s("country"))});
        m.put("colour", new int[]{op(TITLE, t("Time of day")),
                op(ITEM, t("Morning")), set(0, 0), op(GOTO, s("player")),
                op(ITEM, t("Noon")), set(0, 1), op(GOTO, s("player")),
                op(ITEM, t("Evening")), set(0, 2), op(GOTO, s("player")),
                op(ITEM, t("Night")), set(0, 3), op(GOTO, s("player")),
                op(ITEM, t("Back")), op(GOTO, s("track"))});
        // The argument packs variable 5 and value 3 in the same way as set(); 3 is the value the
        // Ghost race item stores in variable 5, and it leads to the second name screen.
        m.put("player", new int[]{op(TITLE, t("Enter your name")), op(NAME, 46),
                op(IF_EQUAL, 5 << 8 | 3), op(GOTO, s("player2")), op(RETURN, 0)});
        m.put("player2", new int[]{op(TITLE, t("Second player")), op(NAME, 52), op(RETURN, 0)});
        // The CYCLE arguments pack variable 1 with 3, the number of tracks, and variable 2 with 4,
        // the number of countries.
        m.put("records", new int[]{op(RECORDS, 0xffff), op(TITLE, t("Records")), op(LINE, t("%2 track %1")),
                op(LINE, t("%257 %264 %260")), op(LINE, t("%258 %265 %261")), op(LINE, t("%259 %266 %262")),
                op(ITEM, t("Next track")), op(CYCLE, 1 << 8 | 3),
                op(ITEM, t("Next country")), op(CYCLE, 2 << 8 | 4),
                op(ITEM, t("Series")), op(GOTO, s("series")),
                op(ITEM, t("Back")), op(GOTO, s("366"))});
        m.put("series", new int[]{op(RECORDS, 12), op(TITLE, t("Series records")),
                op(LINE, t("%257 %264 %260")), op(LINE, t("%258 %265 %261")), op(LINE, t("%259 %266 %262")),
                op(ITEM, t("Back")), op(GOTO, s("records"))});
        // Each setting appears twice, each time guarded by IF_EQUAL on one of its values, 0 or 1,
        // with a SET that writes the other value.
        m.put("options", new int[]{op(MUSIC, 5), op(TITLE, t("Options")),
                op(IF_EQUAL, 44 << 8), op(ITEM, t("Sound: on")), set(44, 1),
                op(IF_EQUAL, 44 << 8 | 1), op(ITEM, t("Sound: off")), set(44, 0),
                op(IF_EQUAL, 45 << 8), op(ITEM, t("Vibration: on")), set(45, 1),
                op(IF_EQUAL, 45 << 8 | 1), op(ITEM, t("Vibration: off")), set(45, 0),
                op(IF_EQUAL, 59 << 8), op(ITEM, t("View: rider")), set(59, 1),
                op(IF_EQUAL, 59 << 8 | 1), op(ITEM, t("View: dashboard")), set(59, 0),
                op(IF_EQUAL, 60 << 8), op(ITEM, t("Throttle: automatic")), set(60, 1),
                op(IF_EQUAL, 60 << 8 | 1), op(ITEM, t("Throttle: hold up")), set(60, 0),
                op(IF_BIT, 0x10), op(IF_EQUAL, 42 << 8), op(ITEM, t("Rivals: normal")), set(42, 1),
                op(IF_BIT, 0x10), op(IF_EQUAL, 42 << 8 | 1), op(ITEM, t("Rivals: hard")), set(42, 0),
                op(ITEM, t("Icon")), op(GOTO, s("icon")),
                op(ITEM, t("Back")), op(GOTO, s("366"))});
        List<Integer> icon = new ArrayList<>();
        icon.add(op(TITLE, t("Choose an icon")));
        for (int i = 0; i < 4; i++) {
            icon.add(op(ITEM, t(ICONS[i])));
            icon.add(set(3, i));
            // The choice is written to both variable 3 and variable 67.
            icon.add(set(67, i));
            icon.add(op(GOTO, s("options")));
        }
        m.put("icon", array(icon));
        // Race screens, at the numbers that GameState passes.
        m.put("340", new int[]{op(TITLE, t("%2 track %1")), op(LINE, t("%302")), op(LINE, t("Record %256")),
                op(LINE, t("Beat %400 %63")), op(ITEM, t("Start")), op(RETURN, 0)});
        // A ghost race shows this before each of its two laps.
        m.put("607", new int[]{op(TITLE, t("Ghost race lap %61")), op(LINE, t("%302 rides")),
                op(LINE, t("Time to beat %62")), op(ITEM, t("Start")), op(RETURN, 0)});
        m.put("179", new int[]{op(TITLE, t("Finish")), op(LINE, t("%302 %6")),
                op(IF_EQUAL, 65 << 8), op(LINE, t("New track record!")),
                op(IF_EQUAL, 65 << 8 | 1), op(LINE, t("Second best time")),
                op(IF_EQUAL, 65 << 8 | 2), op(LINE, t("Third best time")),
                op(ITEM, t("Continue")), op(RETURN, 0)});
        m.put("162", new int[]{op(TITLE, t("Paused")), op(ITEM, t("Continue")), op(RETURN, 0),
                op(ITEM, t("Quit race")), op(RETURN, -1)});
        m.put("552", new int[]{op(TITLE, t("Paused")), op(LINE, t("%7 part %8 race %9")),
                op(ITEM, t("Continue")), op(RETURN, 0), op(ITEM, t("Quit race")), op(RETURN, -1)});
        m.put("573", new int[]{op(TITLE, t("Race over")), op(LINE, t("%302 %6")), op(LINE, t("Record %256")),
                op(ITEM, t("Race again")), op(RETURN, 0), op(ITEM, t("Main menu")), op(GOTO, s("366"))});
        // The two IF_LESS arguments hold the same pair of variables, 62 and 6, in opposite order,
        // one for each winner line.
        m.put("616", new int[]{op(TITLE, t("Ghost race")), op(LINE, t("%300 %62")), op(LINE, t("%301 %6")),
                op(IF_LESS, 62 << 8 | 6), op(LINE, t("%300 wins")),
                op(IF_LESS, 6 << 8 | 62), op(LINE, t("%301 wins")),
                op(ITEM, t("Main menu")), op(GOTO, s("366"))});
        List<Integer> standings = new ArrayList<>();
        standings.add(op(TITLE, t("Standings")));
        standings.add(op(LINE, t("Your place %10")));
        standings.add(op(LINE, t("%300 %24 %18 %30")));
        // One line per rival with variables shifted by its number: MARCO gets "MARCO %25 %19 %31".
        for (int i = 1; i < 6; i++) {
            standings.add(op(LINE, t(RIVALS[i - 1] + " %" + (24 + i) + " %" + (18 + i) + " %" + (30 + i))));
        }
        standings.add(op(ITEM, t("Service")));
        standings.add(op(GOTO, s("service")));
        standings.add(op(ITEM, t("Next race")));
        standings.add(op(RETURN, 0));
        standings.add(op(ITEM, t("Main menu")));
        standings.add(op(GOTO, s("366")));
        m.put("302", array(standings));
        m.put("service", new int[]{op(TITLE, t("Service")), op(LINE, t("Seconds left %17")),
                op(ITEM, t("Engine wear %12")), op(REPAIR, 12),
                op(ITEM, t("Gearbox wear %13")), op(REPAIR, 13),
                op(ITEM, t("Frame wear %14")), op(REPAIR, 14),
                op(ITEM, t("Brake wear %15")), op(REPAIR, 15),
                op(ITEM, t("Tyre wear %16")), op(REPAIR, 16),
                op(ITEM, t("Next race")), op(RETURN, 0)});
        m.put("289", new int[]{op(MUSIC, 8), op(TITLE, t("Top three!")), op(LINE, t("Your place %10")),
                op(LINE, t("Points %30")), op(ITEM, t("Continue")), op(CLEAR, 8 << 8 | 9), op(RETURN, 0)});
        m.put("276", new int[]{op(MUSIC, 2), op(TITLE, t("Level over")), op(LINE, t("Your place %10")),
                op(LINE, t("Points %30")), op(ITEM, t("Continue")), op(CLEAR, 8 << 8 | 9), op(RETURN, 0)});
        // Element 6 is the text that race() replaces after a second series win.
        m.put("483", new int[]{op(MUSIC, 8), op(TITLE, t("Series over")), op(LINE, t("Final rank %11")),
                op(LINE, t("Points %30")), op(IF_EQUAL, 65 << 8), op(LINE, t("New series record!")),
                op(TEXT, t("You are the champion!")), op(ITEM, t("Main menu")), op(GOTO, s("366"))});
        m.put("496", new int[]{op(MUSIC, 2), op(TITLE, t("Series over")), op(LINE, t("Final rank %11")),
                op(LINE, t("Points %30")), op(ITEM, t("Main menu")), op(GOTO, s("366"))});
        return m;
    }

    /**
     * Unboxes the list into the int[] that screens() stores for each screen.
     */
    static int[] array(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    static void program() {
        // First build, only for the lengths; its GOTO arguments are all 0.
        Map<String, int[]> sizes = screens();
        boolean[] taken = new boolean[program.length];
        // Fixed screens first, then the others in the first gap that holds them and their end mark.
        for (int pass = 0; pass < 2; pass++) {
            for (Map.Entry<String, int[]> e : sizes.entrySet()) {
                // A screen whose name starts with a digit is fixed. Pass 0 reserves all fixed
                // screens so the others can only take the gaps between them.
                boolean fixed = Character.isDigit(e.getKey().charAt(0));
                if (fixed != (pass == 0)) {
                    continue;
                }
                // One extra slot per screen for its end mark. Nothing is copied there, so it stays
                // 0 in program.
                int len = e.getValue().length + 1;
                int at = fixed ? Integer.parseInt(e.getKey()) : 0;
                // First fit, scanning from index 0.
                while (!fixed && !fits(taken, at, len)) {
                    at++;
                }
                // Also catches a fixed screen that overlaps another or runs past the 816 slots.
                if (!fits(taken, at, len)) {
                    throw new IllegalStateException("screen " + e.getKey() + " does not fit");
                }
                for (int i = at; i < at + len; i++) {
                    taken[i] = true;
                }
                screenAt.put(e.getKey(), at);
            }
        }
        // Second build, with screenAt filled so s() resolves every GOTO. The lengths match the
        // first build because only arguments change, and every t() call now finds its text already
        // placed, so the pool does not change.
        for (Map.Entry<String, int[]> e : screens().entrySet()) {
            int[] code = e.getValue();
            System.arraycopy(code, 0, program, screenAt.get(e.getKey()), code.length);
        }
    }

    static boolean fits(boolean[] taken, int at, int len) {
        // A screen must fit inside program as a whole, end mark included.
        if (at + len > taken.length) {
            return false;
        }
        for (int i = at; i < at + len; i++) {
            if (taken[i]) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- tables

    /** Track lengths in steps of the three layouts, and the ticks a lap takes at a fair pace. */
    static final int[] LAYOUT_STEPS = new int[3];

    static int lapTicks(int track) {
        // Track n of every country uses layout n, and a track number is country * 3 + n, so track
        // % 3 picks the layout. Each step is counted as 4 ticks: layout 0 has 79 steps, giving
        // 316. The steps are filled in by tracks(), and lapTicks gives 0 before that.
        return LAYOUT_STEPS[track % 3] * 4;
    }

    static void tables() {
        // Texts go in last, after the screens have placed theirs.
        int[] textOffsets = new int[56];
        // Entry 0 is "You", entries 1 to 5 are the rivals and 6 to 16 are "-"; the entries from 17
        // on hold the letters.
        textOffsets[0] = t("You");
        for (int i = 1; i < 17; i++) {
            // "-" is also in LETTERS, so entry 54 shares the same offset as entries 6 to 16.
            textOffsets[i] = t(i <= 5 ? RIVALS[i - 1] : "-");
        }
        for (int i = 0; i < LETTERS.length(); i++) {
            textOffsets[17 + i] = t(LETTERS.substring(i, i + 1));
        }
        int[] iconTexts = new int[4];
        for (int i = 0; i < 4; i++) {
            iconTexts[i] = t(ICONS[i]);
        }
        ints(10552, 18, iconTexts);
        ints(11824, 226, textOffsets);
        // 816 program slots * 4 + 2 = 3266 bytes.
        ints(12248, 3266, program);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The pool is packed here, after the last t() call. A text added later would be in chars
        // but not in the file.
        shortBE(b, TEXT_CHARS);
        for (char ch : chars) {
            shortBE(b, ch);
        }
        // Starts at 0 and ends before the icon text table at 10552.
        place(0, b.toByteArray(), 10552);

        // raceTable: per level, step and race the track number and the colour variant. Level n
        // races the three tracks of country n.
        int[] raceTable = new int[48];
        for (int level = 0; level < 4; level++) {
            for (int step = 0; step < 2; step++) {
                for (int race = 0; race < 3; race++) {
                    // Six values per step and twelve per level. For example, level 1, step 1, race
                    // 2 is index 12 + 6 + 4 = 22, holding track 5 and variant (2 + 2) % 4 = 0.
                    int i = level * 12 + step * 6 + race * 2;
                    raceTable[i] = level * 3 + race;
                    raceTable[i + 1] = (step * 2 + race) % 4;
                }
            }
        }
        ints(12052, 194, raceTable);

        // Road stripes: surface 0 asphalt (frames 0 and 1), surface 1 gravel (frames 2 and 3).
        int[] roadColors = new int[34];
        for (int i = 0; i < 32; i++) {
            // i >> 4 gives the surface, 0 for 0 to 15 and 1 for 16 to 31, and i >> 3 & 1 switches
            // frames every 8 stripes. Stripe 20 gives 2 and stripe 27 gives 3. Entries 32 and 33
            // stay 0.
            roadColors[i] = (i >> 4) * 2 + (i >> 3 & 1);
        }
        // This fills the 140-byte gap between the first two free areas: 29088 + 138 ≤ 29228.
        ints(29088, 138, roadColors);

        // Dust under the rear wheel and the two exhaust pipes, per lean frame. race() moves each
        // dust x 70 pixels left per frame number, so the stored x carries that back.
        int[] dust = new int[34];
        // 35 entries, of which only the first 34 are filled; the last stays 0 and the block is 35
        // * 4 + 2 = 142 bytes.
        int[] exhaustX = new int[35];
        int[] exhaustY = new int[35];
        for (int frame = 0; frame < 17; frame++) {
            // Integer division truncates toward zero: frame 0 gives -4, frame 1 gives -3, frame 8
            // gives 0 and frame 16 gives 4.
            int lean = (frame - 8) / 2;
            // For frame 3, lean is -2, so x = 210 + 4 + 2 = 216.
            dust[frame * 2] = 70 * frame + 4 - lean;
            dust[frame * 2 + 1] = 26;
            exhaustX[frame * 2] = 20 - lean;
            exhaustY[frame * 2] = 34;
            exhaustX[frame * 2 + 1] = 4 - lean;
            exhaustY[frame * 2 + 1] = 34;
        }
        ints(64588, 138, dust);
        ints(64868, 142, exhaustX);
        ints(65012, 142, exhaustY);
    }

    // ---------------------------------------------------------------- images

    /**
     * An image block as CommandList.loadImageFrames reads it: flags, tile size, 8 bits per pixel,
     * the palette, the frame count and the depth copies (blendStep), then each frame's offset, crop,
     * source frame and run-length data.
     */
    static byte[] image(int flags, int w, int h, int[] palette, int frames, int blendStep, int[][] pixels) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        shortBE(b, flags);
        shortBE(b, w);
        shortBE(b, h);
        b.write(8);
        // The palette size is stored minus one, so a two-entry palette writes 1.
        b.write(palette.length - 1);
        b.write(frames);
        b.write(blendStep);
        b.write(0);
        for (int rgb : palette) {
            b.write(rgb >> 16);
            b.write(rgb >> 8);
            b.write(rgb);
        }
        for (int f = 0; f < frames; f++) {
            byte[] data = rle(pixels[f]);
            b.write(0);
            b.write(0);
            b.write(0);
            b.write(0);
            // The source frame is f itself, so every frame carries its own pixel data.
            b.write(f);
            b.write(0);
            // The length of the frame's run data, so it can be skipped.
            shortBE(b, data.length);
            b.write(data, 0, data.length);
        }
        return b.toByteArray();
    }

    /** A frame of one colour: palette entry 1, or index 0 (transparent) where it is cut out. */
    static byte[] flat(int flags, int w, int h, int rgb, int frames, int blendStep) {
        int[][] pixels = new int[frames][];
        for (int f = 0; f < frames; f++) {
            pixels[f] = new int[w * h];
            // Every pixel is palette entry 1; the transparent index 0 is only used by the panel
            // built with image() directly.
            java.util.Arrays.fill(pixels[f], 1);
        }
        return image(flags, w, h, new int[]{0, rgb}, frames, blendStep, pixels);
    }

    /** Runs of equal values as CommandList.decodeRle reads them, bits taken low first. */
    static byte[] rle(int[] pixels) {
        // Each run is a 1 flag bit, then the count in 4-bit groups from the low end, each followed
        // by a bit that says whether more groups follow, then the 8-bit value. A 64 by 32 frame is
        // one run of 2048 = 0x800: groups 0, 0, 8 give 1 + 15 + 8 = 24 bits, which is 3 bytes.
        BitWriter w = new BitWriter();
        for (int i = 0; i < pixels.length;) {
            int run = 1;
            // The run ends at the first different value or at the end of the frame.
            while (i + run < pixels.length && pixels[i + run] == pixels[i]) {
                run++;
            }
            w.bits(1, 1);
            int count = run;
            do {
                w.bits(count & 15, 4);
                count >>= 4;
                w.bits(count > 0 ? 1 : 0, 1);
            } while (count > 0);
            // Only the low 8 bits of a pixel are kept.
            w.bits(pixels[i], 8);
            i += run;
        }
        return w.bytes();
    }

    static class BitWriter {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc;
        int n;

        void bits(int value, int count) {
            for (int i = 0; i < count; i++) {
                // Bits go into acc from the low end, at position n.
                acc |= (value >> i & 1) << n;
                if (++n == 8) {
                    out.write(acc);
                    acc = 0;
                    n = 0;
                }
            }
        }

        byte[] bytes() {
            // A last partial byte is written with its unused high bits zero.
            if (n > 0) {
                out.write(acc);
            }
            return out.toByteArray();
        }
    }

    static final int TRANSPARENT = 0x4, SHRINK_W = 0x80, SHRINK_H = 0x100, CENTRE_X = 0x200;
    /**
     * The combined flags used by the scaled roadside sprites, 0x384.
     */
    static final int DEPTH = TRANSPARENT | SHRINK_W | SHRINK_H | CENTRE_X;

    static void images() {
        // Each fixed image is given the offset of the next fixed block as its limit, so a larger
        // image stops the build.
        place(15516, flat(0, 64, 32, 0x3060a0, 1, 0), 16500);
        place(16500, flat(0, 64, 32, 0xa03030, 1, 0), 17528);
        // 8 depth copies for this DEPTH sprite.
        place(57252, flat(DEPTH, 8, 24, 0xffffff, 1, 8), 57532);
        place(57532, flat(TRANSPARENT, 69, 16, 0x80a0c0, 4, 0), 58080);
        place(58080, flat(TRANSPARENT, 28, 18, 0x303030, 17, 0), 59060);
        place(59060, flat(TRANSPARENT, 24, 26, 0x2050d0, 17, 0), 64488);
        place(64488, flat(TRANSPARENT, 16, 6, 0xa08060, 4, 0), 64588);
        place(64728, flat(TRANSPARENT, 8, 8, 0xc0c0c0, 4, 0), 64868);
        place(65156, flat(DEPTH, 24, 40, 0xb0b0ff, 1, 8), 65888);
        place(65888, flat(0, 176, 16, 0x404040, 1, 0), 66116);
        place(66116, flat(0, 176, 48, 0x202020, 1, 0), 68016);
        place(68016, flat(0, 6, 6, 0xe0e0e0, 1, 0), 68068);
        place(68068, flat(0, 12, 10, 0xffffff, 1, 0), 68132);
        place(68132, flat(TRANSPARENT, 32, 32, 0x606060, 1, 0), 68588);
        place(68588, flat(0, 46, 12, 0x000000, 1, 0), 68688);
        place(68688, flat(TRANSPARENT, 5, 9, 0xffffff, 12, 0), 69116);
        place(69116, flat(TRANSPARENT, 6, 9, 0xffffff, 9, 0), 69352);
        // The part icons are rectangles drawn under this panel, so only its border is filled.
        int[] panel = new int[30 * 24];
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 30; x++) {
                // Index 1 on the one-pixel border, index 0 inside.
                panel[y * 30 + x] = x == 0 || y == 0 || x == 29 || y == 23 ? 1 : 0;
            }
        }
        place(69352, image(TRANSPARENT, 30, 24, new int[]{0, 0x808080}, 1, 0, new int[][]{panel}), 69512);
        place(69512, flat(TRANSPARENT, 24, 24, 0xffd000, 7, 0), 70568);
        place(70568, flat(TRANSPARENT, 24, 24, 0xff4000, 4, 0), 71000);
    }

    // ---------------------------------------------------------------- tracks

    /** A segment: surface, length in steps, bend, left and right roadside kind plus one. */
    static int[] seg(int surface, int length, int bend, int left, int right) {
        // Left and right are the roadside kinds plus one, so 0 means no object on that side.
        return new int[]{surface, length, bend, left, right};
    }

    /**
     * Three layouts. Between them: straights, bends of every sign strength both ways, a climb
     * followed by a crest drop, gravel, and roadside objects (kind 1 soft, kinds 2 and 3 hard).
     */
    static final int[][][] LAYOUTS = {
        {seg(0, 12, 0, 0, 0), seg(0, 10, 30, 2, 0), seg(0, 8, 0, 1, 1), seg(0, 5, 95, 0, 3),
         seg(1, 10, 0, 1, 1), seg(0, 4, -145, 2, 0), seg(0, 8, 0, 3, 3), seg(0, 8, -30, 0, 1),
         seg(0, 14, 0, 0, 2)},
        {seg(0, 16, 0, 0, 0), seg(0, 12, -40, 0, 1), seg(0, 10, 0, 3, 3), seg(0, 6, 100, 2, 0),
         seg(1, 14, 0, 1, 1), seg(0, 6, -100, 0, 2), seg(0, 12, 0, 3, 0), seg(0, 10, 50, 1, 0),
         seg(0, 12, 0, 0, 3), seg(0, 4, -150, 0, 2), seg(0, 10, 20, 0, 0), seg(0, 20, 0, 1, 1)},
        {seg(0, 20, 0, 0, 0), seg(0, 12, 25, 1, 0), seg(0, 10, -25, 0, 1), seg(0, 8, 0, 3, 3),
         seg(0, 4, 150, 2, 0), seg(1, 16, 0, 1, 1), seg(0, 4, -150, 0, 2), seg(0, 14, 0, 3, 3),
         seg(0, 6, 95, 2, 0), seg(0, 6, -95, 0, 2), seg(1, 12, 0, 1, 1), seg(0, 10, 45, 0, 0),
         seg(0, 24, 0, 3, 0)},
    };

    /**
     * The id of each layout's track record, shared by that layout's track in every country.
     */
    static int[] trackRecords = new int[3];

    static byte[] trackRecord(int[][] layout, int[] steps) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The segment count as a 16-bit value, then 9 bytes for each segment.
        shortBE(b, layout.length);
        int total = 0;
        for (int i = 0; i < layout.length; i++) {
            int[] s = layout[i];
            total += s[1];
            b.write(s[0]);
            b.write(s[1]);
            b.write(0);
            // The bend is written low byte first, unlike shortBE: -145 (0xff6f) becomes 0x6f,
            // 0xff.
            b.write(s[2]);
            b.write(s[2] >> 8);
            b.write(s[3]);
            b.write(s[4]);
            b.write(0);
            // The index of the next segment, with the last wrapping to 0, so the lap loops.
            b.write((i + 1) % layout.length);
        }
        // The lap length is returned through steps[0].
        steps[0] = total;
        // Slopes: flat, a climb of 1 per sub-step for 16 steps, a crest drop of 8 for 2 steps
        // (the same height back down), and flat to the end of the lap.
        int[][] slopes = {{6, 0}, {16, 1}, {2, -8}, {total - 24, 0}};
        shortBE(b, slopes.length);
        for (int i = 0; i < slopes.length; i++) {
            b.write(slopes[i][0]);
            b.write(slopes[i][1]);
            b.write((i + 1) % slopes.length);
        }
        return b.toByteArray();
    }

    static void tracks() {
        int[] steps = new int[1];
        for (int i = 0; i < 3; i++) {
            // The records are allocated first, so they take the start of the first free area. This
            // also fills LAYOUT_STEPS before lapTicks is called below.
            trackRecords[i] = alloc(trackRecord(LAYOUTS[i], steps));
            LAYOUT_STEPS[i] = steps[0];
        }
        // Road: 180 pixels across at the nearest row, 40 depth copies of each stripe frame.
        int[] roadPalette = {0x505050, 0x606060, 0xffffff, 0xd02020, 0x907050, 0xa08060};
        int[][] road = new int[4][180];
        for (int f = 0; f < 4; f++) {
            for (int x = 0; x < 180; x++) {
                boolean edge = x < 6 || x >= 174;
                int ground = f < 2 ? f : 4 + (f & 1);
                // Columns 0 to 5 and 174 to 179 switch between white and red each frame, and
                // columns 89 and 90 are white in even frames. Frames 0 and 1 use ground colours 0
                // and 1, frames 2 and 3 use 4 and 5, which matches the surfaces in roadColors.
                road[f][x] = edge ? 2 + (f & 1) : x >= 89 && x < 91 && f % 2 == 0 ? 2 : ground;
            }
        }
        // One road image with 40 depth copies, shared by all twelve tracks.
        int roadImage = alloc(image(SHRINK_W | CENTRE_X, 180, 1, roadPalette, 4, 40, road));
        int[] countryColour = {0x40a040, 0xc0a060, 0x30c060, 0x60a0a0};
        int[][] sprites = new int[3][];
        int[] kindFlags = {1, 2, 0};
        // 27 values per track for 12 tracks.
        int[] trackTable = new int[324];
        // One slot per track plus the series slot, 12.
        int[][] records = new int[13][];
        for (int country = 0; country < 4; country++) {
            // The backdrop with colour variants scrolls slowly behind; the second one is drawn over
            // its lower part and scrolls faster.
            int far = alloc(flat(TRANSPARENT, 176, 36, 0xffffff, 1, 0));
            int near = alloc(flat(TRANSPARENT, 176, 14, countryColour[country] ^ 0x202020, 1, 0));
            // The sprite arrays are replaced for each country, but their ids are copied into
            // trackTable within the same pass, so the next country does not change them.
            sprites[0] = new int[]{alloc(flat(DEPTH, 30, 20, 0x208020 + country * 0x101000, 1, 8))};
            sprites[1] = new int[]{alloc(flat(DEPTH, 8, 30, 0xe0e0e0, 1, 8))};
            sprites[2] = new int[]{alloc(flat(DEPTH, 24, 40, 0x806040, 1, 8))};
            // One palette per colour variant for the far backdrop: morning, noon, evening, night.
            int[] palettes = new int[4];
            int[] hills = {0x70b070, 0x50a050, 0x806040, 0x203020};
            for (int v = 0; v < 4; v++) {
                // A seven-byte block holding 1, three zero bytes and one hill colour.
                palettes[v] = alloc(new byte[]{1, 0, 0, 0, (byte) (hills[v] >> 16), (byte) (hills[v] >> 8), (byte) hills[v]});
            }
            int[] sky = {0xa0c8ff, 0x60a0ff, 0xff9060, 0x101040};
            // The subtraction never borrows across channels, since every country colour has enough
            // in each channel: 0x40a040 becomes 0x308030.
            int[] ground = {countryColour[country], countryColour[country] - 0x102010, 0x506030, 0x203020};
            for (int n = 0; n < 3; n++) {
                int track = country * 3 + n;
                // Layout of a track's 27 values: record, far, near, road, four palettes, four
                // skies, four grounds, four splits, the spread, then three sprite and flag pairs.
                int at = track * 27;
                trackTable[at] = trackRecords[n];
                trackTable[at + 1] = far;
                trackTable[at + 2] = near;
                trackTable[at + 3] = roadImage;
                for (int v = 0; v < 4; v++) {
                    trackTable[at + 4 + v] = palettes[v];
                    trackTable[at + 8 + v] = sky[v];
                    trackTable[at + 12 + v] = ground[v];
                }
                // Rival splits: a steady pace a little faster than a fair lap, plus a spread.
                int lap = lapTicks(track);
                for (int split = 0; split < 4; split++) {
                    // Split k is 9k/40 of a lap, rounded down, so the fourth split is 9/10 of it.
                    // For a 316-tick lap the splits are 71, 142, 213 and 284, and the spread below
                    // is 63.
                    trackTable[at + 16 + split] = lap * 9 * (split + 1) / 40;
                }
                trackTable[at + 20] = lap / 5;
                for (int kind = 0; kind < 3; kind++) {
                    trackTable[at + 21 + kind * 2] = sprites[kind][0];
                    trackTable[at + 22 + kind * 2] = kindFlags[kind];
                }
                records[track] = recordSlot(lap);
            }
        }
        int series = 0;
        for (int track = 0; track < 12; track++) {
            // Two laps on each of the twelve tracks: 2 * 4 * 1428 = 11424 ticks, where 1428 is 4 *
            // (79 + 132 + 146).
            series += lapTicks(track) * 2;
        }
        records[12] = recordSlot(series);
        int[] all = new int[312];
        for (int slot = 0; slot < 13; slot++) {
            System.arraycopy(records[slot], 0, all, slot * 24, 24);
        }
        // 13 slots * 24 values = 312, stored as 1250 bytes.
        ints(10572, 1250, all);
        // This ends at 77446, inside the 77448-byte file, starting where the third free area
        // stops.
        ints(76148, 1298, trackTable);
    }

    /** Three default entries: name chars, icon and a time, each a little slower than the last. */
    static int[] recordSlot(int time) {
        int[] slot = new int[24];
        for (int e = 0; e < 3; e++) {
            // Names are padded with spaces to six chars; longer ones would be cut.
            String name = (RIVALS[e] + "      ").substring(0, 6);
            for (int i = 0; i < 6; i++) {
                slot[e * 8 + i] = name.charAt(i);
            }
            slot[e * 8 + 6] = e;
            // Times of 10/9, 11/9 and 12/9 of the given time, rounded down: for 316 ticks these
            // are 351, 386 and 421.
            slot[e * 8 + 7] = time * (10 + e) / 9;
        }
        return slot;
    }

    // ---------------------------------------------------------------- sound

    static final String[] MIDI_PATHS = {"Crash1_1.mid", "Jump Landing1_1.mid", "Lose1_3.mid", "Race Win1_1.mid",
            "Skid Normal1_1.mid", "Theme1_2.mid", "Time Split Down1_1.mid", "Time Split Up1_1.mid", "Win1_3.mid"};
    /**
     * The byte length each file must have, in the same order as MIDI_PATHS.
     */
    static final int[] MIDI_SIZES = {0x62, 0xAF, 0x8FA, 0x154, 0x153, 0x1B0E, 0xF6, 0xF6, 0x77F};

    /**
     * A format 0 MIDI file with no notes, exactly as long as MidiGameCanvas reads: the header, one
     * track holding a text event that fills the room, and the end of the track.
     */
    static void midi(File out) throws IOException {
        for (int i = 0; i < MIDI_PATHS.length; i++) {
            // Takes away the 14-byte header, the 8-byte track header, the 3 bytes of delta and
            // text event type, and the 4-byte end event. For 0x62 = 98 bytes this leaves 69.
            int pad = MIDI_SIZES[i] - 14 - 8 - 3 - 4;
            // The text length is a MIDI variable-length number: one byte below 128, otherwise two.
            // One byte of the room is taken by the length itself, hence pad - 1. For 98 bytes, 68
            // text bytes follow a one-byte length.
            int lengthBytes = pad - 1 >= 128 ? 2 : 1;
            pad -= lengthBytes;
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Delta time 0, then the meta event 0xff 0x01, a text event.
            track.write(0);
            track.write(0xff);
            track.write(1);
            if (lengthBytes == 2) {
                // The high 7 bits with the continuation bit set; two bytes hold lengths up to
                // 16383.
                track.write(0x80 | pad >> 7);
            }
            track.write(pad & 0x7f);
            for (int n = 0; n < pad; n++) {
                track.write(' ');
            }
            // Delta 0 and the end-of-track meta event.
            track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // MThd with a 6-byte body: format 0, one track, 96 ticks per quarter note, then the
            // MTrk tag.
            file.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
            // The track length as a 32-bit big-endian value, as the format requires.
            word(file, track.size());
            track.writeTo(file);
            // Stops the build if the arithmetic above missed the expected size.
            if (file.size() != MIDI_SIZES[i]) {
                throw new IllegalStateException(MIDI_PATHS[i] + " is " + file.size() + " bytes");
            }
            try (FileOutputStream f = new FileOutputStream(new File(out, MIDI_PATHS[i]))) {
                file.writeTo(f);
            }
        }
    }
}
