/*
 * Plays on difficulty 1 and opens the pause menu with the right soft key. From there it checks
 * each entry: continue keeps the position, settings comes back with its entry selected, 18 shows
 * string 53, and a confirmed restart puts the player back at startX. Quitting writes one record to
 * Save, which the play entry then offers to continue with the same x, score and difficulty.
 * Choosing a new game after confirming deletes that record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseSaveTest {

    static int saves() throws Exception {
        // Create is true, so a store that does not exist yet counts as zero records.
        RecordStore save = RecordStore.openRecordStore("Save", true);
        int n = save.getNumRecords();
        save.closeRecordStore();
        return n;
    }

    static void pauseMenu() {
        Game.key(Game.RIGHT_SOFT);
        assertSame(Application.menuState, GameCanvas.currentScreen);
    }

    @Test
    public void pauseMenuThenContinueTheSavedGameOrStartANewOne() throws Exception {
        Game.toMenu("ninja.jad", false);
        Game.newGame(1);
        KeyQueue p = GameLevel.player;
        // Health starts low, so ending above 130 shows health was gained on the way to x 290.
        p.health = 100;
        while (p.x < 290) {
            Game.hold(54, 3);
        }
        assertTrue(p.health > 130);
        int x = p.x;

        pauseMenu();
        assertArrayEquals(new int[] { 24, 26, 19, 18, 20 }, Application.menuState.items);
        Game.choose(24);
        assertSame(Application.instance.gameScreen, GameCanvas.currentScreen);
        assertEquals(x, p.x);
        pauseMenu();
        Game.choose(19);
        assertSame(Application.settingsItems, Application.menuState.items);
        Game.key(Game.RIGHT_SOFT);
        assertArrayEquals(new int[] { 24, 26, 19, 18, 20 }, Application.menuState.items);
        assertEquals(19, Application.menuState.items[Application.menuState.selected]);
        Game.choose(18);
        assertSame(Localization.getString(53), Application.messageScreen.text);
        Game.key(Game.FIRE);
        Game.choose(26);
        assertSame(Localization.getString(36), Application.confirmScreen.text);
        Game.key(Game.LEFT_SOFT);
        assertSame(Application.instance.gameScreen, GameCanvas.currentScreen);
        assertEquals(p.startX, p.x);
        while (p.x < 290) {
            Game.hold(54, 3);
        }
        x = p.x;
        // A score set just before quitting must come back when the save is loaded.
        GameLevel.score = 777;

        pauseMenu();
        Game.choose(20);
        assertSame(Localization.getString(35), Application.confirmScreen.text);
        Game.key(Game.LEFT_SOFT);
        assertSame(Application.mainMenuItems, Application.menuState.items);
        assertEquals(1, saves());

        // Zeroed so that the later 777 can only come from the loaded save.
        GameLevel.score = 0;
        Game.choose(14);
        // With a save present, the play entry offers 24 and 25 instead of the three difficulties.
        assertArrayEquals(new int[] { 24, 25 }, Application.menuState.items);
        Game.choose(24);
        Game.play();
        KeyQueue q = GameLevel.player;
        assertEquals(x, q.x);
        assertEquals(777, GameLevel.score);
        assertEquals(1, Lobby.difficulty);
        q.health = 100;
        Game.hold(54, 3);
        assertTrue(q.health <= 100);

        pauseMenu();
        Game.choose(20);
        Game.key(Game.LEFT_SOFT);
        Game.choose(14);
        Game.choose(25);
        assertSame(Localization.getString(37), Application.confirmScreen.text);
        Game.key(Game.LEFT_SOFT);
        // Confirming returns to the difficulty list and the save is gone.
        assertArrayEquals(new int[] { 21, 22, 23 }, Application.menuState.items);
        assertEquals(0, saves());
    }
}
