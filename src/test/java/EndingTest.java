/*
 * Beats the last boss twice: the first time a rank-1 score asks for a name, typed by multi-tap,
 * then stored in the record store and sent to the stub online table. The second time the table
 * already holds better scores, so the ending goes back to the main menu without asking for a name.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndingTest {

    /** Plays level 4 to the boss's fall, the boss weakened, and waits for the first ending screen. */
    static void beatTheLastBoss(long score) {
        Game.level(4);
        Lobby boss = null;
        // Scans the saved enemies and keeps the last one marked as boss.
        for (ListNode n = GameLevel.savedEnemyList.head; n != null; n = n.next) {
            if (((Lobby) n.item).isBoss) {
                boss = (Lobby) n.item;
            }
        }
        GameLevel.score = score;
        GameLevel.player.x = boss.hitLeft - 45;
        Game.pause(500);
        // Leaves the boss one health, so a single landed blow fells it.
        boss.health = 1;
        FightTest.beat(boss);
        Game.waitFor(() -> Application.messageScreen.text != null && Application.messageScreen.text.startsWith(Localization.getString(43)));
    }

    @Test
    public void theBossWinsTheGameThenTheNameGoesIntoTheRecords() throws Exception {
        // Starts the stub records server before the game, so the online submit later has somewhere
        // to go.
        OnlineRecordsTest.serve();
        Game.toMenu("ninja.jad", false);
        Game.newGame(0);
        beatTheLastBoss(5000);
        assertSame(Application.messageScreen, GameCanvas.currentScreen);
        // The two ending pages show pictures 12 and 13 in turn.
        assertSame(Assets.getImage(12), Application.messageScreen.image);
        Game.key(Game.FIRE);
        assertSame(Assets.getImage(13), Application.messageScreen.image);
        assertTrue(Application.messageScreen.text.endsWith(Localization.getString(44)));
        Game.key(Game.FIRE);
        long score = GameLevel.score;
        // The score started at 5000 and must have grown past 6000 by the end of the level.
        assertTrue(score > 6000);
        assertEquals(Localization.getString(46) + score + ".\n" + Localization.getString(48) + "1" + Localization.getString(49),
                Application.messageScreen.text);
        Game.key(Game.FIRE);

        // The name box opens filled with string 56; a tap on right soft deletes one character, and
        // holding it for 1.3 seconds clears the whole text, which hides the OK command.
        TextInput name = Application.inputBox;
        assertSame(name, GameCanvas.currentScreen);
        assertEquals(Localization.getString(56), name.text2);
        assertSame(Localization.getString(50), name.text);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(Localization.getString(56).length() - 1, name.text2.length());
        Game.press(Game.RIGHT_SOFT);
        Game.pause(1300);
        Game.release(Game.RIGHT_SOFT);
        assertEquals("", name.text2);
        assertNull(name.commands[0]);
        // Alternating keys 2 and 3 type a and d, and the right-soft tap then deletes the last
        // character.
        for (int i = 0; i < 8; i++) {
            Game.key(50 + i % 2);
        }
        Game.key(50);
        Game.key(Game.RIGHT_SOFT);
        assertEquals("adadada", name.text2);
        Game.press(Game.RIGHT_SOFT);
        Game.pause(1300);
        Game.release(Game.RIGHT_SOFT);
        // On the phone keypad, two taps of 5 give k and three taps of 6 give o; each 900 ms pause
        // commits the letter.
        Game.key(53);
        Game.key(53);
        Game.pause(900);
        Game.key(54);
        Game.key(54);
        Game.key(54);
        Game.pause(900);
        assertEquals("ko", name.text2);
        assertSame(Application.okCommand, name.commands[0]);
        Game.key(Game.LEFT_SOFT);
        assertSame(Application.slotList, GameCanvas.currentScreen);
        assertTrue(Application.slotList.text.contains("-1-\n|ko\n" + score + "\n"));
        // The local table is kept in the record store "rscores", with the name in UTF-8.
        RecordStore records = RecordStore.openRecordStore("rscores", false);
        assertTrue(new String(records.getRecord(1), "UTF-8").contains("ko"));
        records.closeRecordStore();

        Game.key(Game.FIRE);
        assertSame(Localization.getString(38), Application.confirmScreen.text);
        Game.key(Game.LEFT_SOFT);
        // Lets the stub server answer, so the submit can finish and the result screen can show.
        OnlineRecordsTest.answers.release();
        Game.waitFor(() -> GameCanvas.currentScreen == Application.resultScreen);
        assertEquals("ko", ScoreSubmitter.nick);
        assertEquals(score, ScoreSubmitter.score);
        Game.key(Game.FIRE);
        assertTrue(Application.slotList.text.contains("|ko\n" + score));
        Game.key(Game.FIRE);

        // Four scores of 99999 fill the table ahead of the second win's score of 0, so no name is
        // asked for.
        for (int i = 0; i < 4; i++) {
            Application.slotList.addScore("best", 99999);
        }
        beatTheLastBoss(0);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertTrue(Application.messageScreen.text.endsWith(Localization.getString(47)));
        Game.key(Game.FIRE);
        assertSame(Application.menuState, GameCanvas.currentScreen);
        assertSame(Application.mainMenuItems, Application.menuState.items);
    }
}
