/*
 * Finds the leftmost live enemy and fights it on hard. Hits the enemy with a shuriken, waits for
 * it to strike back, and calls the player's tryAttack directly while it guards. Then beats two
 * enemies with key 3 and checks that they score 100 and 200.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {

    static Lobby nearest() {
        Lobby near = null;
        for (ListNode n = GameLevel.savedEnemyList.head; n != null; n = n.next) {
            Lobby e = (Lobby) n.item;
            // Only enemies still persistent count, so an enemy already beaten is skipped.
            if (e.persistent && (near == null || e.x < near.x)) {
                near = e;
            }
        }
        return near;
    }

    /** Strikes with 3 until the enemy is beaten, the player kept alive. */
    static void beat(Lobby e) {
        long end = System.currentTimeMillis() + 30000;
        while (e.health > 0) {
            assertTrue("beaten in time", System.currentTimeMillis() < end);
            // Refills the player's health before each strike, so the enemy cannot win the fight.
            GameLevel.player.health = GameLevel.player.maxHealth;
            Game.key(51);
        }
    }

    @Test
    public void enemiesStrikeThePlayerStrikesBackAndABeatenEnemyScores() {
        Game.toMenu("ninja.jad", false);
        Game.newGame(2);
        KeyQueue p = GameLevel.player;
        Lobby e = nearest();
        // 140 pixels to the left of the enemy.
        p.x = e.x - 140;
        Game.pause(300);
        Game.key(42);
        Game.waitFor(() -> e.health < e.maxHealth);
        Game.waitFor(() -> e.x < 395);
        assertTrue(e.facingLeft);
        boolean spark = false;
        // Until the first hit on the player, notes whether any spark effect appeared, since a
        // spark lasts only one frame.
        while (p.health == p.maxHealth) {
            spark = spark || GameLevel.newEffectList.head != null;
            Game.pause(20);
        }
        Game.waitFor(() -> p.state == Actor.STATE_IDLE);
        assertSame(e, GameLevel.focusTarget);

        // With the game paused, the calls below run without the game loop changing the player's
        // state.
        Application.paused = true;
        Game.pause(300);
        p.state = Actor.STATE_KICK;
        p.frameIndex = 0;
        p.facingLeft = true;
        p.updateBounds();
        // Guarding and facing left, a 12-damage blow on the guarded side is blocked (-1), while
        // the same blow from the other side lands (1).
        assertEquals(-1, p.tryAttack(p.hitLeft - 10, p.y - 16, 20, 6, true, 12, null));
        assertEquals(1, p.tryAttack(p.hitLeft - 10, p.y - 16, 20, 6, false, 12, null));
        int health = p.health;
        p.pendingAction = -1;
        // A 25-damage blow on the guarded side still lands, yet takes only 10 health and sets no
        // pending action.
        assertEquals(1, p.tryAttack(p.hitLeft - 10, p.y - 16, 20, 6, true, 25, null));
        assertEquals(health - 10, p.health);
        assertEquals(-1, p.pendingAction);
        p.state = Actor.STATE_IDLE;
        p.facingLeft = false;
        Application.paused = false;

        long score = GameLevel.score;
        beat(e);
        Game.waitFor(() -> e.state == Actor.STATE_DYING);
        Game.waitFor(() -> !e.persistent);
        // The first enemy gives 100 points, and the next one adds 200 more.
        assertEquals(score + 100, GameLevel.score);
        assertTrue(spark || GameLevel.newEffectList.head != null);
        Lobby next = nearest();
        p.x = next.x - 60;
        beat(next);
        Game.waitFor(() -> !next.persistent);
        assertEquals(score + 100 + 200, GameLevel.score);
    }
}
