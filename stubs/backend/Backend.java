// Stand-in for the analytics SDK's servers, on 127.0.0.1: config, in-app message list and HTML message, event chunks,
// SDK logs, crash logs, legacy clips and the forwarder. It answers from its own settings and a message data file,
// checks the token, inflates deflated bodies, and keeps every request it receives, parsed, for a run to read.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend implements AutoCloseable {
    /** The port that the run config asset src/test/assets/repro.config.json names. */
    public static final int PORT = 47311;

    /** Each endpoint with its method and the path of its URL in the run config. */
    public enum Endpoint {
        CONFIG("POST", "/v1/insights/config"),
        MESSAGE_LIST("GET", "/v3/internal/in_app_messages"),
        HTML_MESSAGE("GET", "/v1/internal/native/message"),
        EVENT_CHUNKS("POST", "/v2/internal/event-chunks"),
        LOGS("POST", "/v2/internal/sdk/logs"),
        CRASH_LOGS("POST", "/v2/internal/sdk/crash-logs"),
        LEGACY_CLIPS("POST", "/v2/internal/clips"),
        FORWARDER("PUT", "/v1/internal/native/forwarder");

        public final String method;
        public final String path;

        Endpoint(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }

    /** One request as it arrived, with the status it was answered. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Headers headers;
        /** The (inflated) JSON body of a POST; null for other methods and for a body that did not parse. */
        public final JSONObject body;
        public final int status;

        Received(HttpExchange exchange, Map<String, String> query, JSONObject body, int status) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = query;
            this.headers = exchange.getRequestHeaders();
            this.body = body;
            this.status = status;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        /** "user:password" from a basic Authorization header, else null. */
        public String basicAuth() {
            return decodeBasicAuth(headers);
        }
    }

    private static String decodeBasicAuth(Headers headers) {
        String value = headers.getFirst("Authorization");
        if (value == null || !value.startsWith("Basic ")) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(value.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static final class Answer {
        final int status;
        final String body;
        final String type;

        Answer(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    public final String token;
    /** The "insight" object of the config answer. */
    public final JSONObject insight = new JSONObject();
    /** The "remote_config" object of the config answer. */
    public volatile JSONObject remoteConfig = new JSONObject();
    /** Seconds the server clock runs ahead of this machine's; moves "responded_at". */
    public volatile long clockSkewSeconds = 0;
    /** "user:password" the config request must carry as basic auth; null: none is asked. */
    public volatile String basicAuth = null;
    /** JSON file {"in_app_messages": [{..., "html": "..."}]}, read at each request; null: no messages. */
    public volatile Path messagesFile;

    private final HttpServer server;
    private final Map<Endpoint, List<Received>> received = new EnumMap<>(Endpoint.class);
    private final Map<Endpoint, ArrayDeque<Answer>> played = new EnumMap<>(Endpoint.class);

    /** Starts on 127.0.0.1:port (0: any free port) with the token the SDK must send and the message data file. */
    public Backend(int port, String token, Path messagesFile) throws IOException {
        this.token = token;
        this.messagesFile = messagesFile;
        try {
            insight.put("id", 1).put("app_id", 1).put("trackable", true).put("data_upload_interval", 3000)
                    .put("allow_data_compression", true).put("in_app_message_refetchable", true)
                    .put("in_app_message_refetch_interval", 180000).put("image_download_timeout", 3000)
                    .put("silver_egg", new JSONObject().put("domain", "127.0.0.1").put("merchant_id", "merchant"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (final Endpoint endpoint : Endpoint.values()) {
            received.put(endpoint, new ArrayList<Received>());
            played.put(endpoint, new ArrayDeque<Answer>());
            server.createContext(endpoint.path, exchange -> handle(endpoint, exchange));
        }
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The next request to the endpoint gets this status and body (null: empty) instead of its own answer. */
    public synchronized void answerNext(Endpoint endpoint, int status, String body) {
        played.get(endpoint).add(new Answer(status, body, "application/json"));
    }

    public synchronized List<Received> received(Endpoint endpoint) {
        return new ArrayList<>(received.get(endpoint));
    }

    /** Waits until the endpoint has received at least count requests or the time is up; returns what it received. */
    public synchronized List<Received> await(Endpoint endpoint, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received.get(endpoint).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received(endpoint);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(Endpoint endpoint, HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject body = null;
        Answer answer = null;
        if (!endpoint.method.equals(exchange.getRequestMethod())) {
            answer = error(405, "method not allowed");
        } else if (endpoint.method.equals("POST")) {
            try {
                if ("deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    raw = new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes();
                }
                body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                answer = error(400, "bad body: " + e.getMessage());
            }
        }
        synchronized (this) {
            Answer next = played.get(endpoint).poll();
            if (next != null) {
                answer = next;
            }
        }
        if (answer == null) {
            try {
                answer = answer(endpoint, exchange, query, body);
            } catch (JSONException e) {
                answer = error(500, e.getMessage());
            }
        }
        synchronized (this) {
            received.get(endpoint).add(new Received(exchange, query, body, answer.status));
            notifyAll();
        }
        System.out.println("Backend: " + exchange.getRequestMethod() + " " + endpoint.path + " -> " + answer.status);
        byte[] bytes = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer answer(Endpoint endpoint, HttpExchange exchange, Map<String, String> query, JSONObject body)
            throws JSONException, IOException {
        switch (endpoint) {
            case CONFIG:
                if (basicAuth != null && !basicAuth.equals(decodeBasicAuth(exchange.getRequestHeaders()))) {
                    return error(401, "Unauthorized");
                }
                if (!token.equals(body.optString("token"))) {
                    return error(401, "Unauthorized token");
                }
                return json(new JSONObject().put("insight", insight).put("remote_config", remoteConfig)
                        .put("responded_at", System.currentTimeMillis() / 1000 + clockSkewSeconds));
            case MESSAGE_LIST: {
                if (!token.equals(query.get("token"))) {
                    return error(401, "Unauthorized token");
                }
                JSONArray list = new JSONArray();
                for (JSONObject message : messages()) {
                    message.remove("html");
                    list.put(message);
                }
                return json(new JSONObject().put("in_app_messages", list));
            }
            case HTML_MESSAGE: {
                String id = exchange.getRequestURI().getPath().substring(endpoint.path.length()).replaceFirst("^/", "");
                id = id.isEmpty() ? query.get("id") : id;
                for (JSONObject message : messages()) {
                    if (message.optString("id").equals(id)) {
                        return new Answer(200, message.optString("html"), "text/html; charset=utf-8");
                    }
                }
                return error(404, "no message " + id);
            }
            case FORWARDER:
                if (!token.equals(query.get("token"))) {
                    return error(401, "Unauthorized token");
                }
                for (String key : new String[] {"encoded_id", "service_name", "service_user_id", "idfv",
                        "service_params[product_id]", "service_params[silver_egg_request_id]"}) {
                    String value = query.get(key);
                    if (value == null || value.isEmpty()) {
                        return error(400, "missing " + key);
                    }
                }
                return json(new JSONObject().put("status", "OK"));
            default:
                if (!token.equals(exchange.getRequestHeaders().getFirst("X-Repro-SDK-Token"))) {
                    return error(401, "Unauthorized token");
                }
                return json(new JSONObject().put("status", "OK"));
        }
    }

    private List<JSONObject> messages() throws JSONException, IOException {
        List<JSONObject> messages = new ArrayList<>();
        Path file = messagesFile;
        if (file != null) {
            JSONArray array = new JSONObject(Files.readString(file)).getJSONArray("in_app_messages");
            for (int i = 0; i < array.length(); i++) {
                messages.add(array.getJSONObject(i));
            }
        }
        return messages;
    }

    private static Answer json(JSONObject json) {
        return new Answer(200, json.toString(), "application/json");
    }

    private static Answer error(int status, String message) {
        return new Answer(status, "{\"error\":" + JSONObject.quote(message) + "}", "application/json");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
