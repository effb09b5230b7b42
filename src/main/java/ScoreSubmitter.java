import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Submits player scores to the high-score server over HTTP.
 * <p>
 * The class keeps the networking state as static fields (server URL, local
 * player ID, nickname, last score, promotion data, leaderboard rows, etc.) and
 * persists part of it in the "Code" record store
 * (see {@link #loadState()} / {@link #saveState()}).
 * <p>
 * The request is performed on a worker thread ({@link #run()}), started from
 * {@link #submit(String, long)}.
 */
public final class ScoreSubmitter implements Runnable {
    public static String serverUrl;      // base URL of the scoreboard server (from app property "G4RT-Net")
    public static long playerId;         // player identifier handed back by the server
    public static String nick;           // current player nickname
    public static long score;            // score being submitted
    public static String statusMessage;  // message from the server, or the error of the last request
    public static long pubId;            // id of the current promotion
    public static long pubView;          // promotion impression counter
    public static long pubAction;        // promotion URL activation counter
    // Leaderboard data returned by the server:
    public static long topCount;
    public static long rankBase;
    public static long rankGap;
    public static String[][] leaderboard; // rows of [rank, text, text]
    public static String pubName;
    public static String pubTitle;
    public static String pubUrl;
    public static String pubDescription;
    public static byte[] pubImage;
    public static byte[] pubMusic;
    public static boolean configLoaded;
    /**
     * Set before the worker starts and cleared only at the end of run, after the result is shown.
     */
    public static boolean busy = false;       // a submission is in flight
    public static boolean cancelled = false;  // UI asked not to show the result of the current request

    /**
     * Sends a text message using the wireless messaging API.
     *
     * @param phoneNumber
     *            recipient phone number
     * @param body
     *            message text
     * @return {@code true} if the message was sent, {@code false} on any error
     */
    public static final boolean sendSms(String phoneNumber, String body) {
        try {
            String target = "sms://" + phoneNumber;
            MessageConnection connection = (MessageConnection) Connector
                    .open(target);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(target);
            message.setPayloadText(body);
            connection.send(message);
            connection.close();
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Starts an asynchronous score submission for the given name and score.
     * Spawns a worker thread that posts the score to the server and notifies
     * the UI when the response arrived. If a submission is already in flight,
     * only requests a redraw.
     * 
     * @param nameText
     *            name typed by the player (or {@code null} to keep the
     *            previously stored nickname)
     * @param submittedScore
     *            score to submit
     */
    public static final void submit(String nameText, long submittedScore) {
        // Cleared even when a request is already running, so the running request's result will be
        // shown.
        cancelled = false;
        if (busy) {
            Application.setWaiting(true);
            return;
        }
        if (nameText != null) {
            nick = nameText;
        }
        score = submittedScore;
        // busy is set before start(), so a second submit finds it set and does not start another
        // worker.
        Thread thread = new Thread(new ScoreSubmitter());
        busy = true;
        thread.start();
    }

    /**
     * Persists {@code payload} under the given record store name, overwriting
     * the most recently written record if the store already contains data
     * (used to keep single-record "state" stores).
     *
     * @param payload
     *            serialized record bytes
     * @param storeName
     *            record store name
     */
    public static final void saveRecord(byte[] payload, String storeName) {
        try {
            RecordStore store = RecordStore
                    .openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                // Record IDs grow from 1, so getNextRecordID() - 1 is the last added ID, e.g. 1
                // after one addRecord. The store thus keeps a single record that is overwritten.
                store.setRecord(store.getNextRecordID() - 1, payload, 0,
                        payload.length);
            } else {
                store.addRecord(payload, 0, payload.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the currently configured promotion URL with the platform browser
     * and closes the game, provided a browser could actually be invoked.
     * Also bumps the promotion activation counter and stores it.
     *
     * @return {@code true} if the browser was launched and the application
     *         was destroyed
     */
    public static final boolean openUrlAndExit() {
        try {
            // If pubUrl is null because no config was loaded, this throws and the method returns
            // false.
            if (pubUrl.length() > 0) {
                // The activation is counted and saved before the browser call, so it is kept even
                // if the request fails.
                pubAction++;
                saveState();
                // In MIDP, true means the app must exit before the request can go ahead, so
                // exiting happens only then.
                if (Application.instance.platformRequest(pubUrl)) {
                    Application.instance.destroyApp(true);
                    Application.instance.notifyDestroyed();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Serializes the player id, nickname, impression counter, URL activation
     * counter and promotion id into the "Code" record store.
     */
    public static final void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order must match loadState: long, UTF, long, long, long.
            out.writeLong(playerId);
            // writeUTF cannot take null, so a missing nick is stored as "".
            out.writeUTF(nick == null ? "" : nick);
            out.writeLong(pubView);
            out.writeLong(pubAction);
            out.writeLong(pubId);
            saveRecord(bytes.toByteArray(), "Code");
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the last record of the given store.
     *
     * @param storeName
     *            record store name
     * @return the last record of the requested store, or null when absent or
     *         on error
     */
    public static final byte[] loadRecord(String storeName) {
        try {
            RecordStore store = RecordStore
                    .openRecordStore(storeName, true);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                // Reads the record written last, as in saveRecord.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Loads the promotion configuration. The data is taken first from the
     * "run" record store (the last configuration received from the server)
     * and falls back to the embedded "/pub.dat" resource. Does nothing once
     * loaded.
     */
    public static final void loadConfig() {
        if (configLoaded) {
            return;
        }
        DataInputStream in = null;
        try {
            byte[] data = loadRecord("run");
            // A server-sent configuration takes precedence. An empty or unreadable one falls back
            // to the bundled resource.
            if (data != null && data.length > 0) {
                in = new DataInputStream(new ByteArrayInputStream(data));
            }
        } catch (Exception ignored) {
        }
        try {
            if (in == null) {
                InputStream resource = Application.instance
                        .getClass().getResourceAsStream("/pub.dat");
                if (resource != null) {
                    in = new DataInputStream(resource);
                }
            }
        } catch (Exception ignored) {
        }
        // If both sources fail, in is null and the read throws. configLoaded stays false, so a
        // later call tries again.
        try {
            pubId = in.readLong();
            pubName = in.readUTF();
            pubTitle = in.readUTF();
            // Fields that are not kept must still be read so the later fields stay aligned.
            in.readUTF();
            in.readUTF();
            pubUrl = in.readUTF();
            in.readUTF();
            in.readUTF();
            pubDescription = in.readUTF();
            // Lengths are signed shorts, so at most 32767 bytes. A negative length throws and
            // leaves the config unloaded.
            pubImage = new byte[in.readShort()];
            if (pubImage.length > 0) {
                in.readFully(pubImage);
            }
            pubMusic = new byte[in.readShort()];
            if (pubMusic.length > 0) {
                in.readFully(pubMusic);
            }
            in.close();
            configLoaded = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Worker body performing the POST to the score server. Sends the locally
     * kept state (player id, score, nickname, promotion counters), reads the
     * response (optional new promotion configuration, status message, player
     * id and leaderboard rows), stores the state back and reports the result
     * to the UI unless cancelled.
     */
    public final void run() {
        Application.setWaiting(true);
        loadState();
        // Status codes: 3 for an empty message with a valid id, 2 for a server message, 0 when the
        // id is -1, and 1 on any exception.
        int status = 3;
        try {
            DataInputStream in = null;
            HttpConnection connection = (HttpConnection) Connector
                    .open(serverUrl, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection
                    .openDataOutputStream();
            // The whole body is one writeUTF: a two-byte length prefix, then key=value lines
            // separated by '\n'. It is limited to 65535 encoded bytes.
            out.writeUTF(new StringBuffer().append("ID=").append(playerId)
                    .append('\n').append("score=").append(score).append('\n')
                    .append("nick=").append(nick).append('\n').append("pubId=")
                    .append(pubId).append('\n').append("pubView=")
                    .append(pubView).append('\n').append("pubAction=")
                    .append(pubAction).append('\n').append("пока")
                    .toString());
            in = connection.openDataInputStream();
            // On "100 Continue" skip header lines up to the empty line
            if (connection.getResponseCode() == 100) {
                StringBuffer headerLine = new StringBuffer();
                for (int ch = in.read(); ch >= 0; ch = in.read()) {
                    headerLine.append((char) ch);
                    if (ch == '\n') {
                        // A line of exactly two characters, such as "\r\n", is the blank line that
                        // ends the headers.
                        if (headerLine.length() == 2) {
                            break;
                        }
                        headerLine = new StringBuffer();
                    }
                }
            }
            // Response layout: a short asset length, the asset bytes, a UTF message, a long player
            // id, then the leaderboard header and rows unless the id is -1.
            short assetLen = in.readShort();
            // Once a response is being read, the counters restart. They are saved even if a later
            // read fails.
            pubView = 0;
            pubAction = 0;
            if (assetLen > 0) {
                byte[] asset = new byte[assetLen];
                in.readFully(asset);
                saveRecord(asset, "run");
                // A new configuration replaces the stored one. pubId is zeroed and configLoaded
                // cleared, so loadConfig rereads it from the "run" store.
                pubId = 0;
                configLoaded = false;
                loadConfig();
            }
            statusMessage = in.readUTF();
            if (statusMessage.length() > 0) {
                status = 2;
            }
            long newPlayerId = in.readLong();
            // -1 means no leaderboard follows. The previous playerId and leaderboard are kept.
            if (newPlayerId == -1) {
                status = 0;
            } else {
                playerId = newPlayerId;
                topCount = in.readLong();
                long rows = in.readLong();
                rankBase = in.readLong();
                rankGap = in.readLong();
                // rows arrives as a long and is bounded so the int loop counter can reach it. A
                // negative count is rejected.
                if (rows < 0 || rows > Integer.MAX_VALUE) {
                    throw new IOException("rows=" + rows);
                }
                Vector rowList = new Vector();
                for (int i = 0; i < rows; i++) {
                    String[] row = new String[3];
                    // The first topCount rows are ranked 1, 2, ...; later rows continue from
                    // rankBase - rankGap. Example: topCount 3, rankBase 50, rankGap 3 gives row 3
                    // rank 50 - 3 + 3 + 1 = 51.
                    row[0] = String.valueOf(i < topCount ? i + 1
                            : rankBase - rankGap + i + 1L);
                    row[1] = in.readUTF();
                    row[2] = in.readUTF();
                    rowList.addElement(row);
                }
                // Replaced only after every row is read, so a failure partway through keeps the
                // previous leaderboard.
                leaderboard = new String[rowList.size()][];
                rowList.copyInto(leaderboard);
            }
            connection.close();
        } catch (Exception error) {
            // The exception text becomes the message shown with status 1.
            statusMessage = error.toString();
            status = 1;
        }
        // Saved on success and on failure alike.
        saveState();
        Application.setWaiting(false);
        // busy is cleared only after showResult, so a submit during the result display still sees
        // the request as running.
        if (!cancelled) {
            Application.showResult(status);
        }
        busy = false;
    }

    /**
     * Loads the promotion configuration, counts one promotion impression and
     * persists the state.
     */
    public static final void countView() {
        loadConfig();
        pubView++;
        saveState();
    }

    /**
     * Restores the persisted player/promotion state from the record store
     * and resolves the server URL property. Only does work the first time
     * ({@code serverUrl} still unset).
     */
    public static final void loadState() {
        // serverUrl serves as the loaded flag. If the property is absent it stays null, and the
        // record is reread on every call.
        if (serverUrl != null) {
            return;
        }
        serverUrl = Application.instance.getAppProperty("G4RT-Net");
        try {
            byte[] data = loadRecord("Code");
            if (data != null && data.length > 0) {
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(data));
                // The read order matches saveState.
                playerId = in.readLong();
                nick = in.readUTF();
                pubView = in.readLong();
                pubAction = in.readLong();
                pubId = in.readLong();
                in.close();
            }
        } catch (Exception ignored) {
        }
    }
}
