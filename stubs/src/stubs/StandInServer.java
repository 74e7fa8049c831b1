package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in plumbing, not a stand-in itself: the server the stand-ins (AIS, Meddi, Medevio, licence) run on, HTTP or
 * HTTPS (SelfSignedCertificate) on a free localhost port. It reads each request into a {@link Call}, lets the
 * stand-in answer it with a {@link Reply} under the stand-in's lock (an exception answers 400 for bad JSON, else
 * 500) and writes the reply as JSON. Also the JSON helpers of the stand-ins that keep their data as JSON in memory.
 */
final class StandInServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Object standIn;
    private final Function<Call, Reply> route;
    private final Logger logger;

    private StandInServer(HttpServer server, Object standIn, Function<Call, Reply> route) {
        this.server = server;
        this.standIn = standIn;
        this.route = route;
        logger = LoggerFactory.getLogger(standIn.getClass());
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves plain HTTP: route answers each request of the stand-in, under the stand-in's lock. */
    static StandInServer startHttp(Object standIn, Function<Call, Reply> route) throws IOException {
        return new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), standIn, route);
    }

    /** Serves HTTPS with the certificate of SelfSignedCertificate, as {@link #startHttp}. */
    static StandInServer startHttps(Object standIn, Function<Call, Reply> route) throws Exception {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SelfSignedCertificate.sslContext()));
        return new StandInServer(server, standIn, route);
    }

    /** "localhost:&lt;port&gt;". */
    String getHostname() {
        return "localhost:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String target = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        logger.info(String.format("+handle|%s", target));
        Reply reply;
        try {
            final Call call = new Call(exchange, target);
            synchronized (standIn) {
                reply = route.apply(call);
            }
        } catch (Exception ex) {
            logger.error(String.format("handle|%s", target), ex);
            reply = error(ex instanceof JSONException ? 400 : 500, ex.toString());
        }
        final byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        logger.info(String.format("-handle|%s|%d", target, reply.status));
    }

    static Reply ok(Object body) {
        return new Reply(200, body);
    }

    static Reply error(int status, String message) {
        return new Reply(status, new JSONObject().put("message", message));
    }

    /** {"data": the first ?limit= items (all without limit)}. */
    static Reply list(Call c, Stream<JSONObject> items) {
        final String limit = c.query.get("limit");
        return ok(new JSONObject().put("data", new JSONArray((limit == null ? items : items.limit(Long.parseLong(limit))).toArray())));
    }

    /** The objects of a JSON array (none for null). */
    static Stream<JSONObject> objects(JSONArray array) {
        return array == null ? Stream.empty() : IntStream.range(0, array.length()).mapToObj(array::getJSONObject);
    }

    static void remove(JSONArray array, JSONObject item) {
        IntStream.range(0, array.length()).filter(i -> array.get(i) == item).findFirst().ifPresent(array::remove);
    }

    static JSONObject copy(JSONObject source, String... keys) {
        return new JSONObject(source, keys);
    }

    /** Copies source[sourceKey], when sent, to target[key] as a string; a null value removes target[key]. */
    static void put(JSONObject target, String key, JSONObject source, String sourceKey) {
        if (source.has(sourceKey)) {
            if (source.isNull(sourceKey)) {
                target.remove(key);
            } else {
                target.put(key, source.get(sourceKey).toString());
            }
        }
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** A status and a JSON body (JSONObject or JSONArray). */
    static final class Reply {
        private final int status;
        private final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One request: method, decoded path segments, query and body, and the path parameters of the last match. */
    static final class Call {
        /** "METHOD path?query" as sent. */
        final String target;
        final String method;
        final String[] segments;
        final Map<String, String> query = new HashMap<>();
        private final Map<String, String> params = new HashMap<>();
        private final String authorization;
        private final String contentType;
        private final byte[] body;

        private Call(HttpExchange exchange, String target) throws IOException {
            this.target = target;
            method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getRawPath();
            segments = Arrays.stream(path.substring(1).split("/", -1)).map(Call::decode).toArray(String[]::new);
            final String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    final String[] kv = pair.split("=", 2);
                    query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** Whether the request is m on pattern ("/a/:name/b"); on a match, param(name) gives the segment. */
        boolean is(String m, String pattern) {
            final String[] parts = pattern.substring(1).split("/");
            if (!m.equals(method) || parts.length != segments.length) {
                return false;
            }
            params.clear();
            for (int i = 0; i < segments.length; i++) {
                if (parts[i].startsWith(":")) {
                    params.put(parts[i].substring(1), segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            return true;
        }

        String param(String name) {
            return params.get(name);
        }

        JSONObject json() {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        /** The token of "Authorization: Bearer &lt;token&gt;", or null. */
        String bearerToken() {
            final String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
            return token.isEmpty() ? null : token;
        }

        /** The bytes of the multipart part named "file" (HttpsApacheCallerImpl.uploadFile), or null. */
        byte[] filePart() {
            final int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) {
                return null;
            }
            final String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                final int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd >= 0 && part.substring(0, headerEnd).contains("name=\"file\"")) {
                    final String content = part.substring(headerEnd + 4);
                    return content.substring(0, content.endsWith("\r\n") ? content.length() - 2 : content.length())
                        .getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            return null;
        }
    }
}
