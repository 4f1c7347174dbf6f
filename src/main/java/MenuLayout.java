/*
 * Runs the menu screens and resolves the %N labels of the game's texts. A screen is a run of
 * instructions in GameState.menuProgram that starts at the screen's number and ends at a 0. Each
 * instruction is (op << 16) | arg. TITLE, LINE, ITEM and TEXT show the text at char offset arg,
 * NAME shows six name letters from gameVars[arg] on. The actions that follow an ITEM run when it is
 * chosen, those after a NAME when the name is done. IF_BIT, IF_EQUAL and IF_LESS keep the next
 * element (with its actions) only when their test holds. RECORDS and MUSIC act while the screen is
 * laid out. show() lays the screen out again after every key, so labels always show gameVars.
 */
public class MenuLayout {
    public static final int END = 0;
    /** Leaves show() with the signed 16-bit arg. */
    public static final int RETURN = 1;
    public static final int TITLE = 2;
    public static final int LINE = 3;
    public static final int ITEM = 4;
    public static final int NAME = 5;
    public static final int GOTO = 6;
    /** gameVars[arg >> 8] = (byte) arg. */
    public static final int SET = 7;
    /** gameVars[arg >> 8] steps on by one, modulo arg & 0xff. */
    public static final int CYCLE = 8;
    /** Zeroes gameVars[arg >> 8] to gameVars[arg & 0xff]. */
    public static final int CLEAR = 9;
    /** A wrapped paragraph. Its text is not searched for labels. */
    public static final int TEXT = 10;
    /** Takes 8 off the part wear in gameVars[arg] for 5 service seconds in gameVars[17]. */
    public static final int REPAIR = 11;
    /** gameVars[58] & arg. */
    public static final int IF_BIT = 12;
    /** gameVars[arg >> 8] == (byte) arg. */
    public static final int IF_EQUAL = 13;
    /** gameVars[arg >> 8] < gameVars[arg & 0xff]. */
    public static final int IF_LESS = 14;
    /** Points recordOffset at records slot arg, or at the chosen track's slot for 0xffff. */
    public static final int RECORDS = 15;
    /** Plays midiPaths[arg] while sound is on, and stops the music while it is off. */
    public static final int MUSIC = 16;

    /**
     * Char offsets of the record icon names, indexed by the icon value at position 6 of a record
     * entry.
     */
    public static int[] iconTexts;
    public GameState game;
    public int items;
    public int[] itemStart = new int[16];
    /** First gameVars index of the name being edited, or -1 when the screen has no NAME. */
    public int nameVar;
    public int nameStart;

    public MenuLayout(GameState game) {
        this.game = game;
    }

    /**
     * Runs screens from the given one until an action returns. y is where the panel slides in
     * from: 0 (from main) draws a full-screen background first, a race passes the screen height
     * and its scene stays visible around the panel. A value of 0 or more returns into a race, so
     * the keys go back to it (inputMode 0).
     */
    public int show(int[] list, int screen, int y) {
        int base = list[0];
        int selected = 0;
        int cursor = 0;
        int panelY = y;
        GameState.inputMode = 1;
        GameState.keys = 0;
        game.activeBuffer = list;
        while (true) {
            int panel = build(list, base, screen, selected, cursor, y == 0);
            int target = game.screenHeight - list[panel + 9] >> 1;
            if (y == 0) {
                panelY = target;
            }
            int keys;
            do {
                panelY = target + (panelY - target >> 1);
                list[panel + 2] = panelY;
                game.limitFrameRate(30L);
                keys = GameState.keys;
            } while (keys == 0);
            GameState.keys = 0;
            int pc = -1;
            if (nameVar >= 0) {
                // Up and down step the letter under the cursor, left and right move the cursor.
                int letters = GameState.textOffsets.length - 17;
                if ((keys & 4) != 0) {
                    GameState.gameVars[nameVar + cursor] = (GameState.gameVars[nameVar + cursor] + 1) % letters;
                } else if ((keys & 8) != 0) {
                    GameState.gameVars[nameVar + cursor] = (GameState.gameVars[nameVar + cursor] + letters - 1) % letters;
                } else if ((keys & 1) != 0) {
                    cursor = (cursor + 5) % 6;
                } else if ((keys & 2) != 0) {
                    cursor = (cursor + 1) % 6;
                } else if ((keys & 0x40) != 0) {
                    pc = nameStart;
                }
            } else if (items > 0) {
                if ((keys & 4) != 0) {
                    selected = (selected + items - 1) % items;
                } else if ((keys & 8) != 0) {
                    selected = (selected + 1) % items;
                } else if ((keys & 0x40) != 0) {
                    pc = itemStart[selected];
                }
            }
            if (pc < 0) {
                continue;
            }
            int next = screen;
            int[] program = GameState.menuProgram;
            int[] vars = GameState.gameVars;
            actions:
            for (pc++; true; pc++) {
                int op = program[pc] >>> 16;
                int arg = program[pc] & 0xffff;
                // A test among the actions keeps or skips the next one.
                if (isTest(op)) {
                    if (!test(op, arg)) {
                        pc = skip(program, pc + 1) - 1;
                    }
                    continue;
                }
                if (!isAction(op)) {
                    break;
                }
                switch (op) {
                    case RETURN:
                        CommandList.reset(list, base, false);
                        GameState.inputMode = (short) arg >= 0 ? 0 : 1;
                        return (short) arg;
                    case GOTO:
                        next = arg;
                        break actions;
                    case SET:
                        vars[arg >> 8] = (byte) arg;
                        break;
                    case CYCLE:
                        vars[arg >> 8] = (vars[arg >> 8] + 1) % (arg & 0xff);
                        break;
                    case CLEAR:
                        for (int n = arg >> 8; n <= (arg & 0xff); n++) {
                            vars[n] = 0;
                        }
                        break;
                    case REPAIR:
                        if (vars[arg] > 0) {
                            vars[arg] = vars[arg] > 8 ? vars[arg] - 8 : 0;
                            vars[17] += 5;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (next != screen) {
                selected = 0;
                cursor = 0;
                screen = next;
            }
        }
    }

    /**
     * Lays a screen out on list from base on and returns the index of its panel, the parent of
     * every line. Items are numbered in order, and the selected one and the letter under the
     * cursor are drawn in yellow.
     */
    public int build(int[] list, int base, int screen, int selected, int cursor, boolean background) {
        CommandList.reset(list, base, false);
        // Labelled texts are kept in the string table, which each layout fills again from 0.
        midlet.stringIndex = 0;
        items = 0;
        nameVar = -1;
        int width = game.screenWidth;
        if (background) {
            int back = CommandList.allocRecord(list, 655618);
            list[back + 4] = 1;
            list[back + 8] = width;
            list[back + 9] = game.screenHeight;
        }
        int panel = CommandList.allocRecord(list, 655618);
        list[panel + 1] = 4;
        list[panel + 4] = 1;
        list[panel + 7] = 2105424;
        list[panel + 8] = width - 8;
        int center = width - 8 >> 1;
        int top = 4;
        int[] program = GameState.menuProgram;
        int pc = screen;
        while (program[pc] != END) {
            int op = program[pc] >>> 16;
            int arg = program[pc] & 0xffff;
            if (isTest(op)) {
                pc = test(op, arg) ? pc + 1 : skip(program, pc + 1);
                continue;
            }
            int first = list[0];
            switch (op) {
                case TITLE:
                    CommandList.addRecord(list, center, top, 0, arg, 16763904, 0x40 | 17, 1);
                    top += 4;
                    break;
                case LINE:
                    CommandList.addRecord(list, center, top, 0, arg, 16777215, 17, 1);
                    break;
                case ITEM:
                    itemStart[items] = pc;
                    CommandList.addRecord(list, center, top, 0, arg, items == selected ? 16776960 : 13421772, 17, 1);
                    items++;
                    break;
                case TEXT:
                    CommandList.wrapText(list, center, top, width - 12, 99999, -1, arg, 0, 16777215, 17, 1);
                    top += (list[0] - first) / 11 * GameState.lineHeight - GameState.lineHeight;
                    break;
                case NAME:
                    nameVar = arg;
                    nameStart = pc;
                    for (int n = 0; n < 6; n++) {
                        int letter = GameState.textOffsets[17 + GameState.gameVars[arg + n]];
                        CommandList.addRecord(list, center - 30 + n * 12, top, 0, letter, n == cursor ? 16776960 : 16777215, n == cursor ? 0x40 | 17 : 17, 1);
                    }
                    break;
                case RECORDS:
                    GameState.recordOffset = (arg == 0xffff ? GameState.gameVars[1] + 3 * GameState.gameVars[2] : arg) * 24;
                    break;
                case MUSIC:
                    if (GameState.gameVars[44] == 0) {
                        if (MidiGameCanvas.midiData[arg] == null) {
                            game.loadMidi(arg);
                        }
                        game.playMidi(arg, 1, 100);
                    } else {
                        game.stopMidi();
                    }
                    break;
                default:
                    break;
            }
            // Every line added here hangs from the panel and takes one line of height.
            for (int entry = first; entry < list[0]; entry += 11) {
                list[entry + 5] = panel;
            }
            if (list[0] > first) {
                top += GameState.lineHeight;
            }
            pc++;
        }
        list[panel + 9] = top + 4;
        return panel;
    }

    public static boolean test(int op, int arg) {
        int[] vars = GameState.gameVars;
        switch (op) {
            case IF_BIT:
                return (vars[58] & arg) != 0;
            case IF_EQUAL:
                return vars[arg >> 8] == (byte) arg;
            default:
                return vars[arg >> 8] < vars[arg & 0xff];
        }
    }

    public static boolean isTest(int op) {
        return op >= IF_BIT && op <= IF_LESS;
    }

    public static boolean isAction(int op) {
        return op == RETURN || op >= GOTO && op <= CLEAR || op == REPAIR;
    }

    /** Returns the index after the element at pc: a test with its element, a line with its actions. */
    public static int skip(int[] program, int pc) {
        int op = program[pc] >>> 16;
        if (isTest(op)) {
            return skip(program, pc + 1);
        }
        pc++;
        if (!isAction(op)) {
            while (isAction(program[pc] >>> 16)) {
                pc++;
            }
        }
        return pc;
    }

    /** Resolves a %N label into its text. */
    public static String getLabel(int textIndex) {
        int[] saveData = GameState.gameVars;
        int[] records = GameState.records;
        // offset starts at recordOffset, the first of three record entries; the 257, 260 and 264
        // groups fall through adding 8 per step, so 259 reads the third entry's name. Numbers not
        // listed fall to default.
        int offset = GameState.recordOffset;
        String returnData;

        //302 picks the name of the current entry
        if (textIndex == 302) {
            // Example: with saveData[61] at 1 this becomes 301, the name in saveData[52..57].
            textIndex = 300 + saveData[61];
        }

        switch (textIndex) {
            case 2:
            case 7:
                // Country names: GameState.countryTexts maps the stored value to a text start.
                returnData = midlet.readString(GameState.countryTexts[saveData[textIndex]]);
                break;
            case 6:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 62:
            case 63:
                // These saveData values are times in ticks of 1/20 s.
                returnData = midlet.formatTime(saveData[textIndex]);
                break;
            case 17:
                // Shows 60 minus the stored value.
                returnData = Integer.toString(60 - saveData[textIndex]);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                returnData = Integer.toString(saveData[textIndex]);
                break;
            case 256:
                // formatTime gives "-" for 0, so no time is shown when saveData[5] is 0;
                // otherwise the first entry's time is shown.
                if (saveData[5] == 0) {
                    returnData = midlet.formatTime(0);
                } else {
                    returnData = midlet.formatTime(records[offset + 7]);
                }
                break;
            //record table entries, eight values apart
            case 259:
                offset += 8;
            case 258:
                offset += 8;
            case 257:
                //name letters
                returnData = "";
                returnData += (char) records[offset];
                returnData += (char) records[offset + 1];
                returnData += (char) records[offset + 2];
                returnData += (char) records[offset + 3];
                returnData += (char) records[offset + 4];
                returnData += (char) records[offset + 5];
                break;
            case 262:
                offset += 8;
            case 261:
                offset += 8;
            case 260:
                //time
                returnData = midlet.formatTime(records[offset + 7]);
                break;
            case 266:
                offset += 8;
            case 265:
                offset += 8;
            case 264:
                // The icon value at position 6 of the entry picks a text through iconTexts.
                returnData = midlet.readString(iconTexts[records[offset + 6]]);
                break;
            case 300: //letters of the entered name
                {
                    returnData = "";
                    // Reads the slot-0 name at saveData[46..51], or saveData[36..41] when
                    // saveData[5] is 0, matching addHighScore.
                    int first = 46;
                    if (saveData[5] == 0) {
                        first = 36;
                    }
                    for (int n = 0; n < 6; n++) {
                        returnData += midlet.readString(GameState.textOffsets[17 + saveData[first + n]]);
                    }
                    break;
                }
            case 301:
                returnData = "";
                for (int n = 52; n < 58; n++) {
                    returnData += midlet.readString(GameState.textOffsets[17 + saveData[n]]);
                }
                break;
            case 400:
                // saveData[64] picks the label: negative gives ghostName, 0 the entered name, and
                // a positive value a rival's name from the first entries of textOffsets.
                if (saveData[64] < 0) {
                    returnData = GameState.ghostName;
                } else if (saveData[64] == 0) {
                    returnData = getLabel(300);
                } else {
                    returnData = midlet.readString(GameState.textOffsets[saveData[64]]);
                }
                break;
            default:
                // Shows the stored value counted from one.
                returnData = Integer.toString(saveData[textIndex] + 1);
        }
        return returnData;
    }
}
