// Stand-in for the SDK's server (the sdkBaseUrl a containing app configures): JSON over HTTP on
// loopback, doing the work from what it is sent.
package com.ellavio.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clients and config come from the data file stubs/server/data/sdk-server.json; events and
 * segments are kept while it runs. GeoEndpoints adds the geofence and campaign endpoints.
 *
 * Core endpoints, below the base URL (see the SDK's ApiClient):
 * <pre>
 * POST   config                       401 unknown client; 304 when the request's lastUpdate is the
 *                                     config's lastUpdateDtm; else the data file's config. Without
 *                                     lastUpdate the device starts anew: GeoEndpoints sends it its
 *                                     geofences whole again
 * POST   events                       401 unknown client, or a device that sent no INSTALL yet;
 *                                     else {"eventReference": new reference}
 * POST   events/log                   404 unknown eventReference; else the reference
 * GET    sessions/{sessionId}/segments  {"segments": {...}}, 404 when the session has none
 * PUT    sessions/{sessionId}/segments  adds {"segments": {...}} to the session's
 * DELETE sessions/{sessionId}/segments  404 when the session has none
 * </pre>
 */
public class SdkServer {

    public interface Handler {
        Reply handle(Call call);
    }

    /**
     * A request: values of the pattern's {names}, JSON body (JsonNull when there is none).
     */
    public static final class Call {
        public final Map<String, String> params;
        public final JsonElement body;

        Call(Map<String, String> params, JsonElement body) {
            this.params = params;
            this.body = body;
        }

        /** The body as an object (empty when it is not one). */
        public JsonObject json() {
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        public String string(String member) {
            JsonElement value = json().get(member);
            return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
        }
    }

    public static final class Reply {
        public final int status;
        public final JsonElement body;

        public Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        public static Reply ok(JsonElement body) {
            return new Reply(200, body);
        }

        /** An error reply: {"errors": {member: message}}. */
        public static Reply errors(int status, String member, String message) {
            JsonObject errors = new JsonObject();
            errors.addProperty(member, message);
            JsonObject body = new JsonObject();
            body.add("errors", errors);
            return new Reply(status, body);
        }
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || pattern.length != path.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (pattern[i].startsWith("{")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
                } else if (!pattern[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final Set<String> installedDevices = new HashSet<>();
    private final Map<String, Map<String, String>> segments = new HashMap<>();
    private final GeoEndpoints geo = new GeoEndpoints();
    private final JsonObject data;
    private HttpServer http;

    private SdkServer(JsonObject data) {
        this.data = data;
    }

    /**
     * Starts a server on a free loopback port with the data file's clients and config.
     */
    public static SdkServer start() throws IOException {
        SdkServer server = new SdkServer(readData("sdk-server.json"));
        server.registerCore();
        server.geo.register(server);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/sdk/", server::serve);
        server.http.start();
        return server;
    }

    /** A JSON file of stubs/server/data. */
    public static JsonObject readData(String fileName) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File("stubs/server/data", fileName).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sdk/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Serves method + pattern (a path below the base URL; "{name}" matches one segment). A route
     * added later is tried first, so a test can answer a path its own way.
     */
    public synchronized void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** The data file's content; a change applies to the next request. */
    public JsonObject data() {
        return data;
    }

    /** Every request received, as "METHOD path body". */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Null when the request's clientId, clientCode and asset name a client of the data file,
     * else the 401 reply.
     */
    public Reply authorize(JsonObject request) {
        for (JsonElement element : data.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            if (client.get("clientId").equals(request.get("clientId"))
                    && client.get("clientCode").equals(request.get("clientCode"))
                    && request.has("asset") && client.getAsJsonArray("assets").contains(request.get("asset"))) {
                return null;
            }
        }
        return Reply.errors(401, "client", "unknown client, code or asset");
    }

    /** Keeps an event under a new reference and returns the reference. */
    public synchronized String recordEvent(JsonObject event) {
        String reference = String.format("EV-%04d", events.size() + 1);
        JsonObject stored = event.deepCopy();
        stored.addProperty("eventReference", reference);
        events.put(reference, stored);
        return reference;
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events.values());
    }

    /** The session's segments (empty when it has none). */
    public synchronized Map<String, String> segments(String sessionId) {
        Map<String, String> stored = segments.get(sessionId);
        return stored == null ? new HashMap<String, String>() : new HashMap<>(stored);
    }

    private void registerCore() {
        route("POST", "config", call -> {
            Reply unauthorized = authorize(call.json());
            if (unauthorized != null) {
                return unauthorized;
            }
            if (!call.json().has("lastUpdate")) {
                geo.forget(call.string("clientId") + "/" + call.string("deviceId"));
            }
            JsonElement config = data.get("config");
            if (config.isJsonObject() && config.getAsJsonObject().get("lastUpdateDtm").equals(call.json().get("lastUpdate"))) {
                return new Reply(304, JsonNull.INSTANCE);
            }
            return Reply.ok(config);
        });
        route("POST", "events", call -> {
            Reply unauthorized = authorize(call.json());
            if (unauthorized != null) {
                return unauthorized;
            }
            String device = call.string("clientId") + "/" + call.string("deviceId");
            synchronized (this) {
                if ("INSTALL".equals(call.string("eventType"))) {
                    installedDevices.add(device);
                } else if (!installedDevices.contains(device)) {
                    return Reply.errors(401, "device", "unknown device, send the install event first");
                }
            }
            return referenceReply(recordEvent(call.json()));
        });
        route("POST", "events/log", call -> {
            Reply unauthorized = authorize(call.json());
            if (unauthorized != null) {
                return unauthorized;
            }
            String reference = call.string("eventReference");
            synchronized (this) {
                JsonObject event = reference == null ? null : events.get(reference);
                if (event == null) {
                    return Reply.errors(404, "eventReference", "unknown event reference");
                }
                event.addProperty("logged", event.has("logged") ? event.get("logged").getAsInt() + 1 : 1);
            }
            return referenceReply(reference);
        });
        route("GET", "sessions/{sessionId}/segments", call -> {
            synchronized (this) {
                Map<String, String> stored = segments.get(call.params.get("sessionId"));
                if (stored == null) {
                    return Reply.errors(404, "session", "no segments");
                }
                JsonObject body = new JsonObject();
                JsonObject values = new JsonObject();
                stored.forEach(values::addProperty);
                body.add("segments", values);
                return Reply.ok(body);
            }
        });
        route("PUT", "sessions/{sessionId}/segments", call -> {
            synchronized (this) {
                Map<String, String> stored = segments.computeIfAbsent(call.params.get("sessionId"), id -> new LinkedHashMap<>());
                for (Map.Entry<String, JsonElement> entry : call.json().getAsJsonObject("segments").entrySet()) {
                    stored.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return Reply.ok(new JsonObject());
        });
        route("DELETE", "sessions/{sessionId}/segments", call -> {
            synchronized (this) {
                if (segments.remove(call.params.get("sessionId")) == null) {
                    return Reply.errors(404, "session", "no segments");
                }
            }
            return Reply.ok(new JsonObject());
        });
    }

    private static Reply referenceReply(String reference) {
        JsonObject body = new JsonObject();
        body.addProperty("eventReference", reference);
        return Reply.ok(body);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/sdk/".length());
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonElement body;
        try {
            body = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (JsonParseException e) {
            body = new JsonPrimitive(text);
        }

        Reply reply = null;
        List<Route> current;
        synchronized (this) {
            received.add(method + " " + path + (text.isEmpty() ? "" : " " + text));
            current = new ArrayList<>(routes);
        }
        Collections.reverse(current);
        for (Route route : current) {
            Map<String, String> params = route.match(method, path.split("/"));
            if (params != null) {
                reply = route.handler.handle(new Call(params, body));
                break;
            }
        }
        if (reply == null) {
            reply = Reply.errors(404, "path", "no endpoint " + method + " " + path);
        }

        if (reply.body.isJsonNull()) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
