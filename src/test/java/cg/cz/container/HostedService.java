package cg.cz.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.ServerCoreStandIn;
import stubs.StandInHost;

/**
 * Test support: the service as the program joins it (StandInHost: embedded Tomcat, the stand-ins, an H2
 * database of its own), posted to as the AIS program posts; and a fresh H2 database for the unit tests.
 */
public final class HostedService implements AutoCloseable {

    /**
     * Static, so every call of jdbcUrl in this JVM draws a new number.
     */
    private static final AtomicInteger databases = new AtomicInteger();

    /**
     * awaitImport stops only on these phases. Any other phase, or none (optString then gives ""),
     * keeps it probing until the deadline.
     */
    private static final List<String> FINAL_PHASES = List.of("COMPLETED", "FAILED");

    public final StandInHost host;

    private final HttpClient client = HttpClient.newHttpClient();

    private HostedService(StandInHost host) {
        this.host = host;
    }

    public static HostedService start() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return new HostedService(StandInHost.start(jdbcUrl(), Paths.get("src", "test", "resources", "servercore.xml")));
    }

    /** A fresh H2 database holding the schema, as the servercore stand-in hands it to the program. */
    public static DataSource database() throws SQLException {
        return new ServerCoreStandIn(jdbcUrl(), null).getDataSource();
    }

    private static String jdbcUrl() {
        // The process id and the counter give each call its own in-memory database, so runs in
        // other JVMs and earlier calls never share a schema. DB_CLOSE_DELAY=-1 keeps the database
        // alive after its last connection closes; without it H2 drops the schema between
        // connections.
        return String.format("jdbc:h2:mem:integration%d_%d;DB_CLOSE_DELAY=-1", ProcessHandle.current().pid(), databases.incrementAndGet());
    }

    /** Gives AIS zam "1" the token and joins prac "1" to the workplace, through the servlet. */
    public void join(String system, String token, String workplaceId) throws IOException, InterruptedException {
        postOk(system, "setuserapicode", "1", new JSONObject().put("apicode", token));
        postOk(system, "assignworkplace", "1", new JSONObject().put("workplaceid", workplaceId));
    }

    /** Links the AIS patient of prac "1" to the cloud patient through assignpatient. */
    public void link(String system, String pac, String patientId) throws IOException, InterruptedException {
        postOk(system, "assignpatient", "1", new JSONObject().put("pac", pac).put("patientid", patientId));
    }

    /** POSTs the body as the zam (for prac "1" unless the body names one) and answers the JSON of the 200 reply. */
    public JSONObject postOk(String system, String function, String zam, JSONObject body) throws IOException, InterruptedException {
        // Both puts change the caller's object. A body that names its own prac keeps it, but zam
        // is always overwritten.
        if (!body.has("prac")) {
            body.put("prac", "1");
        }
        final Reply reply = post(system, function, body.put("zam", zam));
        // Any other status fails the test, with status and body as the message.
        assertEquals(200, reply.status, reply.toString());
        return reply.json();
    }

    /** POSTs the body to /integration/<system>/<function> with the X-CGM-* headers of database dbid 1. */
    public Reply post(String system, String function, JSONObject body) throws IOException, InterruptedException {
        return post(system, function, body, host.getAis().getUrl());
    }

    /** As above, for the AIS URL given; null sends no X-CGM-AISURL header. */
    public Reply post(String system, String function, JSONObject body, String aisUrl) throws IOException, InterruptedException {
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(String.format("%s/%s/%s", host.getBaseUrl(), system, function)))
                .header("X-CGM-AISTYPE", ServerCoreStandIn.AIS_TYPE)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        if (aisUrl != null) {
            // The value is sent URL-encoded, and CgmHeaderParamsTest shows the receiver decoding
            // it. Without the header, the request carries no AIS URL at all.
            builder.header("X-CGM-AISURL", URLEncoder.encode(aisUrl, StandardCharsets.UTF_8));
        }
        final HttpRequest request = builder.build();
        final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Reply(response.statusCode(), response.body());
    }

    /** GET on a servlet URL: the servlet triggers an import iteration at once. */
    private int get(String system, String function) throws IOException, InterruptedException {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(String.format("%s/%s/%s", host.getBaseUrl(), system, function))).GET().build();
        return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** The patientsImportStatus of the practice (and of the explicit request, if named), asked as zam "1". */
    public JSONObject importStatus(String system, String prac, String importRequestId) throws IOException, InterruptedException {
        // org.json drops a key whose put value is null. A null importRequestId therefore leaves
        // importrequestid out of the body.
        return postOk(system, "getpatientsimportstatus", "1", new JSONObject().put("prac", prac).put("importrequestid", importRequestId))
                .getJSONObject("patientsImportStatus");
    }

    /** The status of the explicit import request once its phase is final (or after the deadline). */
    public JSONObject awaitImport(String system, String prac, String importRequestId) throws Exception {
        return until(system, () -> importStatus(system, prac, importRequestId), s -> FINAL_PHASES.contains(s.optString("requestPhase")));
    }

    /** Probes until done (at most a minute), triggering an iteration of the system's import thread before each probe. */
    public <T> T until(String system, Callable<T> probe, Predicate<T> done) throws Exception {
        // The deadline is not an error. The last result comes back undone, so callers must check
        // it themselves.
        final long deadline = System.currentTimeMillis() + 60_000;
        // The first probe runs before any trigger, so a status that is already final sends no GET
        // at all.
        T result = probe.call();
        while (!done.test(result) && System.currentTimeMillis() < deadline) {
            get(system, "importpatients");
            // With a 250 ms pause the minute allows roughly 240 rounds.
            Thread.sleep(250);
            result = probe.call();
        }
        return result;
    }

    /** The first column of the rows the query selects from the service's database. */
    public List<String> column(String sql) throws SQLException {
        final List<String> result = new ArrayList<>();
        try (Connection con = host.getDataSource().getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    /** The objects of a JSON array (none for null). */
    public static Stream<JSONObject> objects(JSONArray items) {
        // getJSONObject throws if an element is not an object.
        return items == null ? Stream.empty() : IntStream.range(0, items.length()).mapToObj(items::getJSONObject);
    }

    /** The key's value of each object of a JSON array. */
    public static List<String> values(JSONArray items, String key) {
        // getString throws when the key is missing or not a string, so every object must carry the
        // key.
        return objects(items).map(o -> o.getString(key)).collect(Collectors.toList());
    }

    @Override
    public void close() {
        host.stop();
    }

    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JSONObject json() {
            // Throws on a body that is not JSON, such as an error page. Use toString for failure
            // messages instead.
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return String.format("%d %s", status, body);
        }
    }
}
