/*
 * Checks that starting asks question 33. The left soft key then turns sound on and opens the
 * seven-item main menu, where down and up move the selection by one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToSoundQuestionAndYesOpensMenu() {
        Game.start("ninja.jad");
        assertEquals(Localization.getString(33), Application.confirmScreen.text);
        Game.key(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.currentScreen == Application.menuState);
        assertTrue(Application.soundOn);
        assertEquals(28, Application.settingsItems[0]);
        assertArrayEquals(new int[] { 14, 15, 19, 18, 59, 60, 20 }, Application.menuState.items);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(2, Application.menuState.selected);
        Game.key(Game.UP);
        assertEquals(1, Application.menuState.selected);
    }
}
