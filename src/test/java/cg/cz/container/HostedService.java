package cg.cz.container;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import stubs.ServerCoreStandIn;
import stubs.StandInHost;

/**
 * Test support: the service as the program joins it (StandInHost: embedded Tomcat, the stand-ins, an H2
 * database of its own), posted to as the AIS program posts.
 */
public final class HostedService implements AutoCloseable {

    private static final AtomicInteger databases = new AtomicInteger();

    public final StandInHost host;

    private final HttpClient client = HttpClient.newHttpClient();

    private HostedService(StandInHost host) {
        this.host = host;
    }

    public static HostedService start() throws Exception {
        final String jdbcUrl = String.format("jdbc:h2:mem:integration%d_%d;DB_CLOSE_DELAY=-1", ProcessHandle.current().pid(), databases.incrementAndGet());
        return new HostedService(StandInHost.start(jdbcUrl, Paths.get("src", "test", "resources", "servercore.xml")));
    }

    /** POSTs the body to /integration/<system>/<function> with the X-CGM-* headers of database dbid 1. */
    public Reply post(String system, String function, JSONObject body) throws IOException, InterruptedException {
        return post(system, function, body, host.getAis().getUrl());
    }

    public Reply post(String system, String function, JSONObject body, String aisUrl) throws IOException, InterruptedException {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(String.format("%s/%s/%s", host.getBaseUrl(), system, function)))
                .header("X-CGM-AISTYPE", ServerCoreStandIn.AIS_TYPE)
                .header("X-CGM-AISURL", URLEncoder.encode(aisUrl, StandardCharsets.UTF_8))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Reply(response.statusCode(), response.body());
    }

    /** GET on a servlet URL: the servlet triggers an import iteration at once. */
    public int get(String system, String function) throws IOException, InterruptedException {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(String.format("%s/%s/%s", host.getBaseUrl(), system, function))).GET().build();
        return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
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
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return String.format("%d %s", status, body);
        }
    }
}
