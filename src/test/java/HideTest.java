/*
 * Hiding the canvas during play opens the pause menu with five items; 24 resumes the game, and
 * destroying the app then saves it once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HideTest {

    @Test
    public void hidingThePausesAndEndingSavesTheGame() throws Exception {
        Game.toMenu("ninja.jad", false);
        Game.newGame(0);
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        assertSame(Application.menuState, GameCanvas.currentScreen);
        assertArrayEquals(new int[] { 24, 26, 19, 18, 20 }, Application.menuState.items);
        Game.choose(24);
        Game.hold(54, 5);
        Application.instance.destroyApp(true);
        assertEquals(1, PauseSaveTest.saves());
    }
}
