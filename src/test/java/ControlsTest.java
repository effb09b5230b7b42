/*
 * Drives a new easy game through MIDP key codes and checks each key's effect on the player: 6 (54)
 * runs right, 4 (52) turns and moves left, UP jumps and lands on the same ground, and the other
 * keys each start their own move. The star key (42) throws a shuriken that flies off and vanishes,
 * and with no shurikens left the star key starts nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ControlsTest {

    /**
     * Presses the key and waits for the move, then releases it and waits for idle; each wait fails
     * after 15 seconds, so a key that never starts its move fails the test.
     */
    static void expect(int key, int state) {
        Game.press(key);
        Game.waitFor(() -> GameLevel.player.state == state);
        Game.release(key);
        Game.waitFor(() -> GameLevel.player.state == Actor.STATE_IDLE);
    }

    @Test
    public void keysMoveJumpGuardStrikeAndThrow() {
        Game.toMenu("ninja.jad", false);
        Game.newGame(0);
        KeyQueue p = GameLevel.player;
        int x = p.x;
        int ground = p.y;
        Game.press(54);
        Game.waitFor(() -> p.state == Actor.STATE_RUN);
        // Held half a second, the run must cover more than 20 pixels.
        Game.pause(500);
        Game.release(54);
        Game.waitFor(() -> p.state == Actor.STATE_IDLE);
        assertTrue(p.x > x + 20);
        assertFalse(p.facingLeft);
        x = p.x;
        Game.hold(52, 10);
        assertTrue(p.facingLeft);
        assertTrue(p.x < x);

        Game.press(Game.UP);
        // Screen y grows downward, so y below ground minus 10 means the jump rose more than 10
        // pixels.
        Game.waitFor(() -> p.state == Actor.STATE_JUMP && p.y < ground - 10);
        Game.release(Game.UP);
        Game.waitFor(() -> p.state == Actor.STATE_IDLE);
        assertEquals(ground, p.y);
        expect(35, Actor.STATE_PUNCH);
        expect(Game.DOWN, Actor.STATE_WALK);
        expect(Game.FIRE, Actor.STATE_KICK);
        expect(49, Actor.STATE_BLOCK);
        expect(51, Actor.STATE_SWING);
        expect(55, Actor.STATE_SWING_4);
        expect(57, Actor.STATE_SWING_2);
        expect(48, Actor.STATE_SWING_3);

        // Two ticks of 6 turn the player right again, so the shuriken must fly to larger x.
        Game.hold(54, 2);
        Game.key(42);
        Game.waitFor(() -> GameLevel.shurikens == 2 && GameLevel.effectList.head != null);
        Hazard shuriken = (Hazard) GameLevel.effectList.head.item;
        int from = shuriken.x;
        Game.waitFor(() -> shuriken.x > from + 20);
        Game.waitFor(() -> GameLevel.effectList.head == null);
        // With the count at zero, the star key must leave the player idle.
        GameLevel.shurikens = 0;
        Game.key(42);
        assertEquals(Actor.STATE_IDLE, p.state);
    }
}
