/*
 * Plays level 4 on difficulty 0 and drives the player with held keys while reading GameLevel's
 * static state. It checks a wall stop, a trigger that costs health, a shuriken pickup, the health
 * pack and the camera's right bound. The test moves the heart itself: first it is too high to
 * touch while the player collects shurikens, then it drops to y 210 so it is picked up on the way
 * back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectsTest {

    @Test
    public void wallsFireHealthPackAndTheView() {
        Game.toMenu("ninja.jad", false);
        Game.newGame(0);
        Game.level(4);
        KeyQueue p = GameLevel.player;
        Game.hold(52, 10);
        // After ten ticks of key 52 the player rests with hitLeft at 60 and y at 214, and the
        // camera is still at 0.
        assertEquals(60, p.hitLeft);
        assertEquals(214, p.y);
        assertEquals(0, GameLevel.cameraX);

        while (p.hitRight < 310) {
            Game.hold(54, 2);
        }
        assertTrue(GameLevel.cameraX > 100);
        int full = p.maxHealth;
        boolean shook = false;
        // Polls up to 60 times, 50 ms apart, until health drops, and remembers whether any trigger
        // fired during the wait.
        for (int i = 0; i < 60 && p.health == full; i++) {
            shook = shook || GameLevel.anyTriggered;
            Game.pause(50);
        }
        assertTrue(shook || GameLevel.anyTriggered);
        assertTrue(p.health < full);
        int hurt = p.health;
        int shurikens = GameLevel.shurikens;
        // the body's boxes are as high as the frame says: a heart 10 px over the head stays
        Hazard heart = null;
        int objects = 0;
        // Counts nodes while walking the list, so the count can be checked against size. The last
        // node whose extra is 4 becomes the heart.
        for (ListNode n = GameLevel.savedBackList.head; n != null; n = n.next, objects++) {
            if (n.item.extra == 4) {
                heart = (Hazard) n.item;
            }
        }
        assertEquals(objects, GameLevel.savedBackList.size);
        heart.y = p.y - 48;
        while (p.x < 500) {
            Game.hold(54, 3);
        }
        assertTrue(p.health <= hurt);
        assertEquals(shurikens + 2, GameLevel.shurikens);
        hurt = p.health;
        heart.y = 210;
        while (p.x > 400) {
            Game.hold(52, 3);
        }
        // The heart restores 60 but is capped at maxHealth: with 150 max and 120 health the result
        // is 150, not 180.
        assertEquals(Math.min(full, hurt + 60), p.health);
        assertTrue(GameLevel.cameraX <= GameLevel.boundsRight - GameLevel.viewWidth);
    }
}
