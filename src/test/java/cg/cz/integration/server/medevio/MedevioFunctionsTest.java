/*
 * Integration tests for the Medevio functions on /medevio, each posting as zam "1" through
 * HostedService. Tests seed data by editing the Medevio server's live JSON state while holding a
 * lock on the server object. They link AIS patients with service.link, call a function, and check
 * the answer, the server state read back by id, and integration tables. One service started in
 * start, with prac "1" joined to CLINIC, is shared by every test, so data one test adds stays
 * visible to the others.
 */
package cg.cz.integration.server.medevio;

import static cg.cz.container.HostedService.objects;
import static cg.cz.container.HostedService.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MedevioServerStandIn;

/**
 * The functions whose Medevio calls differ from Meddi's, through the servlet on /medevio and the Medevio stand-in
 * (stubs/medevio-data.json). AIS zam "1" is the clinic's doctor (prac "1" joined to clinic ordinace-standin); each
 * test uses its own AIS patients (stubs/ais-data.json) and Medevio patients.
 */
class MedevioFunctionsTest {

    /**
     * The clinic slug joined in start. Seeded patients, expected calendar URLs and the linked
     * query all use it.
     */
    private static final String CLINIC = "ordinace-standin";

    /**
     * Shared by every test and created once in start.
     */
    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
        // Stores the doctor's token and joins prac "1" to CLINIC, which every test relies on.
        service.join("medevio", "medevio-token-doctor", CLINIC);
    }

    @AfterAll
    static void stop() {
        // JUnit runs this method even when start failed, so the field may still be null.
        if (service != null) {
            service.close();
        }
    }

    @Test
    void getDoctorListsRequestsTreatmentPlansAndOutboundReferences() throws Exception {
        final JSONObject answer = post("getdoctor", new JSONObject());

        assertEquals("joined", answer.getString("status"), answer.toString());
        assertEquals("Ordinace Stand-in", answer.getJSONObject("workplacedetail").getString("name"));
        // The test checks "contains" rather than equality because other tests add requests to the
        // same clinic, such as the 150 added by the paging test, and test order is not fixed.
        assertTrue(values(answer.getJSONArray("case"), "id").contains("pr-1"));
        final JSONObject plan = answer.getJSONArray("treatmentplan").getJSONObject(0);
        assertEquals("tp-1", plan.getString("id"));
        assertEquals("Léčba hypertenze", plan.getString("name"));
        assertEquals("pt-novak", plan.getString("patientid"));
        final JSONObject reference = answer.getJSONArray("outboundreference").getJSONObject(0);
        assertEquals("or-1", reference.getString("id"));
        assertEquals("RDG Praha", reference.getString("cilovaklinika"));
        assertEquals("Odesláno", reference.getString("stav"));
        // The doctorcloud row written for zam "1" holds the doctor's Medevio user id.
        assertEquals(List.of("mu-doctor"), service.column("SELECT doctorid FROM integration.doctorcloud WHERE integrationsystem = 'medevio' AND updatedby = '1'"));
    }

    @Test
    void enrollPatientImportsTheAisPatientOrReportsTheConflict() throws Exception {
        // Pac 1002 has no Medevio patient, so one is created from the AIS data.
        final JSONObject answer = post("enrollpatient", new JSONObject().put("pac", "1002"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        final String patientId = answer.getJSONObject("patient").getString("id");
        // The new id is stored as the link for CLINIC.
        assertEquals(List.of(patientId), linked("1002"));
        final JSONObject patient = patient(patientId);
        assertEquals("Dvořák", patient.getString("surname"));
        assertEquals("9203150000", patient.getString("identificationNumber"));
        assertEquals("201", patient.getString("insuranceCompanyCode"));

        // Medevio has a patient with Jan Novák's birth number: 409, the AIS patient is answered and stays unlinked
        final JSONObject conflict = post("enrollpatient", new JSONObject().put("pac", "1005"));
        // On a birth-number conflict the AIS patient comes back as originalpatient, no patient is
        // answered, and no link is written.
        assertEquals("8001010009", conflict.getJSONObject("originalpatient").getString("birthNumber"), conflict.toString());
        assertFalse(conflict.has("patient"));
        assertEquals(List.of(), linked("1005"));
    }

    @Test
    void getPatientAnswersTheLinkedPatientWithRequestsAndReservations() throws Exception {
        // getpatient reads the linked id, so the link must exist before the call.
        service.link("medevio", "1001", "pt-svobodova");

        final JSONObject answer = post("getpatient", new JSONObject().put("pac", "1001"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        assertEquals("pt-svobodova", answer.getJSONObject("patient").getString("id"));
        assertEquals("Svobodová", answer.getJSONObject("patient").getString("lastName"));
        // Only pr-2 belongs to this patient among the clinic's requests.
        assertEquals(List.of("pr-2"), values(answer.getJSONArray("case"), "id"));
        assertEquals(List.of("Očkování"), values(answer.getJSONArray("event"), "title"));
    }

    @Test
    void getPatientOfAMergedPatientAnswersThePatientItWasMergedInto() throws Exception {
        // The linked id is the merged patient, but the answer is about the patient it was merged
        // into.
        service.link("medevio", "1010", "pt-novak-old");

        final JSONObject answer = post("getpatient", new JSONObject().put("pac", "1010"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        assertEquals("pt-novak", answer.getJSONObject("patient").getString("id"));
        // Both requests of the surviving patient are answered, sorted because their order is not
        // fixed.
        assertEquals(List.of("pr-1", "pr-3"), values(answer.getJSONArray("case"), "id").stream().sorted().collect(Collectors.toList()));
        // res-1 belongs to pr-1, which has a medical record
        assertEquals(List.of("pr-1"), objects(answer.getJSONArray("event")).filter(e -> e.getBoolean("prilohy")).map(e -> e.getString("id")).collect(Collectors.toList()));
        assertEquals("tp-1", answer.getJSONArray("treatmentplan").getJSONObject(0).getString("id"));
        assertEquals("or-1", answer.getJSONArray("outboundreference").getJSONObject(0).getString("id"));
    }

    @Test
    void getPatientPagesThroughMoreThanAHundredRequests() throws Exception {
        // A separate patient keeps the 150 requests away from the other tests' patients.
        addPatient("pt-paging", "Tomáš", "Veselý", "5501010009");
        // State is edited under the same lock that the helpers in this class take.
        synchronized (medevio()) {
            final JSONArray requests = medevio().state().getJSONArray("patientRequests");
            // 150 requests exceed one page of 100, so the answer must combine at least two pages.
            for (int i = 0; i < 150; i++) {
                requests.put(new JSONObject().put("id", "pr-paging-" + i).put("clinicSlug", CLINIC).put("patientId", "pt-paging")
                        .put("title", "Dotaz " + i).put("state", "DONE").put("createdAt", "2024-06-01T08:00:00Z"));
            }
        }
        service.link("medevio", "1007", "pt-paging");

        final JSONObject answer = post("getpatient", new JSONObject().put("pac", "1007"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        // Both sides are sorted as strings (so "pr-paging-10" comes before "pr-paging-2"). The
        // check therefore ignores the order in which pages arrive but still needs all 150 ids.
        assertEquals(IntStream.range(0, 150).mapToObj(i -> "pr-paging-" + i).sorted().collect(Collectors.toList()),
                values(answer.getJSONArray("case"), "id").stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void updatePatientSendsTheAisDataAndRecordsTheUpdate() throws Exception {
        // addPatient returns the live object, so city and phone land in the server state with
        // values that the AIS data must replace.
        addPatient("pt-update", "Petr", "Dvořák", "6708240000").put("city", "Stará Ves").put("phone", "+420600000000");
        service.link("medevio", "1003", "pt-update");

        final JSONObject answer = post("updatepatient", new JSONObject().put("pac", "1003"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        final JSONObject patient = patient("pt-update");
        assertEquals("Olomouc", patient.getString("city"));
        assertEquals("+420601111003", patient.getString("phone"));
        assertEquals("77900", patient.getString("postalCode"));
        assertEquals("111", patient.getString("insuranceCompanyCode"));
        // Each update is recorded in patientupdate under the Medevio patient id.
        assertEquals(List.of("pt-update"), service.column("SELECT patientid FROM integration.patientupdate WHERE integrationsystem = 'medevio' AND pac = '1003'"));
    }

    @Test
    void syncDiffPatientSendsOnlyTheGivenFields() throws Exception {
        addPatient("pt-sync", "Tereza", "Procházková", "0151030000").put("city", "Plzeň");
        service.link("medevio", "1004", "pt-sync");

        // Of the four keys sent, the blank firstName and the unknown nickname are dropped. Only
        // lastName and city are applied and reported in fields.
        final JSONObject answer = post("syncdiffpatient", new JSONObject().put("pac", "1004")
                .put("patient", new JSONObject().put("lastName", "Nová").put("city", "Ostrava").put("firstName", " ").put("nickname", "Terka")));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertEquals(List.of("city", "lastName"), answer.getJSONArray("fields").toList().stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        final JSONObject patient = patient("pt-sync");
        // The name is unchanged because the blank firstName was not sent.
        assertEquals("Tereza", patient.getString("name"));
        assertEquals("Nová", patient.getString("surname"));
        assertEquals("Ostrava", patient.getString("city"));
        // The birth number is untouched, since the body did not include it.
        assertEquals("0151030000", patient.getString("identificationNumber"));
        assertEquals(List.of("pt-sync"), service.column("SELECT patientid FROM integration.patientupdate WHERE integrationsystem = 'medevio' AND pac = '1004'"));
    }

    @Test
    void deletePatientDeletesInMedevioAndUnlinks() throws Exception {
        // Deletion sets deletedAt on the server object, so find still returns it afterwards.
        addPatient("pt-delete", "Helena", "Králová", "7859200008");
        service.link("medevio", "1006", "pt-delete");

        final JSONObject answer = post("deletepatient", new JSONObject().put("pac", "1006"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertTrue(patient("pt-delete").has("deletedAt"));
        // The link row is removed for CLINIC.
        assertEquals(List.of(), linked("1006"));
    }

    @Test
    void invitePatientSendsTheInvitation() throws Exception {
        // The patient has an email, and the invitation is recorded with the EMAIL channel.
        addPatient("pt-invite", "Lukáš", "Černý", "9007070006").put("email", "lukas.cerny@example.cz");
        service.link("medevio", "1008", "pt-invite");

        final JSONObject answer = post("invitepatient", new JSONObject().put("pac", "1008"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        // The answer carries the server's reply under "medevio".
        assertNotNull(answer.optJSONObject("medevio"), answer.toString());
        assertTrue(patient("pt-invite").has("invitedAt"));
        assertEquals("EMAIL", patient("pt-invite").getString("invitationChannel"));
    }

    @Test
    void openCalendarAnswersThePatientsOrTheClinicsCalendar() throws Exception {
        addPatient("pt-calendar", "Adam", "Kučera", "0305220003");
        service.link("medevio", "1011", "pt-calendar");

        final JSONObject forPatient = post("opencalendar", new JSONObject().put("pac", "1011"));
        // For a linked pac the URL is the server host, the clinic slug and the calendar path, with
        // the patientId query added.
        assertEquals(String.format("https://%s/%s/klinika/kalendar/?patientId=pt-calendar", medevio().getHostname(), CLINIC),
                forPatient.getString("url"), forPatient.toString());

        // Without a pac the URL is the clinic's calendar with no query.
        final JSONObject forClinic = post("opencalendar", new JSONObject());
        assertEquals(String.format("https://%s/%s/klinika/kalendar/", medevio().getHostname(), CLINIC), forClinic.getString("url"), forClinic.toString());
    }

    @Test
    void finishCaseResolvesThePatientRequest() throws Exception {
        // Finishing the case sets the patient request's state to DONE.
        final JSONObject answer = post("finishcase", new JSONObject().put("caseid", "pr-2"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertEquals("DONE", find("patientRequests", "pr-2").getString("state"));
    }

    @Test
    void detailCaseAnswersTheSummaryAndAttachments() throws Exception {
        final JSONObject answer = post("detailcase", new JSONObject().put("caseid", "pr-1"));

        assertEquals("Pacient popisuje bolest v krku od včerejška.", answer.getString("summaryPlain"), answer.toString());
        final JSONObject attachment = answer.getJSONArray("attachment").getJSONObject(0);
        // Attachment URLs point at the server's own host.
        assertEquals(String.format("https://%s/files/pr-1-foto.jpg", medevio().getHostname()), attachment.getString("downloadUrl"));
        assertEquals("Foto krku", attachment.getString("description"));
        assertEquals("image/jpeg", attachment.getString("contentType"));
    }

    @Test
    void importPatientsAppliesMedevioBulkResults() throws Exception {
        // A second clinic with the doctor as a member lets prac "9" join it without touching
        // CLINIC or its links.
        synchronized (medevio()) {
            medevio().state().getJSONArray("clinics").put(new JSONObject().put("slug", "import-standin").put("name", "Import Stand-in")
                    .put("type", "GENERAL_PRACTITIONER").put("members", new JSONArray().put(new JSONObject().put("userId", "mu-doctor")
                            .put("roleIds", new JSONArray().put("role-doctor")))));
            // A patient already in the new clinic, whose birth number makes the import skip the
            // matching AIS patient.
            medevio().state().getJSONArray("patients").put(new JSONObject().put("id", "pt-benesova").put("clinicSlug", "import-standin")
                    .put("name", "Lucie").put("surname", "Benešová").put("identificationNumber", "8862300007"));
            // This patient's city differs from the AIS data, so the update made by the import
            // shows in the state.
            medevio().state().getJSONArray("patients").put(new JSONObject().put("id", "pt-import-linked").put("clinicSlug", "import-standin")
                    .put("name", "Marie").put("surname", "Svobodová").put("identificationNumber", "8555150010").put("city", "Brno"));
        }
        // Prac "9" is joined to the new clinic, and pac 1001 is linked there before the import
        // starts.
        post("assignworkplace", new JSONObject().put("prac", "9").put("workplaceid", "import-standin"));
        post("assignpatient", new JSONObject().put("prac", "9").put("pac", "1001").put("patientid", "pt-import-linked"));

        // The answer only acknowledges the run. importrequestid names the run for awaitImport.
        final JSONObject answer = post("importpatients", new JSONObject().put("prac", "9").put("importrequestid", "import-9"));
        // The default is true, so an answer without an "error" key fails the test.
        assertFalse(answer.optBoolean("error", true), answer.toString());

        // Waits for the named run to finish, then returns its status.
        final JSONObject status = service.awaitImport("medevio", "9", "import-9");
        assertEquals("COMPLETED", status.optString("requestPhase"), status.toString());
        // The skipped patient counts as a problem, not as a failed job, so this count is still
        // zero.
        assertEquals(0, status.getInt("countNotImportedJobs"));
        // 1001-1012 but 1009 (excluded in the AIS) and 1012 (Medevio has her birth number): skipped, kept as a problem
        final List<String> pacs = service.column("SELECT pac FROM integration.patient WHERE integrationsystem = 'medevio' AND workplaceid = 'import-standin' ORDER BY pac");
        assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1010", "1011"), pacs);
        assertEquals(List.of("1012"), service.column("SELECT pac FROM integration.patientproblem WHERE integrationsystem = 'medevio' AND workplaceid = 'import-standin'"));
        // Pac 1006 got a newly created patient, whose data is checked by the id from the link.
        final List<String> patientIds = service.column("SELECT patientid FROM integration.patient WHERE integrationsystem = 'medevio' AND workplaceid = 'import-standin' AND pac = '1006'");
        assertEquals("Králová", patient(patientIds.get(0)).getString("surname"));
        // 1001 was linked before: updated by its id with the AIS data
        assertEquals("8556120001", patient("pt-import-linked").getString("identificationNumber"));
        // The city from the AIS data replaced the one seeded above.
        assertEquals("Praha", patient("pt-import-linked").getString("city"));
    }

    // ---------------------------------------------------------------------------------------------------------

    /** As zam "1". */
    private static JSONObject post(String function, JSONObject body) throws Exception {
        // Every call in this class is made as zam "1".
        return service.postOk("medevio", function, "1", body);
    }

    private static MedevioServerStandIn medevio() {
        // The server object is both the source of state and the lock used by the helpers.
        return service.host.getMedevio();
    }

    /** Adds a live patient of the clinic to the stand-in and returns it (the live state object). */
    private static JSONObject addPatient(String id, String name, String surname, String birthNumber) {
        // No deletedAt or invitation fields are set, so the patient counts as live.
        final JSONObject patient = new JSONObject().put("id", id).put("clinicSlug", CLINIC).put("name", name).put("surname", surname)
                .put("identificationNumber", birthNumber);
        synchronized (medevio()) {
            medevio().state().getJSONArray("patients").put(patient);
        }
        // Returns the same object that is in the state, so callers' later puts change the server
        // data directly.
        return patient;
    }

    private static JSONObject patient(String id) {
        return find("patients", id);
    }

    private static JSONObject find(String collection, String id) {
        synchronized (medevio()) {
            // Returns the live state object, or throws NoSuchElementException when no item in the
            // collection has the id.
            return objects(medevio().state().getJSONArray(collection)).filter(o -> id.equals(o.optString("id"))).findFirst().orElseThrow();
        }
    }

    private static List<String> linked(String pac) throws SQLException {
        // Only CLINIC is searched, so links in other workplaces such as import-standin are not
        // counted.
        return service.column(String.format("SELECT patientid FROM integration.patient WHERE integrationsystem = 'medevio' AND workplaceid = '%s' AND pac = '%s'", CLINIC, pac));
    }
}
