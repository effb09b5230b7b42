/*
 * Climbs level 2's ladder onto a ledge and back down, then on level 3 runs off onto the rope,
 * moves along it and drops to the ground. Last, it pauses at the moment of letting go of the rope
 * and checks that the continued saved game lands at the same height.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LadderRopeTest {

    @Test
    public void climbTheLadderStepOffAndHangOnTheRope() {
        Game.toMenu("ninja.jad", false);
        Game.newGame(0);
        Game.level(2);
        KeyQueue p = GameLevel.player;
        // Puts the player at the foot of the ladder.
        p.x = 337;
        Game.press(Game.UP);
        Game.waitFor(() -> p.state == Actor.STATE_LEDGE_HANG);
        Game.waitFor(() -> p.state == Actor.STATE_LEDGE_START);
        Game.release(Game.UP);
        // The climb must lift the player more than 80 pixels above the ground at 214.
        assertTrue(p.y < 214 - 80);
        Game.key(54);
        Game.waitFor(() -> p.state == Actor.STATE_IDLE);
        // Stepping right onto the ledge leaves the player standing 4 pixels below 118.
        assertEquals(118 + 4, p.y);
        Game.press(Game.DOWN);
        Game.waitFor(() -> p.state == Actor.STATE_LEDGE_END);
        Game.waitFor(() -> p.state == Actor.STATE_IDLE);
        Game.release(Game.DOWN);
        Game.pause(300);
        assertEquals(214, p.y);

        Game.level(3);
        KeyQueue r = GameLevel.player;
        Game.press(54);
        // Running right, the player falls and then catches the rope.
        Game.waitFor(() -> r.state == Actor.STATE_FALL);
        Game.waitFor(() -> r.state == Actor.STATE_JUMP_START);
        Game.release(54);
        int x = r.x;
        Game.press(54);
        // Holding 6 on the rope moves the player more than 10 pixels to the right.
        Game.waitFor(() -> r.state == Actor.STATE_JUMP_START + 2 && r.x > x + 10);
        Game.release(54);
        Game.waitFor(() -> r.state == Actor.STATE_JUMP_START);
        // DOWN lets go of the rope, and the player lands at y 274.
        Game.key(Game.DOWN);
        Game.waitFor(() -> r.state == Actor.STATE_IDLE);
        assertEquals(274, r.y);

        // paused as it lets go of the rope: the saved game goes on with the drop
        Game.level(3);
        KeyQueue s = GameLevel.player;
        Game.press(54);
        Game.waitFor(() -> s.state == Actor.STATE_JUMP_START);
        Game.release(54);
        PauseSaveTest.pauseMenu();
        // Sets the landing state just before the game is saved, so the saved game holds a drop in
        // progress.
        s.state = Actor.STATE_LANDING;
        Game.choose(20);
        Game.key(Game.LEFT_SOFT);
        Game.choose(14);
        Game.choose(24);
        Game.play();
        KeyQueue q = GameLevel.player;
        Game.waitFor(() -> q.state == Actor.STATE_IDLE);
        assertEquals(274, q.y);
    }
}
