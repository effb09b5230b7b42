/*
 * Platform callbacks reach whichever screen is stored in the static currentScreen, and each one
 * does nothing while it is null. Hiding pauses the application and showing resumes it, both before
 * the screen is told.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen LCDUI {@link Canvas} that forwards paint, key and show/hide
 * events to the active {@link CommandScreen}.
*/
public final class GameCanvas extends Canvas {
	
	public static GameCanvas instance;
    public static CommandScreen currentScreen = null;
	
    public GameCanvas() {
	    // The static instance always points to the most recently constructed canvas.
	    instance = this;
        setFullScreenMode(true);
	}

    public final void hideNotify() {
	    Application.pause();
        if(currentScreen != null) {
		  // While the game screen is current, hiding first sends it the menu command and then
		  // still calls onHide.
		  if (currentScreen == Application.instance.gameScreen) {
            Application.instance.handleCommand(Application.menuCommand, Application.instance.gameScreen);
		  } 
          currentScreen.onHide();
        }
	}

    public final void keyReleased(int keyCode) {
        if(currentScreen != null) {
            currentScreen.onKeyReleased(keyCode);
		}
	}

    public final void paint(Graphics g) {
        if(currentScreen != null) {
            currentScreen.render(g);
		}
	}

    public final void showNotify() {
	    Application.resume();
        if(currentScreen != null) {
            currentScreen.onShow();
		}
	}

    public final void keyPressed(int keyCode) {
        if(currentScreen != null) {
            currentScreen.handleKey(keyCode);
		}
	}
}
