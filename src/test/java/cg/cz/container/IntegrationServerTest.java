package cg.cz.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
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

    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
    }

    @AfterAll
    static void stop() {
        if (service != null) {
            service.close();
        }
    }

    @Test
    void joinsTheUserAndWorkplaceAndAnswersThePatientMap() throws Exception {
        final JSONObject token = post("setuserapicode", new JSONObject().put("zam", "1").put("apicode", " meddi-token-doctor "));
        assertFalse(token.getJSONObject("licenceStatus").getBoolean("isLicenced"), token.toString());
        assertEquals(List.of("meddi-token-doctor|" + DigestUtils.sha256Hex("meddi-token-doctor")),
                rows("SELECT token || '|' || tokenhash FROM integration.doctor WHERE integrationsystem = 'meddi' AND zam = '1'"));

        final JSONObject workplace = post("assignworkplace", new JSONObject().put("zam", "1").put("prac", "1").put("workplaceid", "wp-ordinace"));
        assertTrue(workplace.has("licenceStatus"), workplace.toString());
        assertEquals(List.of("1|wp-ordinace|1"),
                rows("SELECT prac || '|' || workplaceid || '|' || updatedby FROM integration.workplace WHERE integrationsystem = 'meddi'"));

        execute("INSERT INTO integration.patient (integrationsystem, pac, workplaceid, patientid, updated, updatedby)"
                + " VALUES ('meddi', '1005', 'wp-ordinace', 'patient-novak', CURRENT_TIMESTAMP, '1')");
        final JSONObject map = post("getpatientmap", new JSONObject().put("zam", "1").put("prac", "1").put("pacs", new JSONArray().put("1005").put("1002")));
        assertTrue(map.has("licenceStatus"), map.toString());
        final JSONArray pacmap = map.getJSONArray("pacmap");
        assertEquals("1005", pacmap.getJSONObject(0).getString("pac"));
        assertEquals("patient-novak", pacmap.getJSONObject(0).getString("patientid"));
        assertEquals("1002", pacmap.getJSONObject(1).getString("pac"));
        assertTrue(pacmap.getJSONObject(1).isNull("patientid"));
    }

    @Test
    void refusesARequestWhoseAisUrlNoDatabaseMatches() throws Exception {
        final HostedService.Reply reply = service.post("meddi", "setuserapicode",
                new JSONObject().put("zam", "7").put("apicode", "lost-token"), "http://elsewhere.example/ais");

        assertEquals(500, reply.status, reply.toString());
        assertTrue(reply.body.contains("Pro zvolený typ systému PCDOKTOR a zvolenou instanci http:&#47;&#47;elsewhere.example&#47;ais"
                + " není na serveru přítomna odpovídající databáze."), reply.body);
        assertEquals(List.of(), rows("SELECT zam FROM integration.doctor WHERE zam = '7'"));
    }

    private static JSONObject post(String function, JSONObject body) throws Exception {
        final HostedService.Reply reply = service.post("meddi", function, body);
        assertEquals(200, reply.status, reply.toString());
        return reply.json();
    }

    private static void execute(String sql) throws SQLException {
        try (Connection con = service.host.getDataSource().getConnection(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static List<String> rows(String sql) throws SQLException {
        final List<String> result = new ArrayList<>();
        try (Connection con = service.host.getDataSource().getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }
}
