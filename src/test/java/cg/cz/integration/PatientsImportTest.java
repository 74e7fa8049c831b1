/*
 * Runs the background patient import end to end on one HostedService. Setup joins meddi as zam 1
 * on wp-ordinace and gives prac 2 the workplace wp-poliklinika. The tests start imports by request
 * id, wait with awaitImport or until, then check three places: the Meddi server's snapshot of jobs
 * and patients, the integration tables, and the service's own answers. One test runs a first
 * import with a birth-number collision, and one waits for auto-update to carry a changed phone
 * number. One excludes every importable patient and checks that an empty import still completes.
 */
package cg.cz.integration;

import static cg.cz.container.HostedService.objects;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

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

    /**
     * One service per class, so the Meddi jobs list collects the jobs of every test and is
     * filtered by workplace where that matters.
     */
    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
        service.join("meddi", "meddi-token-doctor", "wp-ordinace");
        // prac 2 gets its own workplace, so the auto-update test works apart from wp-ordinace.
        post("assignworkplace", new JSONObject().put("prac", "2").put("workplaceid", "wp-poliklinika"));
    }

    @AfterAll
    static void stop() {
        if (service != null) {
            service.close();
        }
    }

    @Test
    void importPatientsLinksThePatientsAndRecordsTheConflict() throws Exception {
        final JSONObject answer = post("importpatients", new JSONObject().put("importrequestid", "import-1"));
        // The default is true, so a reply with no error field counts as a failure.
        assertFalse(answer.optBoolean("error", true), answer.toString());

        // Waits for import-1 of prac 1 to finish before looking at Meddi or the tables.
        final JSONObject status = service.awaitImport("meddi", "1", "import-1");
        assertEquals("COMPLETED", status.optString("requestPhase"), status.toString());
        assertEquals(0, status.getInt("countNotImportedJobs"));
        assertFalse(status.getBoolean("error"), status.toString());

        // one bulk import of the 11 not excluded AIS patients (1009 is excluded), polled twice: 202, then 200
        final List<JSONObject> jobs = objects(meddi().getJSONArray("jobs")).filter(j -> "wp-ordinace".equals(j.getString("workplaceId")))
                .collect(Collectors.toList());
        assertEquals(1, jobs.size(), jobs.toString());
        assertEquals("import", jobs.get(0).getString("kind"));
        assertEquals(11, jobs.get(0).getJSONArray("items").length());
        // Two polls, one answered 202 and one answered 200.
        assertEquals(2, jobs.get(0).getInt("polls"));

        // Ten of the 11 sent pacs are linked: 1005 is held back by the collision, and 1009 is
        // never sent. The list is ordered by pac text.
        assertEquals(List.of("1001", "1002", "1003", "1004", "1006", "1007", "1008", "1010", "1011", "1012"),
                service.column("SELECT pac FROM integration.patient WHERE integrationsystem = 'meddi' AND workplaceid = 'wp-ordinace' ORDER BY pac"));
        // linked also asserts that exactly one link exists for the workplace and pac.
        final JSONObject dvorak = meddiPatient(linked("wp-ordinace", "1002"));
        assertEquals("Dvořák", dvorak.getString("lastName"));
        assertEquals("9203150000", dvorak.getString("birthNumber"));
        assertEquals("wp-ordinace", dvorak.getString("workplaceId"));

        // Jan Novák (1005) has the birth number of the seeded patient-novak: a collision, left unlinked
        final JSONArray conflicts = post("getpatientconflicts", new JSONObject()).getJSONObject("patientsImportStatus").getJSONArray("patientCollisions");
        assertEquals(1, conflicts.length(), conflicts.toString());
        final JSONObject conflict = conflicts.getJSONObject(0);
        assertEquals("1005", conflict.getString("pac"));
        assertEquals("collision", conflict.getString("type"));
        assertEquals(1, conflict.getInt("conflictCount"));
        // The conflicting patient id is the one seeded in setup.
        assertEquals(List.of("patient-novak"), conflict.getJSONArray("conflictPatientIds").toList());

        // getdoctor reports the same import status, collision included.
        final JSONObject doctor = post("getdoctor", new JSONObject()).getJSONObject("patientsImportStatus");
        assertEquals(0, doctor.getInt("countNotImportedJobs"), doctor.toString());
        assertEquals("1005", doctor.getJSONArray("patientCollisions").getJSONObject(0).getString("pac"));
    }

    @Test
    void autoUpdateSendsTheChangedPatientOnTheNextIteration() throws Exception {
        // prac 2's own import into the empty wp-poliklinika, with its own request id.
        post("importpatients", new JSONObject().put("prac", "2").put("importrequestid", "import-2"));
        assertEquals("COMPLETED", service.awaitImport("meddi", "2", "import-2").optString("requestPhase"));
        final String patientId = linked("wp-poliklinika", "1003");

        // The AIS phone changes after the import, so AIS and Meddi now differ in that one field.
        service.host.getAis().changePatient("1003", "contactPhone", "+420609000003");

        // getpatient shows the difference the synchronisation will send
        final JSONArray diff = post("getpatient", new JSONObject().put("prac", "2").put("pac", "1003")).getJSONArray("patientdiff");
        assertEquals(1, diff.length(), diff.toString());
        assertEquals("phone", diff.getJSONObject(0).getString("field"));
        // "cloud" holds the value on the Meddi side and "ais" the value in AIS.
        assertEquals("+420601111003", diff.getJSONObject(0).getString("cloud"));
        assertEquals("+420609000003", diff.getJSONObject(0).getString("ais"));

        // autoupdate is sent as the number 1, and later 0 turns it off.
        assertFalse(post("setautoupdate", new JSONObject().put("prac", "2").put("autoupdate", 1)).optBoolean("error"));
        // until polls the patient from the Meddi snapshot until the phone matches, and returns the
        // last value it read.
        final JSONObject patient = service.until("meddi", () -> meddiPatient(patientId), p -> "+420609000003".equals(p.optString("contactPhone")));

        assertEquals("+420609000003", patient.optString("contactPhone"), patient.toString());
        assertTrue(objects(meddi().getJSONArray("jobs")).anyMatch(j -> "update".equals(j.getString("kind"))
                && objects(j.getJSONArray("items")).anyMatch(i -> patientId.equals(i.optString("id")))), "no bulk update of " + patientId);
        // The synchronisation leaves a patientimport row with mode "S" for prac 2.
        assertTrue(service.column("SELECT mode FROM integration.patientimport WHERE integrationsystem = 'meddi' AND prac = '2'").contains("S"));
        // After the update, AIS and Meddi agree, so the diff is empty.
        assertEquals(0, post("getpatient", new JSONObject().put("prac", "2").put("pac", "1003")).getJSONArray("patientdiff").length());

        // off again; the practice's jobs end (so that later explicit requests of this class find no pending job)
        post("setautoupdate", new JSONObject().put("prac", "2").put("autoupdate", 0));
        // importStatus with no request id looks at the practice as a whole; the wait ends when no
        // job is pending.
        assertEquals(0, service.until("meddi", () -> service.importStatus("meddi", "2", null).getInt("countNotImportedJobs"), n -> n == 0));
    }

    @Test
    void importWithNothingToImportReachesItsEnd() throws Exception {
        final List<String> pacs = List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1010", "1011", "1012");
        // pac 1009 is already excluded, so excluding these 11 leaves nothing to import.
        pacs.forEach(pac -> service.host.getAis().changePatient(pac, "excluded", "1"));
        try {
            post("importpatients", new JSONObject().put("importrequestid", "import-empty"));

            final JSONObject status = service.awaitImport("meddi", "1", "import-empty");
            assertEquals("COMPLETED", status.optString("requestPhase"), status.toString());
            assertFalse(status.getBoolean("error"), status.toString());
        } finally {
            // Restored in finally, so that a failure here does not leave the patients excluded for
            // the other tests.
            pacs.forEach(pac -> service.host.getAis().changePatient(pac, "excluded", "0"));
        }
    }

    // ---------------------------------------------------------------------------------------------------------

    /** As zam "1". */
    private static JSONObject post(String function, JSONObject body) throws Exception {
        return service.postOk("meddi", function, "1", body);
    }

    private static JSONObject meddi() {
        // The Meddi server's current jobs and patients as one JSON object.
        return service.host.getMeddi().snapshot();
    }

    private static JSONObject meddiPatient(String id) {
        // A missing patient fails through orElseThrow instead of returning null.
        return objects(meddi().getJSONArray("patients")).filter(p -> id.equals(p.getString("id"))).findFirst().orElseThrow();
    }

    private static String linked(String workplaceId, String pac) throws SQLException {
        final List<String> ids = service.column(String.format("SELECT patientid FROM integration.patient WHERE integrationsystem = 'meddi'"
                + " AND workplaceid = '%s' AND pac = '%s'", workplaceId, pac));
        // The pac is used as the message, to name the pac that had no link or several.
        assertEquals(1, ids.size(), pac);
        return ids.get(0);
    }
}
