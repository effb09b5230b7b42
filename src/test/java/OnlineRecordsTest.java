/*
 * Runs ScoreServer's handler behind a local HTTP server on port 8642, where each request waits
 * until a test releases a permit. This lets the game's waiting state be seen before the reply
 * arrives. The test submits a first score and checks the welcome message, the marked table and the
 * id kept in the Code record store. It then adds a rival over plain HTTP and rechecks the ranking.
 * A final hand-built reply checks how a message starting with a line break is split into lines.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Semaphore;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.ScoreServer;

public class OnlineRecordsTest {

    /**
     * Starts with no permits, and each handler call takes one, so each release lets one request
     * through.
     */
    static final Semaphore answers = new Semaphore(0);

    /** The score server stand-in on the .jad's port, answering one request each time a test allows it. */
    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/records", exchange -> {
            answers.acquireUninterruptibly();
            scores.handle(exchange);
        });
        server.start();
        return server;
    }

    static void openOnlineRecords() {
        // Chooses 15 first only when the main menu is showing; from the submenu, 17 is chosen
        // directly.
        if (Application.menuState.items == Application.mainMenuItems) {
            Game.choose(15);
        }
        Game.choose(17);
        // The request is now in flight but cannot finish, because no permit has been released yet.
        Game.waitFor(() -> Application.waiting);
        assertSame(Application.cancelCommand, Application.menuState.commands[1]);
    }

    @Test
    public void messageThenTableWithThePlayerMarkedAndTheIdKept() throws Exception {
        HttpServer server = serve();
        Game.toMenu("ninja.jad", false);
        Application.slotList.addScore("Ann", 500);
        openOnlineRecords();
        answers.release();
        Game.waitFor(() -> GameCanvas.currentScreen == Application.resultScreen);
        assertEquals("Welcome! You are player 1.", Application.resultScreen.text);
        Game.key(Game.FIRE);
        assertSame(Application.slotList, GameCanvas.currentScreen);
        // The | before Ann marks the player's own row.
        assertEquals(Localization.getString(17) + "\n\n-1-\n|Ann\n500\n", Application.slotList.text);
        RecordStore code = RecordStore.openRecordStore("Code", false);
        // The first record of Code holds, as a long, the id 1 the server gave on the first
        // request.
        assertEquals(1, new java.io.DataInputStream(new java.io.ByteArrayInputStream(code.getRecord(1))).readLong());
        code.closeRecordStore();
        Game.key(Game.FIRE);

        HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:8642/records").openConnection();
        other.setDoOutput(true);
        // Bob sends id 0, so the server gives him id 2. His 900 ranks him above Ann's 500.
        new DataOutputStream(other.getOutputStream()).writeUTF("ID=0\nscore=900\nnick=Bob\n");
        answers.release();
        assertEquals(200, other.getResponseCode());

        openOnlineRecords();
        answers.release();
        Game.waitFor(() -> GameCanvas.currentScreen == Application.slotList);
        assertEquals(Localization.getString(17) + "\n\n-1-\nBob\n900\n\n-2-\n|Ann\n500\n", Application.slotList.text);
        Game.key(Game.FIRE);

        // a message that starts with a line break shows from its second line
        server.stop(0);
        HttpServer news = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        news.createContext("/records", exchange -> {
            answers.acquireUninterruptibly();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same layout ScoreServer writes: a short, the message, then five longs (id, top
            // count, row count, rank base, rank gap), with no rows following.
            out.writeShort(0);
            out.writeUTF("\nSeason two");
            out.writeLong(1);
            out.writeLong(0);
            out.writeLong(0);
            out.writeLong(0);
            out.writeLong(0);
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        news.start();
        openOnlineRecords();
        answers.release();
        Game.waitFor(() -> GameCanvas.currentScreen == Application.resultScreen);
        // The leading newline gives an empty first line, and the text lands on the second.
        assertArrayEquals(new String[] { "", "Season two" }, Application.resultScreen.lines);
    }
}
