// Stand-in for the game's score server: a plain HTTP server on this machine that speaks the protocol
// of ScoreSubmitter. It keeps the best score of each player it is sent, gives a new player id for
// id 0, and answers the table computed from what it holds: the top rows, then the rows around the
// player, with the player's row marked.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {

    /** Rows always shown at the top of the table. */
    static final int TOP = 3;

    private final Map<Long, String> nicks = new HashMap<>();
    private final Map<Long, Long> best = new HashMap<>();
    private long lastId;

    /** Serves on the host, port and path of the URL given (the .jad's G4RT-Net). */
    public static void main(String[] args) throws IOException {
        URI url = URI.create(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), new ScoreServer());
        server.start();
        System.out.println("score server on " + url);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String line : new DataInputStream(exchange.getRequestBody()).readUTF().split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        long id = Long.parseLong(fields.get("ID"));
        String nick = fields.get("nick");
        long score = Long.parseLong(fields.get("score"));
        String message = "";
        if (id == 0) {
            id = ++lastId;
            message = "Welcome! You are player " + id + ".";
        }
        if (score > 0 && (!best.containsKey(id) || best.get(id) < score)) {
            best.put(id, score);
            nicks.put(id, nick);
        }

        List<Long> order = new ArrayList<>(best.keySet());
        order.sort((a, b) -> Long.compare(best.get(b), best.get(a)));
        int place = order.indexOf(id);
        List<Long> rows = new ArrayList<>();
        long topCount;
        long rankBase = 0;
        long rankGap = place;
        if (place < TOP + 2) {
            rows.addAll(order.subList(0, Math.min(order.size(), Math.max(TOP, place + 2))));
            topCount = rows.size();
        } else {
            rows.addAll(order.subList(0, TOP));
            rows.addAll(order.subList(place - 1, Math.min(order.size(), place + 2)));
            topCount = TOP;
            rankGap = TOP + 1;
            rankBase = place;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeUTF(message);
        out.writeLong(id);
        out.writeLong(topCount);
        out.writeLong(rows.size());
        out.writeLong(rankBase);
        out.writeLong(rankGap);
        for (Long row : rows) {
            out.writeUTF(nicks.get(row));
            out.writeUTF(String.valueOf(best.get(row)));
        }
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        body.write(bytes.toByteArray());
        body.close();
    }
}
