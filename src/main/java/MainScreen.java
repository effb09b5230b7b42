import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main game screen, built on top of {@link CommandScreen} to get the
 * soft-key command bar. Renders the {@link GameLevel} and forwards key
 * presses and releases to the {@link KeyQueue}, mapping the FIRE game action
 * onto the 5 key.
 */
public final class MainScreen extends CommandScreen {

    private Application app;
    public GameLevel level;
    public static int screenWidth;
    public static int maxViewHeight;

    public MainScreen(Application appInstance) {
        app = appInstance;
        screenWidth = getScreenWidth();
        // Fixed pixel cap on the view height, independent of the screen size.
        maxViewHeight = 188;
        level = new GameLevel(app, this);
        KeyQueue.initKeyCodes();
    }

    /**
     * Draws the level, then the command bar.
     */
    public final void paintContent(Graphics g) {
        level.render(g);
        drawCommands(g);
    }

    public final void showGame() {
        app.showDisplayable(this);
        // Stop any music that is playing
        if (Application.soundOn) {
            MidiPlayer.stopCurrent();
        }
    }

    public final void onHide() {
        // Held directions are released on hide so no key stays down when the release event never
        // arrives.
        KeyQueue.releaseDirections();
    }

    /**
     * Maps the FIRE game action onto the 5 key and passes the key to the
     * {@link KeyQueue}. Any other key code passes through unchanged.
     */
    public final void onKey(int keyCode) {
        // FIRE becomes KEY_NUM5 here and in onKeyReleased, so KeyQueue gets a press and a release
        // for the same code.
        if (gameAction(keyCode) == Canvas.FIRE) {
            keyCode = Canvas.KEY_NUM5;
        }
        KeyQueue.pressKey(keyCode);
    }

    public final void onKeyReleased(int keyCode) {
        if (gameAction(keyCode) == Canvas.FIRE) {
            keyCode = Canvas.KEY_NUM5;
        }
        KeyQueue.releaseKey(keyCode);
    }

    public final void onEnter() {
        // The update runs before tick on every timer step.
        level.update();
        level.tick();
    }

    public final void onShow() {
    }
	
	public final void handleKey(int keyCode) {
        // -6, -7 and 0 go to the command bar. Every other code goes to the game as input.
        if (keyCode == -6 
		  ||  keyCode == -7 
		  ||  keyCode == 0) {
            super.handleKey(keyCode);
        } else {
            onKey(keyCode);
        }
    }
}
