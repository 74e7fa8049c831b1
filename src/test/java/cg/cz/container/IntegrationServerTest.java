/*
 * Starts one HostedService for the whole class and drives it over HTTP, checking both the JSON
 * replies and the rows the service writes to its integration tables. The first test runs an
 * onboarding in order. setuserapicode stores the trimmed token with its SHA-256 hash, and
 * assignworkplace records the workplace. getpatientmap then answers a linked pac with its patient
 * id and an unlinked pac with null. The other two tests post with a foreign or missing AIS URL and
 * expect a 500 that carries the database-not-found text.
 */
package cg.cz.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service as the container starts it (StandInHost: embedded Tomcat, web.xml, the servercore stand-in, H2),
 * posted to on /integration/meddi/&lt;function&gt; with the X-CGM-* headers the AIS program sends.
 */
class IntegrationServerTest {

    /**
     * Started once in start and closed in stop, so every test in the class sees the rows the
     * others wrote.
     */
    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
    }

    @AfterAll
    static void stop() {
        // Null when HostedService.start threw, so stop does not add a NullPointerException on top
        // of that failure.
        if (service != null) {
            service.close();
        }
    }

    @Test
    void joinsTheUserAndWorkplaceAndAnswersThePatientMap() throws Exception {
        // The apicode is sent with spaces around it; the column check below expects the trimmed
        // token, hashed without the spaces.
        final JSONObject token = post("setuserapicode", new JSONObject().put("apicode", " meddi-token-doctor "));
        assertFalse(token.getJSONObject("licenceStatus").getBoolean("isLicenced"), token.toString());
        // Reads token and hash joined by '|' so that one query checks both columns; zam '1' is the
        // user that post sends as.
        assertEquals(List.of("meddi-token-doctor|" + DigestUtils.sha256Hex("meddi-token-doctor")),
                service.column("SELECT token || '|' || tokenhash FROM integration.doctor WHERE integrationsystem = 'meddi' AND zam = '1'"));

        final JSONObject workplace = post("assignworkplace", new JSONObject().put("workplaceid", "wp-ordinace"));
        assertTrue(workplace.has("licenceStatus"), workplace.toString());
        // updatedby holds the zam that made the assignment, here "1" from post.
        assertEquals(List.of("1|wp-ordinace|1"),
                service.column("SELECT prac || '|' || workplaceid || '|' || updatedby FROM integration.workplace WHERE integrationsystem = 'meddi'"));

        // Links pac 1005 directly in the database, so only it has a patient id while 1002 stays
        // unlinked.
        service.link("meddi", "1005", "patient-novak");
        final JSONObject map = post("getpatientmap", new JSONObject().put("pacs", new JSONArray().put("1005").put("1002")));
        assertTrue(map.has("licenceStatus"), map.toString());
        final JSONArray pacmap = map.getJSONArray("pacmap");
        // pacmap keeps the order of the requested pacs, so index 0 is 1005 and index 1 is 1002.
        assertEquals("1005", pacmap.getJSONObject(0).getString("pac"));
        assertEquals("patient-novak", pacmap.getJSONObject(0).getString("patientid"));
        assertEquals("1002", pacmap.getJSONObject(1).getString("pac"));
        assertTrue(pacmap.getJSONObject(1).isNull("patientid"));
    }

    @Test
    void refusesARequestWhoseAisUrlNoDatabaseMatches() throws Exception {
        // The zam goes in the body and the last argument is an AIS URL that no tenant database
        // matches.
        final HostedService.Reply reply = service.post("meddi", "setuserapicode",
                new JSONObject().put("zam", "7").put("apicode", "lost-token"), "http://elsewhere.example/ais");

        assertEquals(500, reply.status, reply.toString());
        // The body shows the URL with each slash written as &#47;, so the check must use that form
        // of the URL, not the raw one.
        assertTrue(reply.body.contains("Pro zvolený typ systému PCDOKTOR a zvolenou instanci http:&#47;&#47;elsewhere.example&#47;ais"
                + " není na serveru přítomna odpovídající databáze."), reply.body);
        // No doctor row for zam 7 exists afterwards, so the refusal comes before anything is
        // stored.
        assertEquals(List.of(), service.column("SELECT zam FROM integration.doctor WHERE zam = '7'"));
    }

    @Test
    void refusesARequestWithoutAisUrlWithTheSameMessage() throws Exception {
        // With a null AIS URL the expected message names the instance as the literal text null.
        final HostedService.Reply reply = service.post("meddi", "setuserapicode", new JSONObject().put("zam", "8").put("apicode", "lost-token"), null);

        assertEquals(500, reply.status, reply.toString());
        assertTrue(reply.body.contains("Pro zvolený typ systému PCDOKTOR a zvolenou instanci null není na serveru přítomna odpovídající databáze."), reply.body);
    }

    private static JSONObject post(String function, JSONObject body) throws Exception {
        // Every helper post goes to system meddi as zam "1" and goes through postOk.
        return service.postOk("meddi", function, "1", body);
    }
}
