import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real midlet in MicroEmulator in this JVM (Headless, memory record store, the game's
 * device) and plays it through its canvas: keys go to GameState.keyPressed/keyReleased, and what
 * the player sees is read from the display list that render() paints.
 */
public abstract class GameHarness {
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT1 = -1;
    static final int[] DEFAULT_VARS = GameState.gameVars.clone();

    GameState game;

    /**
     * Starts the midlet as on a phone that was switched on again: the static state of a run
     * before is cleared. With sameStore the record store of the run before is kept.
     */
    void start(boolean sameStore) throws Exception {
        midlet.thread = null;
        System.arraycopy(DEFAULT_VARS, 0, GameState.gameVars, 0, DEFAULT_VARS.length);
        GameState.keys = 0;
        if (sameStore) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--device", "emulator/device.xml", "midlet"});
        }
        game = midlet.game;
    }

    /**
     * Starts the game and skips the logos and the page with the 0 key, which the menus do not
     * read, until the first menu shows.
     */
    void startToMenu(boolean sameStore) throws Exception {
        start(sameStore);
        long end = System.currentTimeMillis() + 20000;
        while (!texts().contains("Main menu")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no first menu: " + texts());
            }
            press('0');
        }
    }

    void press(int code) throws InterruptedException {
        game.keyPressed(code);
        Thread.sleep(200);
        game.keyReleased(code);
        Thread.sleep(80);
    }

    /** Types a key sequence by its key codes, as the phone's digit and star keys send them. */
    void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    /** The visible texts of the list on screen, in list order. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        int[] list = game.activeBuffer;
        for (int i = 1; list != null && i < list.length - 11; i++) {
            if (list[i] == 721156 && (list[i + 4] & 1) != 0) {
                try {
                    texts.add((list[i + 10] & 0x80) != 0 ? midlet.stringTable[list[i + 8]]
                            : new String(midlet.charBuffer, list[i + 8], list[i + 9]));
                } catch (RuntimeException outsideText) {
                    // Ints of another record that happen to read like a text header.
                }
            }
        }
        return texts;
    }

    /** The menu item drawn in the selection colour. */
    String selected() {
        int[] list = game.activeBuffer;
        for (int i = 1; list != null && i < list.length - 11; i++) {
            if (list[i] == 721156 && list[i + 7] == 16776960 && midlet.game.menu.nameVar < 0) {
                return (list[i + 10] & 0x80) != 0 ? midlet.stringTable[list[i + 8]]
                        : new String(midlet.charBuffer, list[i + 8], list[i + 9]);
            }
        }
        return null;
    }

    void waitForText(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!texts().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("\"" + text + "\" not shown: " + texts());
            }
            Thread.sleep(50);
        }
        // A screen is laid out line by line, so the lines after this one are given time to come.
        Thread.sleep(100);
    }

    /** Moves the selection down to the item and chooses it. */
    void choose(String item) throws InterruptedException {
        waitForText(item, 20000);
        for (int n = 0; n < 20 && !item.equals(selected()); n++) {
            press(DOWN);
        }
        if (!item.equals(selected())) {
            throw new AssertionError("cannot select \"" + item + "\" in " + texts());
        }
        press(SELECT);
    }

    /** Chooses the items in turn, then presses select on the name screen that follows. */
    void chooseRace(String mode, String country, int track) throws InterruptedException {
        choose(mode);
        choose(country);
        choose("Track " + track);
        choose("Noon");
        waitForText("Enter your name", 5000);
        press(SELECT);
    }

    /** From the first menu: a new championship under the name as it stands, to its first race. */
    void startChampionship() throws InterruptedException {
        choose("Championship");
        waitForText("Enter your name", 5000);
        press(SELECT);
    }

    /** Waits until the race runs (phase 1), then ends it with the code * 9 4 6. */
    void endRace() throws InterruptedException {
        waitForPhase(1);
        type("*946");
    }

    /**
     * Rides the race until it finishes or ms pass: the throttle works by itself, and the rider
     * steers back towards a line (carX, 0 is the middle of the road) whenever the bike
     * drifts from it.
     */
    void drive(int line, long ms) throws InterruptedException {
        int held = 0;
        long end = System.currentTimeMillis() + ms;
        while (GameState.phase < 2 && System.currentTimeMillis() < end) {
            int want = game.carX > line + 1500 ? RIGHT : game.carX < line - 1500 ? LEFT : 0;
            if (want != held) {
                if (held != 0) {
                    game.keyReleased(held);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                held = want;
            }
            Thread.sleep(20);
        }
        if (held != 0) {
            game.keyReleased(held);
        }
    }

    void waitForPhase(int phase) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameState.phase != phase) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no phase " + phase + ", phase " + GameState.phase);
            }
            Thread.sleep(20);
        }
    }

    /** Leaves the game by the first menu's Exit, and waits for its thread to end. */
    void exit() throws InterruptedException {
        choose("Exit");
        midlet.thread.join(10000);
        // The emulator hides the canvas on its own thread; its hideNotify must not reach the
        // statics of the next start.
        for (int n = 0; n < 100 && game.isShown(); n++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }
}
