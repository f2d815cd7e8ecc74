/*
 * Stand-in for the backend server, which can't be had here: a JDK HttpServer on 127.0.0.1 that
 * answers the configuration, runs a plain exchange auction and keeps the events it receives. It is
 * not part of the library.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer implements AutoCloseable {

    private final HttpServer server;
    private final String configurationFile;
    // What POST /events received, in order.
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final AtomicInteger mediateRequests = new AtomicInteger();
    // GET /mediate answers 503 this many times before it answers the file.
    public final AtomicInteger mediateFailures = new AtomicInteger();

    /**
     * Serves on the given port (0 for any free one). The file's "{{server}}" becomes this server's
     * address, so a marketplace_url can point at it.
     */
    public StandInServer(int port, String configurationFile) throws IOException {
        this.configurationFile = configurationFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mediate", this::mediate);
        server.createContext("/auction", this::auction);
        server.createContext("/events", this::event);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void mediate(HttpExchange exchange) throws IOException {
        mediateRequests.incrementAndGet();
        if (mediateFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            answer(exchange, 503, "");
            return;
        }
        String configuration = new String(Files.readAllBytes(Paths.get(configurationFile)), StandardCharsets.UTF_8);
        answer(exchange, 200, configuration.replace("{{server}}", url()));
    }

    // The first programmatic network of the request wins; without one there is no bid.
    private void auction(HttpExchange exchange) throws IOException {
        JSONArray networks = body(exchange).optJSONArray("networks");
        JSONObject answer = new JSONObject();
        if (networks != null && networks.length() > 0) {
            JSONObject first = networks.optJSONObject(0);
            try {
                answer.put("winner", new JSONObject()
                        .put("network", first.optString("name"))
                        .put("instance_id", first.optString("instance_id"))
                        .put("demand_source", "exchange"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        answer(exchange, 200, answer.toString());
    }

    private void event(HttpExchange exchange) throws IOException {
        events.add(body(exchange));
        answer(exchange, 200, "");
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
