package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The background import thread (PatientsImportBatchJobImpl) through the servlet on /meddi, the AIS stand-in
 * (stubs/ais-data.json) and the Meddi stand-in (stubs/meddi-data.json: a bulk job answers 202 to the first poll, then
 * 200). AIS zam "1" holds the Meddi doctor's token; prac "1" works in wp-ordinace (seeded with patient-novak, whose
 * birth number AIS pac 1005 has), prac "2" in wp-poliklinika (empty). GETs on the servlet trigger iterations.
 */
class PatientsImportTest {

    private static final List<String> FINAL_PHASES = List.of("COMPLETED", "FAILED");

    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
        post("setuserapicode", "1", new JSONObject().put("apicode", "meddi-token-doctor"));
        post("assignworkplace", "1", new JSONObject().put("workplaceid", "wp-ordinace"));
        post("assignworkplace", "1", new JSONObject().put("prac", "2").put("workplaceid", "wp-poliklinika"));
    }

    @AfterAll
    static void stop() {
        if (service != null) {
            service.close();
        }
    }

    @Test
    void importPatientsLinksThePatientsAndRecordsTheConflict() throws Exception {
        final JSONObject answer = post("importpatients", "1", new JSONObject().put("importrequestid", "import-1"));
        assertFalse(answer.optBoolean("error", true), answer.toString());

        final JSONObject status = awaitRequest("1", "import-1");
        assertEquals("COMPLETED", status.optString("requestPhase"), status.toString());
        assertEquals(0, status.getInt("countNotImportedJobs"));
        assertFalse(status.getBoolean("error"), status.toString());

        // one bulk import of the 11 not excluded AIS patients (1009 is excluded), polled twice: 202, then 200
        final List<JSONObject> jobs = items(meddi().getJSONArray("jobs")).filter(j -> "wp-ordinace".equals(j.getString("workplaceId")))
                .collect(Collectors.toList());
        assertEquals(1, jobs.size(), jobs.toString());
        assertEquals("import", jobs.get(0).getString("kind"));
        assertEquals(11, jobs.get(0).getJSONArray("items").length());
        assertEquals(2, jobs.get(0).getInt("polls"));

        assertEquals(List.of("1001", "1002", "1003", "1004", "1006", "1007", "1008", "1010", "1011", "1012"),
                column("SELECT pac FROM integration.patient WHERE integrationsystem = 'meddi' AND workplaceid = 'wp-ordinace' ORDER BY pac"));
        final JSONObject dvorak = meddiPatient(linked("wp-ordinace", "1002"));
        assertEquals("Dvořák", dvorak.getString("lastName"));
        assertEquals("9203150000", dvorak.getString("birthNumber"));
        assertEquals("wp-ordinace", dvorak.getString("workplaceId"));

        // Jan Novák (1005) has the birth number of the seeded patient-novak: a collision, left unlinked
        final JSONArray conflicts = post("getpatientconflicts", "1", new JSONObject()).getJSONObject("patientsImportStatus").getJSONArray("patientCollisions");
        assertEquals(1, conflicts.length(), conflicts.toString());
        final JSONObject conflict = conflicts.getJSONObject(0);
        assertEquals("1005", conflict.getString("pac"));
        assertEquals("collision", conflict.getString("type"));
        assertEquals(1, conflict.getInt("conflictCount"));
        assertEquals(List.of("patient-novak"), conflict.getJSONArray("conflictPatientIds").toList());

        final JSONObject doctor = post("getdoctor", "1", new JSONObject()).getJSONObject("patientsImportStatus");
        assertEquals(0, doctor.getInt("countNotImportedJobs"), doctor.toString());
        assertEquals("1005", doctor.getJSONArray("patientCollisions").getJSONObject(0).getString("pac"));
    }

    @Test
    void autoUpdateSendsTheChangedPatientOnTheNextIteration() throws Exception {
        post("importpatients", "1", new JSONObject().put("prac", "2").put("importrequestid", "import-2"));
        assertEquals("COMPLETED", awaitRequest("2", "import-2").optString("requestPhase"));
        final String patientId = linked("wp-poliklinika", "1003");

        service.host.getAis().changePatient("1003", "contactPhone", "+420609000003");

        // getpatient shows the difference the synchronisation will send
        final JSONArray diff = post("getpatient", "1", new JSONObject().put("prac", "2").put("pac", "1003")).getJSONArray("patientdiff");
        assertEquals(1, diff.length(), diff.toString());
        assertEquals("phone", diff.getJSONObject(0).getString("field"));
        assertEquals("+420601111003", diff.getJSONObject(0).getString("cloud"));
        assertEquals("+420609000003", diff.getJSONObject(0).getString("ais"));

        assertFalse(post("setautoupdate", "1", new JSONObject().put("prac", "2").put("autoupdate", 1)).optBoolean("error"));
        final JSONObject patient = until(() -> meddiPatient(patientId), p -> "+420609000003".equals(p.optString("contactPhone")));

        assertEquals("+420609000003", patient.optString("contactPhone"), patient.toString());
        assertTrue(items(meddi().getJSONArray("jobs")).anyMatch(j -> "update".equals(j.getString("kind"))
                && items(j.getJSONArray("items")).anyMatch(i -> patientId.equals(i.optString("id")))), "no bulk update of " + patientId);
        assertTrue(column("SELECT mode FROM integration.patientimport WHERE integrationsystem = 'meddi' AND prac = '2'").contains("S"));
        assertEquals(0, post("getpatient", "1", new JSONObject().put("prac", "2").put("pac", "1003")).getJSONArray("patientdiff").length());

        // off again; the practice's jobs end (so that later explicit requests of this class find no pending job)
        post("setautoupdate", "1", new JSONObject().put("prac", "2").put("autoupdate", 0));
        assertEquals(0, until(() -> importStatus("2", null).getInt("countNotImportedJobs"), n -> n == 0));
    }

    @Test
    void importWithNothingToImportReachesItsEnd() throws Exception {
        final List<String> pacs = List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1010", "1011", "1012");
        pacs.forEach(pac -> service.host.getAis().changePatient(pac, "excluded", "1"));
        try {
            post("importpatients", "1", new JSONObject().put("importrequestid", "import-empty"));

            final JSONObject status = awaitRequest("1", "import-empty");
            assertEquals("COMPLETED", status.optString("requestPhase"), status.toString());
            assertFalse(status.getBoolean("error"), status.toString());
        } finally {
            pacs.forEach(pac -> service.host.getAis().changePatient(pac, "excluded", "0"));
        }
    }

    // ---------------------------------------------------------------------------------------------------------

    private static JSONObject post(String function, String zam, JSONObject body) throws Exception {
        if (!body.has("prac")) {
            body.put("prac", "1");
        }
        final HostedService.Reply reply = service.post("meddi", function, body.put("zam", zam));
        assertEquals(200, reply.status, reply.toString());
        return reply.json();
    }

    private static JSONObject importStatus(String prac, String importRequestId) throws Exception {
        return post("getpatientsimportstatus", "1", new JSONObject().put("prac", prac).put("importrequestid", importRequestId))
                .getJSONObject("patientsImportStatus");
    }

    /** The status of the explicit request once its phase is final (or after the deadline). */
    private static JSONObject awaitRequest(String prac, String importRequestId) throws Exception {
        return until(() -> importStatus(prac, importRequestId), s -> FINAL_PHASES.contains(s.optString("requestPhase")));
    }

    /** Probes until done (at most a minute), triggering an iteration of the background thread before each probe. */
    private static <T> T until(Callable<T> probe, Predicate<T> done) throws Exception {
        final long deadline = System.currentTimeMillis() + 60_000;
        T result = probe.call();
        while (!done.test(result) && System.currentTimeMillis() < deadline) {
            service.get("meddi", "importpatients");
            Thread.sleep(250);
            result = probe.call();
        }
        return result;
    }

    private static JSONObject meddi() {
        return service.host.getMeddi().snapshot();
    }

    private static JSONObject meddiPatient(String id) {
        return items(meddi().getJSONArray("patients")).filter(p -> id.equals(p.getString("id"))).findFirst().orElseThrow();
    }

    private static Stream<JSONObject> items(JSONArray array) {
        return IntStream.range(0, array.length()).mapToObj(array::getJSONObject);
    }

    private static String linked(String workplaceId, String pac) throws SQLException {
        final List<String> ids = column(String.format("SELECT patientid FROM integration.patient WHERE integrationsystem = 'meddi'"
                + " AND workplaceid = '%s' AND pac = '%s'", workplaceId, pac));
        assertEquals(1, ids.size(), pac);
        return ids.get(0);
    }

    private static List<String> column(String sql) throws SQLException {
        final List<String> result = new ArrayList<>();
        try (Connection con = service.host.getDataSource().getConnection();
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }
}
