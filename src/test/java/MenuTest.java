/*
 * Walks the main menu: help scrolls by one line and closes with FIRE, and records offers two
 * tables and returns to the main menu with right soft. At the exit question, right soft keeps the
 * game running and left soft sets the exit flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void helpRecordsAndExit() {
        Game.toMenu("ninja.jad", false);
        Game.choose(18);
        assertSame(Application.messageScreen, GameCanvas.currentScreen);
        assertSame(Localization.getString(53), Application.messageScreen.text);
        // DOWN and UP move the help text by one line each.
        Game.key(Game.DOWN);
        assertEquals(1, Application.messageScreen.scrollOffset);
        Game.key(Game.UP);
        assertEquals(0, Application.messageScreen.scrollOffset);
        Game.key(Game.FIRE);
        assertSame(Application.menuState, GameCanvas.currentScreen);

        Game.choose(15);
        assertArrayEquals(new int[] { 17, 16 }, Application.menuState.items);
        Game.choose(16);
        assertSame(Application.slotList, GameCanvas.currentScreen);
        assertTrue(Application.slotList.text.endsWith(Localization.getString(57)));
        Game.key(Game.FIRE);
        // Right soft on the records choice goes back to the main menu items.
        Game.key(Game.RIGHT_SOFT);
        assertSame(Application.mainMenuItems, Application.menuState.items);

        Game.choose(20);
        assertSame(Application.confirmScreen, GameCanvas.currentScreen);
        assertSame(Localization.getString(34), Application.confirmScreen.text);
        // Right soft declines the exit and returns to the menu, leaving the exit flag clear.
        Game.key(Game.RIGHT_SOFT);
        assertSame(Application.menuState, GameCanvas.currentScreen);
        assertFalse(Application.exiting);
        Game.choose(20);
        Game.key(Game.LEFT_SOFT);
        assertTrue(Application.exiting);
    }
}
