/*
 * On easy an enemy 115 pixels away stays put, and after leaving for the main menu and starting a
 * hard game, the same distance makes it move within two seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DifficultyTest {

    /** Puts the player 115 pixels from the first enemy and reports whether it came within two seconds. */
    static boolean enemyComes() {
        Lobby e = FightTest.nearest();
        int x = e.x;
        GameLevel.player.x = e.hitLeft - 115;
        for (int i = 0; i < 20; i++) {
            Game.pause(100);
            if (e.x != x) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hardEnemiesFightFromFurtherThanEasyOnes() {
        Game.toMenu("ninja.jad", false);
        Game.newGame(0);
        assertFalse(enemyComes());

        Game.key(Game.RIGHT_SOFT);
        // Item 20 and a left-soft confirm leave for the main menu; 14 opens the game choices, 25
        // and a confirm lead to the difficulty list, where 23 is hard (21 + 2, as in
        // Game.newGame).
        Game.choose(20);
        Game.key(Game.LEFT_SOFT);
        Game.choose(14);
        Game.choose(25);
        Game.key(Game.LEFT_SOFT);
        Game.choose(23);
        Game.play();
        assertEquals(2, Lobby.difficulty);
        assertTrue(enemyComes());
    }
}
