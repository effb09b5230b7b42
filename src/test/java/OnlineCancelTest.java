/*
 * Cancels a pending online-records request and checks the menu returns at once. The reply,
 * released afterwards, must never open a result screen. With the server stopped, the same entry
 * shows string 58.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineCancelTest {

    @Test
    public void cancelHidesTheLateAnswerAndNoServerSaysCouldNotSend() throws Exception {
        HttpServer server = OnlineRecordsTest.serve();
        Game.toMenu("ninja.jad", false);
        OnlineRecordsTest.openOnlineRecords();
        Game.key(Game.RIGHT_SOFT);
        assertFalse(Application.waiting);
        assertSame(Application.menuState, GameCanvas.currentScreen);
        // The permit is released only after the cancel, so the answer comes late. Waiting until
        // busy clears makes sure the late reply was handled.
        OnlineRecordsTest.answers.release();
        Game.waitFor(() -> !ScoreSubmitter.busy);
        assertSame(Application.menuState, GameCanvas.currentScreen);
        assertNull(Application.resultScreen);

        server.stop(0);
        Game.choose(17);
        Game.waitFor(() -> GameCanvas.currentScreen == Application.resultScreen);
        assertEquals(Localization.getString(58), Application.resultScreen.text);
        Game.key(Game.FIRE);
        assertSame(Application.menuState, GameCanvas.currentScreen);
    }
}
