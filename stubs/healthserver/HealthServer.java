/*
 * Stand-in for the battery health server, which can't be had here. It takes the SDK's POST
 * {device_name, device_health:[...]}, keeps and prints each body it got, and answers {"status":1}
 * for a well-formed body and {"status":0} for a malformed one.
 *
 * Run it on its own: mvn -q compile exec:java -Dexec.mainClass=healthserver.HealthServer -Dexec.args=8080
 */
package healthserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HealthServer {

    private final HttpServer server;
    private final List<JsonObject> received = new ArrayList<>();

    /**
     * Listens on 127.0.0.1 at this port (0 picks a free one) for POSTs to any path.
     */
    public HealthServer(int port) throws java.io.IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject health = parse(body);
            int status = health == null ? 0 : 1;
            if (health != null) {
                synchronized (received) {
                    received.add(health);
                }
            }
            System.out.println("HealthServer " + exchange.getRequestURI() + " status " + status + ": " + body);
            byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The well-formed bodies received so far, oldest first.
     */
    public List<JsonObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the body when it is an object with a string device_name and an array device_health of
     * objects, else null
     */
    private static JsonObject parse(String body) {
        try {
            JsonObject health = JsonParser.parseString(body).getAsJsonObject();
            if (!health.get("device_name").getAsJsonPrimitive().isString())
                return null;
            for (JsonElement record : health.get("device_health").getAsJsonArray()) {
                if (!record.isJsonObject())
                    return null;
            }
            return health;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HealthServer server = new HealthServer(port);
        System.out.println("HealthServer listening on http://127.0.0.1:" + server.getPort());
    }
}
