import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesCountsAViewShowsTheConfigAndOpensItsUrl() {
        Game.toMenu("ninja.jad", false);
        assertTrue(ScoreSubmitter.configLoaded);
        assertEquals(59, Application.mainMenuItems[4]);
        assertEquals("More games", ScoreSubmitter.pubName);
        long views = ScoreSubmitter.pubView;
        Game.choose(59);
        assertEquals(views + 1, ScoreSubmitter.pubView);
        assertSame(Application.loadingScreen, GameCanvas.currentScreen);
        assertNotNull(Application.loadingScreen.image);
        assertEquals("More games\n\n", Application.loadingScreen.text.substring(0, 12));
        assertTrue(Application.loadingScreen.text.endsWith(ScoreSubmitter.pubTitle));
        assertSame(Application.aboutCommand, Application.loadingScreen.commands[0]);
        assertNotNull(Application.midiPlayer);

        Game.key(Game.LEFT_SOFT);
        assertEquals(1, ScoreSubmitter.pubAction);
        Game.key(Game.RIGHT_SOFT);
        assertSame(Application.menuState, GameCanvas.currentScreen);
    }
}
