package cg.cz.integration.server.medevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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

    private static final String CLINIC = "ordinace-standin";

    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
        post("setuserapicode", "1", new JSONObject().put("apicode", "medevio-token-doctor"));
        post("assignworkplace", "1", new JSONObject().put("workplaceid", CLINIC));
    }

    @AfterAll
    static void stop() {
        if (service != null) {
            service.close();
        }
    }

    @Test
    void setUserApiCodeStoresAndRemovesTheToken() throws Exception {
        assertFalse(post("setuserapicode", "2", new JSONObject().put("apicode", " medevio-token-nurse ")).optBoolean("error"));
        assertEquals(List.of("medevio-token-nurse"), column("SELECT token FROM integration.doctor WHERE integrationsystem = 'medevio' AND zam = '2'"));

        post("setuserapicode", "2", new JSONObject().put("apicode", ""));
        assertEquals(List.of(), column("SELECT token FROM integration.doctor WHERE integrationsystem = 'medevio' AND zam = '2'"));
    }

    @Test
    void assignWorkplaceMovesTheClinicToTheLastPractice() throws Exception {
        post("assignworkplace", "2", new JSONObject().put("prac", "2").put("workplaceid", "poliklinika-standin"));
        post("assignworkplace", "2", new JSONObject().put("prac", "3").put("workplaceid", "poliklinika-standin"));

        assertEquals(List.of("3"), column("SELECT prac FROM integration.workplace WHERE integrationsystem = 'medevio' AND workplaceid = 'poliklinika-standin'"));
    }

    @Test
    void getDoctorListsRequestsTreatmentPlansAndOutboundReferences() throws Exception {
        final JSONObject answer = post("getdoctor", "1", new JSONObject());

        assertEquals("joined", answer.getString("status"), answer.toString());
        assertEquals("Ordinace Stand-in", answer.getJSONObject("workplacedetail").getString("name"));
        assertTrue(ids(answer.getJSONArray("case")).contains("pr-1"));
        final JSONObject plan = answer.getJSONArray("treatmentplan").getJSONObject(0);
        assertEquals("tp-1", plan.getString("id"));
        assertEquals("Léčba hypertenze", plan.getString("name"));
        assertEquals("pt-novak", plan.getString("patientid"));
        final JSONObject reference = answer.getJSONArray("outboundreference").getJSONObject(0);
        assertEquals("or-1", reference.getString("id"));
        assertEquals("RDG Praha", reference.getString("cilovaklinika"));
        assertEquals("Odesláno", reference.getString("stav"));
        assertEquals(List.of("mu-doctor"), column("SELECT doctorid FROM integration.doctorcloud WHERE integrationsystem = 'medevio' AND updatedby = '1'"));
    }

    @Test
    void enrollPatientImportsTheAisPatientOrReportsTheConflict() throws Exception {
        final JSONObject answer = post("enrollpatient", "1", new JSONObject().put("pac", "1002"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        final String patientId = answer.getJSONObject("patient").getString("id");
        assertEquals(List.of(patientId), linked("1002"));
        final JSONObject patient = patient(patientId);
        assertEquals("Dvořák", patient.getString("surname"));
        assertEquals("9203150000", patient.getString("identificationNumber"));
        assertEquals("201", patient.getString("insuranceCompanyCode"));

        // Medevio has a patient with Jan Novák's birth number: 409, the AIS patient is answered and stays unlinked
        final JSONObject conflict = post("enrollpatient", "1", new JSONObject().put("pac", "1005"));
        assertEquals("8001010009", conflict.getJSONObject("originalpatient").getString("birthNumber"), conflict.toString());
        assertFalse(conflict.has("patient"));
        assertEquals(List.of(), linked("1005"));
    }

    @Test
    void getPatientAnswersTheLinkedPatientWithRequestsAndReservations() throws Exception {
        link("1001", "pt-svobodova");

        final JSONObject answer = post("getpatient", "1", new JSONObject().put("pac", "1001"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        assertEquals("pt-svobodova", answer.getJSONObject("patient").getString("id"));
        assertEquals("Svobodová", answer.getJSONObject("patient").getString("lastName"));
        assertEquals(List.of("pr-2"), ids(answer.getJSONArray("case")));
        assertEquals(List.of("Očkování"), values(answer.getJSONArray("event"), "title"));
    }

    @Test
    void getPatientOfAMergedPatientAnswersThePatientItWasMergedInto() throws Exception {
        link("1010", "pt-novak-old");

        final JSONObject answer = post("getpatient", "1", new JSONObject().put("pac", "1010"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        assertEquals("pt-novak", answer.getJSONObject("patient").getString("id"));
        assertEquals(List.of("pr-1", "pr-3"), ids(answer.getJSONArray("case")).stream().sorted().collect(Collectors.toList()));
        assertEquals("tp-1", answer.getJSONArray("treatmentplan").getJSONObject(0).getString("id"));
        assertEquals("or-1", answer.getJSONArray("outboundreference").getJSONObject(0).getString("id"));
    }

    @Test
    void getPatientPagesThroughMoreThanAHundredRequests() throws Exception {
        addPatient("pt-paging", "Tomáš", "Veselý", "5501010009");
        synchronized (medevio()) {
            final JSONArray requests = medevio().state().getJSONArray("patientRequests");
            for (int i = 0; i < 150; i++) {
                requests.put(new JSONObject().put("id", "pr-paging-" + i).put("clinicSlug", CLINIC).put("patientId", "pt-paging")
                        .put("title", "Dotaz " + i).put("state", "DONE").put("createdAt", "2024-06-01T08:00:00Z"));
            }
        }
        link("1007", "pt-paging");

        final JSONObject answer = post("getpatient", "1", new JSONObject().put("pac", "1007"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        assertEquals(IntStream.range(0, 150).mapToObj(i -> "pr-paging-" + i).sorted().collect(Collectors.toList()),
                ids(answer.getJSONArray("case")).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void updatePatientSendsTheAisDataAndRecordsTheUpdate() throws Exception {
        addPatient("pt-update", "Petr", "Dvořák", "6708240000").put("city", "Stará Ves").put("phone", "+420600000000");
        link("1003", "pt-update");

        final JSONObject answer = post("updatepatient", "1", new JSONObject().put("pac", "1003"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        final JSONObject patient = patient("pt-update");
        assertEquals("Olomouc", patient.getString("city"));
        assertEquals("+420601111003", patient.getString("phone"));
        assertEquals("77900", patient.getString("postalCode"));
        assertEquals("111", patient.getString("insuranceCompanyCode"));
        assertEquals(List.of("pt-update"), column("SELECT patientid FROM integration.patientupdate WHERE integrationsystem = 'medevio' AND pac = '1003'"));
    }

    @Test
    void syncDiffPatientSendsOnlyTheGivenFields() throws Exception {
        addPatient("pt-sync", "Tereza", "Procházková", "0151030000").put("city", "Plzeň");
        link("1004", "pt-sync");

        final JSONObject answer = post("syncdiffpatient", "1", new JSONObject().put("pac", "1004")
                .put("patient", new JSONObject().put("lastName", "Nová").put("city", "Ostrava").put("firstName", " ").put("nickname", "Terka")));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertEquals(List.of("city", "lastName"), answer.getJSONArray("fields").toList().stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        final JSONObject patient = patient("pt-sync");
        assertEquals("Tereza", patient.getString("name"));
        assertEquals("Nová", patient.getString("surname"));
        assertEquals("Ostrava", patient.getString("city"));
        assertEquals("0151030000", patient.getString("identificationNumber"));
        assertEquals(List.of("pt-sync"), column("SELECT patientid FROM integration.patientupdate WHERE integrationsystem = 'medevio' AND pac = '1004'"));
    }

    @Test
    void deletePatientDeletesInMedevioAndUnlinks() throws Exception {
        addPatient("pt-delete", "Helena", "Králová", "7859200008");
        link("1006", "pt-delete");

        final JSONObject answer = post("deletepatient", "1", new JSONObject().put("pac", "1006"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertTrue(patient("pt-delete").has("deletedAt"));
        assertEquals(List.of(), linked("1006"));
    }

    @Test
    void invitePatientSendsTheInvitation() throws Exception {
        addPatient("pt-invite", "Lukáš", "Černý", "9007070006").put("email", "lukas.cerny@example.cz");
        link("1008", "pt-invite");

        final JSONObject answer = post("invitepatient", "1", new JSONObject().put("pac", "1008"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertNotNull(answer.optJSONObject("medevio"), answer.toString());
        assertTrue(patient("pt-invite").has("invitedAt"));
        assertEquals("EMAIL", patient("pt-invite").getString("invitationChannel"));
    }

    @Test
    void openCalendarAnswersThePatientsOrTheClinicsCalendar() throws Exception {
        addPatient("pt-calendar", "Adam", "Kučera", "0305220003");
        link("1011", "pt-calendar");

        final JSONObject forPatient = post("opencalendar", "1", new JSONObject().put("pac", "1011"));
        assertEquals(String.format("https://%s/%s/klinika/kalendar/?patientId=pt-calendar", medevio().getHostname(), CLINIC),
                forPatient.getString("url"), forPatient.toString());

        final JSONObject forClinic = post("opencalendar", "1", new JSONObject());
        assertEquals(String.format("https://%s/%s/klinika/kalendar/", medevio().getHostname(), CLINIC), forClinic.getString("url"), forClinic.toString());
    }

    @Test
    void finishCaseResolvesThePatientRequest() throws Exception {
        final JSONObject answer = post("finishcase", "1", new JSONObject().put("caseid", "pr-2"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertEquals("DONE", find("patientRequests", "pr-2").getString("state"));
    }

    @Test
    void detailCaseAnswersTheSummaryAndAttachments() throws Exception {
        final JSONObject answer = post("detailcase", "1", new JSONObject().put("caseid", "pr-1"));

        assertEquals("Pacient popisuje bolest v krku od včerejška.", answer.getString("summaryPlain"), answer.toString());
        final JSONObject attachment = answer.getJSONArray("attachment").getJSONObject(0);
        assertEquals(String.format("https://%s/files/pr-1-foto.jpg", medevio().getHostname()), attachment.getString("downloadUrl"));
        assertEquals("Foto krku", attachment.getString("description"));
        assertEquals("image/jpeg", attachment.getString("contentType"));
    }

    @Test
    void importPatientsAppliesMedevioBulkResults() throws Exception {
        synchronized (medevio()) {
            medevio().state().getJSONArray("clinics").put(new JSONObject().put("slug", "import-standin").put("name", "Import Stand-in")
                    .put("type", "GENERAL_PRACTITIONER").put("members", new JSONArray().put(new JSONObject().put("userId", "mu-doctor")
                            .put("roleIds", new JSONArray().put("role-doctor")))));
            medevio().state().getJSONArray("patients").put(new JSONObject().put("id", "pt-benesova").put("clinicSlug", "import-standin")
                    .put("name", "Lucie").put("surname", "Benešová").put("identificationNumber", "8862300007"));
        }
        post("assignworkplace", "1", new JSONObject().put("prac", "9").put("workplaceid", "import-standin"));

        final JSONObject answer = post("importpatients", "1", new JSONObject().put("prac", "9").put("importrequestid", "import-9"));
        assertFalse(answer.optBoolean("error", true), answer.toString());

        final long deadline = System.currentTimeMillis() + 60_000;
        JSONObject status;
        do {
            service.get("medevio", "importpatients");
            Thread.sleep(300);
            status = post("getpatientsimportstatus", "1", new JSONObject().put("prac", "9").put("importrequestid", "import-9"))
                    .getJSONObject("patientsImportStatus");
        } while (!"COMPLETED".equals(status.optString("requestPhase")) && !"FAILED".equals(status.optString("requestPhase"))
                && System.currentTimeMillis() < deadline);

        assertEquals("COMPLETED", status.optString("requestPhase"), status.toString());
        assertEquals(0, status.getInt("countNotImportedJobs"));
        // 1001-1012 but 1009 (excluded in the AIS) and 1012 (Medevio has her birth number): skipped, kept as a problem
        final List<String> pacs = column("SELECT pac FROM integration.patient WHERE integrationsystem = 'medevio' AND workplaceid = 'import-standin' ORDER BY pac");
        assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1010", "1011"), pacs);
        assertEquals(List.of("1012"), column("SELECT pac FROM integration.patientproblem WHERE integrationsystem = 'medevio' AND workplaceid = 'import-standin'"));
        final List<String> patientIds = column("SELECT patientid FROM integration.patient WHERE integrationsystem = 'medevio' AND workplaceid = 'import-standin' AND pac = '1006'");
        assertEquals("Králová", patient(patientIds.get(0)).getString("surname"));
    }

    // ---------------------------------------------------------------------------------------------------------

    private static JSONObject post(String function, String zam, JSONObject body) throws Exception {
        if (!body.has("prac")) {
            body.put("prac", "1");
        }
        final HostedService.Reply reply = service.post("medevio", function, body.put("zam", zam));
        assertEquals(200, reply.status, reply.toString());
        return reply.json();
    }

    private static MedevioServerStandIn medevio() {
        return service.host.getMedevio();
    }

    /** Adds a live patient of the clinic to the stand-in and returns it (the live state object). */
    private static JSONObject addPatient(String id, String name, String surname, String birthNumber) {
        final JSONObject patient = new JSONObject().put("id", id).put("clinicSlug", CLINIC).put("name", name).put("surname", surname)
                .put("identificationNumber", birthNumber);
        synchronized (medevio()) {
            medevio().state().getJSONArray("patients").put(patient);
        }
        return patient;
    }

    private static JSONObject patient(String id) {
        return find("patients", id);
    }

    private static JSONObject find(String collection, String id) {
        synchronized (medevio()) {
            final JSONArray items = medevio().state().getJSONArray(collection);
            return IntStream.range(0, items.length()).mapToObj(items::getJSONObject).filter(o -> id.equals(o.optString("id")))
                    .findFirst().orElseThrow();
        }
    }

    /** Links the AIS patient to the Medevio patient in the clinic of prac "1", as an earlier enrolment would. */
    private static void link(String pac, String patientId) throws SQLException {
        try (Connection con = service.host.getDataSource().getConnection();
             PreparedStatement st = con.prepareStatement("INSERT INTO integration.patient (integrationsystem, pac, workplaceid, patientid, updated, updatedby)"
                     + " VALUES ('medevio', ?, ?, ?, CURRENT_TIMESTAMP, '1')")) {
            st.setString(1, pac);
            st.setString(2, CLINIC);
            st.setString(3, patientId);
            st.executeUpdate();
        }
    }

    private static List<String> linked(String pac) throws SQLException {
        return column(String.format("SELECT patientid FROM integration.patient WHERE integrationsystem = 'medevio' AND workplaceid = '%s' AND pac = '%s'", CLINIC, pac));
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

    private static List<String> ids(JSONArray items) {
        return values(items, "id");
    }

    private static List<String> values(JSONArray items, String key) {
        return IntStream.range(0, items.length()).mapToObj(i -> items.getJSONObject(i).getString(key)).collect(Collectors.toList());
    }
}
