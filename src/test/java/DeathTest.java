/*
 * Reaches level 2, then kills the player there and checks that the level restarts with the score
 * it began with, three shurikens, full health, the start position and the game screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {

    @Test
    public void deathRestartsTheLevelWithItsStartScoreAndThreeShurikens() {
        Game.toMenu("ninja.jad", false);
        Game.newGame(0);
        // Set far right and run right for eight ticks, the player finishes level 1, and level 2
        // opens with 1000 points.
        GameLevel.player.x = 900;
        Game.hold(54, 8);
        Game.play();
        assertEquals(2, GameLevel.levelIndex);
        assertEquals(1000, GameLevel.score);
        KeyQueue p = GameLevel.player;
        Game.key(42);
        Game.waitFor(() -> GameLevel.shurikens == 2);
        // Changes the score and health so the restart must put them back.
        GameLevel.score += 500;
        p.health = 1;
        p.x = 590;
        Game.waitFor(() -> p.health == 0);
        Game.waitFor(() -> p.state == Actor.STATE_DYING);
        Game.waitFor(() -> p.health == p.maxHealth);
        assertEquals(1000, GameLevel.score);
        assertEquals(3, GameLevel.shurikens);
        assertEquals(p.startX, p.x);
        assertEquals(Actor.STATE_IDLE, p.state);
        assertSame(Application.instance.gameScreen, GameCanvas.currentScreen);
    }
}
