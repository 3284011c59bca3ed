// Stand-in for the metrics (insights) collector (see the class comment).
package sr.pago.sdk.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the metrics (insights) collector that NewRelicReporter posts events to, run on
 * 127.0.0.1 by tests and the example app. It takes POST .../events with the "X-Insert-Key" header:
 * a JSON object event under the right key is stored and answered {"success":true,"uuid":...}; a
 * wrong key (HTTP 403), an empty event (HTTP 400) or another path (HTTP 404) is answered
 * {"error":{"message":...}}, the body the SDK reads as BaseResponse&lt;ErrorRS&gt;.
 */
public final class InsightsCollector extends LoopbackServer {

    private final String insertKey;
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();

    /** @param insertKey the only "X-Insert-Key" value accepted */
    public InsightsCollector(String insertKey) {
        this.insertKey = insertKey;
    }

    /** The base URL to give the SDK as sr_pago_insights_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The events accepted so far, oldest first. */
    public List<JsonObject> getEvents() {
        return new ArrayList<>(events);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JsonElement event = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        JsonObject body = new JsonObject();
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/events")) {
            status = 404;
        } else if (!insertKey.equals(exchange.getRequestHeaders().getFirst("X-Insert-Key"))) {
            status = 403;
        } else if (!event.isJsonObject() || event.getAsJsonObject().size() == 0) {
            status = 400;
        } else {
            events.add(event.getAsJsonObject());
            body.addProperty("success", true);
            body.addProperty("uuid", UUID.randomUUID().toString());
        }
        if (status != 200) {
            JsonObject error = new JsonObject();
            error.addProperty("message", status == 404 ? "Recurso no encontrado" : status == 403 ? "Clave de inserción inválida" : "Evento vacío");
            body.add("error", error);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
