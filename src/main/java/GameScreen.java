import javax.microedition.lcdui.game.GameCanvas;

// GameCanvas that keeps delivering regular key events.
public class GameScreen extends GameCanvas {

    public GameScreen() {
        // false keeps normal key events delivered instead of suppressing them.
        super(false);
    }
}
