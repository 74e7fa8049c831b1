package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stands in for the customer-data (licence, NCC) server that cg.cz.integration.NccCustomDataResolver asks for the
 * Meddi licence count of a corporateAccountSapId (GET https://&lt;nccHostname&gt;/customerdata/meddilicencecount?...).
 * An HTTPS server on localhost (SelfSignedCertificate) that refuses every request (403 with a JSON error),
 * so the resolver gets no licence count and the licence check stays in force.
 * The servercore.xml parameter "nccHostname" holds {@link #getHostname()}.
 */
public final class LicenceServerStandIn {

    private final HttpsServer server;

    private final List<String> refusedRequests = new ArrayList<>();

    private LicenceServerStandIn(HttpsServer server) {
        this.server = server;
    }

    public static LicenceServerStandIn start() throws IOException {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SelfSignedCertificate.sslContext()));
        } catch (Exception e) {
            throw new IOException("TLS context of the licence stand-in: " + e.getMessage(), e);
        }
        final LicenceServerStandIn result = new LicenceServerStandIn(server);
        server.createContext("/", result::refuse);
        server.start();
        return result;
    }

    /**
     * "localhost:&lt;port&gt;", the value of the servercore.xml parameter "nccHostname".
     */
    public String getHostname() {
        return "localhost:" + server.getAddress().getPort();
    }

    /**
     * The requests refused so far, each as "METHOD path?query", for tests.
     */
    public synchronized List<String> getRefusedRequests() {
        return new ArrayList<>(refusedRequests);
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            final String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            synchronized (this) {
                refusedRequests.add(request);
            }
            final byte[] body = new JSONObject()
                    .put("error", true)
                    .put("message", "Přístup k zákaznickým datům odepřen: " + request)
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
