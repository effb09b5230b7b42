/*
 * Launches without reaching the menu and checks that the right soft key on the splash screen sets
 * exiting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SplashExitTest {

    @Test
    public void rightSoftKeyOnSplashQuits() {
        Game.launch("ninja.jad");
        Game.waitFor(() -> Application.messageScreen != null);
        assertSame(Application.instance.splashScreen, GameCanvas.currentScreen);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Application.exiting);
    }
}
