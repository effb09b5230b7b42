/*
 * Chooses 14 then 23 and waits for string 39. It checks a fresh level 1 on difficulty 2 with 3
 * shurikens, no score and full health. It then moves the player to x 900 and holds 54 until string
 * 40 shows level 2 reached with 3000 points.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameShowsTheLevelAndTheFinishWinsItWithTheBonus() {
        Game.toMenu("ninja.jad", false);
        Game.choose(14);
        assertArrayEquals(new int[] { 21, 22, 23 }, Application.menuState.items);
        Game.choose(23);
        Game.waitFor(() -> GameCanvas.currentScreen == Application.messageScreen);
        assertSame(Localization.getString(39), Application.messageScreen.text);
        Game.play();
        assertEquals(2, Lobby.difficulty);
        assertEquals(1, GameLevel.levelIndex);
        assertEquals(3, GameLevel.shurikens);
        assertEquals(0, GameLevel.score);
        assertEquals(GameLevel.player.maxHealth, GameLevel.player.health);
        assertTrue(GameLevel.player.onScreen);

        // Jumping to 900 skips the level's pickups, so the 3000 comes only from finishing.
        GameLevel.player.x = 900;
        Game.hold(54, 8);
        Game.waitFor(() -> GameCanvas.currentScreen == Application.messageScreen);
        assertSame(Localization.getString(40), Application.messageScreen.text);
        assertEquals(2, GameLevel.levelIndex);
        assertEquals(3000, GameLevel.score);
    }
}
