package stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import stubs.StandInServer.Call;
import stubs.StandInServer.Reply;

/**
 * Stands in for the customer-data (licence, NCC) server that cg.cz.integration.NccCustomDataResolver asks for the
 * Meddi licence count of a corporateAccountSapId (GET https://&lt;nccHostname&gt;/customerdata/meddilicencecount?...).
 * An HTTPS server on localhost (SelfSignedCertificate) that refuses every request (403 with a JSON error),
 * so the resolver gets no licence count and the licence check stays in force.
 * The servercore.xml parameter "nccHostname" holds {@link #getHostname()}.
 */
public final class LicenceServerStandIn {

    private final List<String> refusedRequests = new ArrayList<>();

    private final StandInServer server;

    private LicenceServerStandIn() throws Exception {
        server = StandInServer.startHttps(this, this::refuse);
    }

    public static LicenceServerStandIn start() throws Exception {
        return new LicenceServerStandIn();
    }

    /**
     * "localhost:&lt;port&gt;", the value of the servercore.xml parameter "nccHostname".
     */
    public String getHostname() {
        return server.getHostname();
    }

    /**
     * The requests refused so far, each as "METHOD path?query", for tests.
     */
    public synchronized List<String> getRefusedRequests() {
        return new ArrayList<>(refusedRequests);
    }

    public void stop() {
        server.stop();
    }

    private Reply refuse(Call call) {
        refusedRequests.add(call.target);
        return new Reply(403, new JSONObject()
                .put("error", true)
                .put("message", "Přístup k zákaznickým datům odepřen: " + call.target));
    }
}
