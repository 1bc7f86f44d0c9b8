// Stand-in for the game's online ranking server (not the real one): a small HTTP server that
// takes the Score screen's POST (name, XOR-encoded score and check value), refuses a score whose
// check value is wrong, keeps each name's best score in memory and answers with the player's rank.
// Run it with: java stubs/RankingServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RankingServer {

    // The score protocol's key, the same as in Score.xorEncode.
    private static final byte[] KEY = "MonkeyBanana ranking key: 8 names, 4 stages, 1 bonus!".getBytes(StandardCharsets.US_ASCII);

    private final Map<String, Integer> entries = new ConcurrentHashMap<>();
    private final HttpServer server;

    public RankingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", this::register);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Integer scoreOf(String name) {
        return entries.get(name);
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String name = form.get("name");
        String score = decode(form.get("score"));
        String check = decode(form.get("check"));
        if (name == null || score == null || check == null || !score.matches("\\d{1,9}")
                || !check.equals(String.valueOf(checksum(score)))) {
            answer(exchange, 400, "Refused: the score and its check value don't match.");
            return;
        }
        int value = Integer.parseInt(score);
        entries.merge(name, value, Math::max);
        int best = entries.get(name);
        long rank = 1 + entries.values().stream().filter(other -> other > best).count();
        answer(exchange, 200, name + ": rank " + rank + " of " + entries.size() + " (" + best + ")");
    }

    // XOR with the key, whose index wraps after 50 as in Score.xorEncode
    private static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        byte[] data = encoded.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % 51];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    // Score.checksum's rule: 37 plus the bytes of the digits, back to 0 past 99999999
    private static int checksum(String digits) {
        int ck = 37;
        for (byte b : digits.getBytes(StandardCharsets.UTF_8)) {
            ck += b;
            if (ck > 99999999) {
                ck = 0;
            }
        }
        return ck;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        RankingServer server = new RankingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ranking stand-in on http://localhost:" + server.port() + "/score");
    }
}
