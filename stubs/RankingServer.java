// Stand-in for the game's online ranking server (regmochi.php), which can't be had here.
// Run as `java stubs/RankingServer.java PORT`; it listens on 127.0.0.1:PORT and keeps its
// entries in memory, by the user key l. The game reaches it through -Dhttp.proxyHost/Port.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RankingServer {
    public static void main(String[] args) throws Exception {
        Map<String, String[]> entries = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/boxon/php/regmochi.php", exchange -> {
            Map<String, String> q = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String name = q.getOrDefault("p", ""), key = q.getOrDefault("l", ""), score = q.getOrDefault("s", "");
            String reply;
            if (name.isEmpty() || key.isEmpty() || !score.matches("-?\\d+")) {
                reply = "9";
            } else {
                synchronized (entries) {
                    reply = entries.containsKey(key) ? "1" : "0";
                    entries.put(key, new String[] {name, q.getOrDefault("c", ""), score});
                }
            }
            System.out.println("regmochi " + q + " -> " + reply);
            byte[] body = reply.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("ranking stand-in on 127.0.0.1:" + args[0]);
    }
}
