/*
 * Drives the patient, case, file and prescription functions end to end. Each call is posted as zam
 * 1 under a function name and reaches the AIS stub and the cloud stub. The test then checks the
 * cloud's state through a snapshot, the link tables through SQL, or both. One hosted service is
 * started and joined with the doctor's token and workplace before all tests and closed after them,
 * so cloud data and link rows persist across tests.
 */
package cg.cz.integration.server.meddi.posters;

import static cg.cz.container.HostedService.objects;
import static cg.cz.container.HostedService.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The patient, case and file functions through the servlet on /meddi, the AIS stand-in (stubs/ais-data.json) and the
 * Meddi stand-in (stubs/meddi-data.json). AIS zam "1" holds the doctor's token, prac "1" is joined to wp-ordinace;
 * each test links or creates its own patients (pac 1005 Novák has the birth number of the cloud's patient-novak).
 */
class MeddiPatientFunctionsTest {

    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
        service.join("meddi", "meddi-token-doctor", "wp-ordinace");
    }

    @AfterAll
    static void stop() {
        if (service != null) {
            service.close();
        }
    }

    @Test
    void enrollPatientImportsTheAisPatientAndLinksIt() throws Exception {
        // Enrolling answers joined with the created cloud patient, the AIS record embedded as
        // g2patient, and stores a link row for the pac.
        final JSONObject answer = post("enrollpatient", new JSONObject().put("pac", "1002"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        final String patientId = answer.getJSONObject("patient").getString("id");
        assertEquals("9203150000", answer.getJSONObject("patient").getJSONObject("g2patient").getString("birthNumber"));
        assertEquals(List.of(patientId), linked("1002"));
        final JSONObject patient = find("patients", patientId);
        assertEquals("Dvořák", patient.getString("lastName"));
        // The AIS fields reach the cloud record converted: the birth date in ISO form, the insurer
        // code and address parts. Enrolling does not invite the patient.
        assertEquals("1992-03-15", patient.getString("birthDate"));
        assertEquals("201", patient.getString("insuranceCompanyCode"));
        assertEquals("Husova", patient.getJSONObject("address").getString("street"));
        assertFalse(patient.optBoolean("invited"));
    }

    @Test
    void enrollPatientReportsTheConflictAndCreatePatientImportsAnyway() throws Exception {
        // Because a cloud patient with the same birth number exists, enrolling stops. It answers
        // the AIS patient as originalpatient and the matches as conflictpatient, and it creates
        // and links nothing.
        final JSONObject conflict = post("enrollpatient", new JSONObject().put("pac", "1005"));

        assertEquals("8001010009", conflict.getJSONObject("originalpatient").getString("birthNumber"), conflict.toString());
        assertEquals(List.of("patient-novak"), values(conflict.getJSONArray("conflictpatient"), "id"));
        assertFalse(conflict.has("patient"));
        assertEquals(List.of(), linked("1005"));
        assertEquals(1, withBirthNumber("8001010009").count());

        // createpatient does not stop at the birth-number match. It creates a second cloud patient
        // with that number and links it.
        final JSONObject created = post("createpatient", new JSONObject().put("pac", "1005"));

        assertEquals("joined", created.getString("status"), created.toString());
        final String patientId = created.getJSONObject("patient").getString("id");
        assertNotEquals("patient-novak", patientId);
        assertEquals(List.of(patientId), linked("1005"));
        assertEquals(2, withBirthNumber("8001010009").count());
    }

    @Test
    void assignPatientMovesTheLinkAndUnlinks() throws Exception {
        assertFalse(post("assignpatient", new JSONObject().put("pac", "1001").put("patientid", "patient-svobodova")).optBoolean("error"));
        assertEquals(List.of("patient-svobodova"), linked("1001"));

        // A cloud patient links to one pac, so assigning it to 1009 removes its link from 1001.
        post("assignpatient", new JSONObject().put("pac", "1009").put("patientid", "patient-svobodova"));
        assertEquals(List.of(), linked("1001"));
        assertEquals(List.of("patient-svobodova"), linked("1009"));

        // An empty patient id removes the pac's link.
        post("assignpatient", new JSONObject().put("pac", "1009").put("patientid", ""));
        assertEquals(List.of(), linked("1009"));
    }

    @Test
    void getPatientAnswersTheLinkedPatientWithItsRecords() throws Exception {
        // Writes the link row directly rather than through a servlet call, so the test starts from
        // a known link.
        service.link("meddi", "1008", "patient-novak");

        final JSONObject answer = post("getpatient", new JSONObject().put("pac", "1008"));

        assertEquals("joined", answer.getString("status"), answer.toString());
        final JSONObject patient = answer.getJSONObject("patient");
        assertEquals("patient-novak", patient.getString("id"));
        assertEquals("Černý", patient.getJSONObject("g2patient").getString("lastName"));
        // When both the AIS record and the cloud patient exist, the answer carries a patientdiff
        // key; its content is not checked.
        assertTrue(answer.has("patientdiff"));
        // Case ids are sorted before comparing, so only their set is checked, not the answer's
        // order.
        assertEquals(List.of("case-1", "case-3"), values(answer.getJSONArray("case"), "id").stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of("Vyšetření"), values(answer.getJSONArray("event"), "title"));
        assertEquals(List.of("Zpráva z kontroly tlaku"), values(answer.getJSONArray("document"), "title"));
        final JSONArray questionnaires = answer.getJSONArray("questionnaire");
        assertEquals("Vstupní dotazník", questionnaires.getJSONObject(0).getString("title"));
        // a questionnaire record without its questionnaire object has no title
        assertTrue(questionnaires.getJSONObject(1).isNull("title"));
        final JSONObject file = answer.getJSONArray("documentationfile").getJSONObject(0);
        assertEquals("zprava-2024-04-12.pdf", file.getString("name"));
        // The file entry carries its folders as an array of two entries.
        assertEquals(2, file.getJSONArray("documentationfolder").length());
    }

    @Test
    void getPatientAnswersTheCloudPatientWhenTheAisHasNone() throws Exception {
        service.link("meddi", "1008", "patient-novak");

        // the client's own AIS data, without the patient
        final JSONObject answer = post("getpatient", new JSONObject().put("pac", "1008")
                .put("cgmserver", new JSONObject().put("GetPacsIV", new JSONObject().put("result", new JSONArray()))));

        assertEquals("joined", answer.getString("status"), answer.toString());
        // With an empty AIS result, the answer falls back to the cloud patient itself, with no
        // g2patient and no patientdiff. The cases are still listed.
        assertEquals("Novák", answer.getJSONObject("patient").getString("lastName"));
        assertFalse(answer.getJSONObject("patient").has("g2patient"));
        assertFalse(answer.has("patientdiff"));
        assertEquals(2, answer.getJSONArray("case").length());
    }

    @Test
    void invitePatientSendsTheInvitation() throws Exception {
        service.link("meddi", "1001", "patient-svobodova");

        final JSONObject answer = post("invitepatient", new JSONObject().put("pac", "1001"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        // The invitation reply is returned under the meddi key, and the cloud record becomes
        // flagged as invited.
        assertEquals("patient-svobodova", answer.getJSONObject("meddi").getJSONObject("user").getString("id"));
        assertTrue(find("patients", "patient-svobodova").optBoolean("invited"));
    }

    @Test
    void updatePatientSendsTheAisDataAndRecordsTheUpdate() throws Exception {
        final String patientId = post("createpatient", new JSONObject().put("pac", "1003")).getJSONObject("patient").getString("id");
        // The AIS stub's data are changed after creation, so the update has to read the current
        // AIS record.
        service.host.getAis().changePatient("1003", "street", "Nová");
        service.host.getAis().changePatient("1003", "contactPhone", "+420603000003");

        final JSONObject answer = post("updatepatient", new JSONObject().put("pac", "1003"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        final JSONObject patient = find("patients", patientId);
        assertEquals("Nová", patient.getJSONObject("address").getString("street"));
        assertEquals("+420603000003", patient.getString("contactPhone"));
        assertEquals("Dvořák", patient.getString("lastName"));
        // Each successful update leaves a row in integration.patientupdate holding the pac's cloud
        // patient id.
        assertEquals(List.of(patientId), service.column("SELECT patientid FROM integration.patientupdate WHERE integrationsystem = 'meddi' AND pac = '1003'"));
    }

    @Test
    void syncDiffPatientSendsOnlyTheGivenFields() throws Exception {
        final String patientId = post("createpatient", new JSONObject().put("pac", "1004")).getJSONObject("patient").getString("id");

        // phone and city are sent and reported in fields. The blank firstName and the nickname key
        // are not among the fields sent.
        final JSONObject answer = post("syncdiffpatient", new JSONObject().put("pac", "1004").put("patient", new JSONObject()
                .put("phone", "+420777000111").put("city", "Plzeň-Bory").put("firstName", " ").put("nickname", "Terka")));

        assertFalse(answer.getBoolean("error"), answer.toString());
        assertEquals(200, answer.getInt("statusCode"));
        assertEquals(List.of("city", "phone"), answer.getJSONArray("fields").toList().stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        final JSONObject patient = find("patients", patientId);
        assertEquals("+420777000111", patient.getString("contactPhone"));
        assertEquals("Plzeň-Bory", patient.getJSONObject("address").getString("city"));
        // Fields not sent keep their earlier values, such as the street and the first name set at
        // creation.
        assertEquals("Polní", patient.getJSONObject("address").getString("street"));
        assertEquals("Tereza", patient.getString("firstName"));
        assertEquals(List.of(patientId), service.column("SELECT patientid FROM integration.patientupdate WHERE integrationsystem = 'meddi' AND pac = '1004'"));
    }

    @Test
    void deletePatientArchivesAndUnlinksAndUndeletePatientRestoresAndRelinks() throws Exception {
        final String patientId = post("createpatient", new JSONObject().put("pac", "1007")).getJSONObject("patient").getString("id");

        final JSONObject deleted = post("deletepatient", new JSONObject().put("pac", "1007"));

        assertFalse(deleted.optBoolean("error"), deleted.toString());
        // Deleting archives the cloud record (archivedAt set) rather than removing it, and it
        // drops the link row.
        assertTrue(find("patients", patientId).has("archivedAt"));
        assertEquals(List.of(), linked("1007"));

        // Undelete is given the cloud id explicitly, since the pac has no link any more, and it
        // relinks them.
        final JSONObject restored = post("undeletepatient", new JSONObject().put("pac", "1007").put("id", patientId));

        assertFalse(restored.optBoolean("error"), restored.toString());
        assertFalse(find("patients", patientId).has("archivedAt"));
        assertEquals(List.of(patientId), linked("1007"));
    }

    @Test
    void openCalendarAnswersThePatientsOrTheDefaultCalendar() throws Exception {
        service.link("meddi", "1008", "patient-novak");
        // Expected URLs are built from the stub's hostname and the workplace of the join.
        final String app = String.format("https://%s/app/workplaces/wp-ordinace/calendar", service.host.getMeddi().getHostname());

        final JSONObject forPatient = post("opencalendar", new JSONObject().put("pac", "1008"));
        assertEquals(app + "/new?patientId=patient-novak", forPatient.getString("url"), forPatient.toString());

        // Without a pac, the URL points at the workplace's default calendar, calendar-1 in the
        // stub data.
        final JSONObject forWorkplace = post("opencalendar", new JSONObject());
        assertEquals(app + "/calendar-1", forWorkplace.getString("url"), forWorkplace.toString());
    }

    @Test
    void finishCaseSolvesTheCase() throws Exception {
        // Case functions are addressed by caseid and need no pac.
        final JSONObject answer = post("finishcase", new JSONObject().put("caseid", "case-2"));

        assertFalse(answer.optBoolean("error"), answer.toString());
        assertTrue(find("cases", "case-2").getBoolean("solved"));
    }

    @Test
    void detailCaseAnswersTheSummaryAndAttachments() throws Exception {
        final JSONObject answer = post("detailcase", new JSONObject().put("caseid", "case-1"));

        assertEquals("Pacient popisuje bolest v krku od včerejška.", answer.getString("summaryPlain"), answer.toString());
        final JSONObject attachment = answer.getJSONArray("attachment").getJSONObject(0);
        // Attachment download URLs are absolute, built on the cloud host.
        assertEquals(String.format("https://%s/app/records/case-1-photo.jpg", service.host.getMeddi().getHostname()), attachment.getString("downloadUrl"));
        assertEquals("Foto krku", attachment.getString("description"));
        assertEquals("image/jpeg", attachment.getString("contentType"));
    }

    @Test
    void uploadFileStoresTheDocumentInTheRecordsFolder() throws Exception {
        service.link("meddi", "1001", "patient-svobodova");
        final String content = base64("Tlak 120/80, bez obtíží.");

        final JSONObject answer = post("uploadfile", new JSONObject().put("pac", "1001").put("filename", "zprava.txt").put("uploadfilecontent", content));

        assertFalse(answer.getBoolean("error"), answer.toString());
        assertEquals("File uploaded successfully.", answer.getString("message"));
        // The file goes into the patient's records folder, which has the name shown, type CGM and
        // the original flag set.
        final JSONObject folder = all("folders").filter(f -> "patient-svobodova".equals(f.optString("patientId"))).findFirst().orElseThrow();
        assertEquals("Záznamy", folder.getString("name"));
        assertEquals("CGM", folder.getString("type"));
        assertTrue(folder.getBoolean("original"));
        final JSONObject file = all("files").filter(f -> folder.getString("id").equals(f.optString("folderId"))).findFirst().orElseThrow();
        // The stored name gains a 14-digit stamp before the extension, and the Base64 content is
        // kept as sent.
        assertTrue(file.getString("name").matches("zprava-\\d{14}\\.txt"), file.getString("name"));
        assertEquals(content, file.getString("content"));
    }

    @Test
    void uploadedEreceptBecomesAPrescriptionThatDeleteEreceptRemoves() throws Exception {
        service.link("meddi", "1001", "patient-svobodova");
        final String xml = "<Doklad><ID_Dokladu>EZ7K2M9P4Q1X</ID_Dokladu><Pacient><Prijmeni>Svobodová</Prijmeni></Pacient></Doklad>";

        // Uploading this XML also creates a cloud prescription carrying its ID_Dokladu value and
        // stores a link row for it.
        final JSONObject uploaded = post("uploadfile", new JSONObject().put("pac", "1001").put("filename", "erecept.xml").put("uploadfilecontent", base64(xml)));

        assertFalse(uploaded.getBoolean("error"), uploaded.toString());
        final String prescriptionId = uploaded.getJSONObject("meddiprescription").getString("id");
        assertEquals(List.of(prescriptionId), prescriptionLinks());
        final JSONObject prescription = find("prescriptions", prescriptionId);
        assertEquals("EZ7K2M9P4Q1X", prescription.getString("ereceptId"));
        assertEquals("patient-svobodova", prescription.getString("patientId"));

        // no erecept id: refused before anything is done
        final HostedService.Reply refused = service.post("meddi", "deleteerecept",
                new JSONObject().put("zam", "1").put("prac", "1").put("pac", "1001").put("ereceptid", ""));
        assertEquals(500, refused.status, refused.toString());
        assertTrue(refused.body.contains("Nebylo uvedeno id ereceptu."), refused.body);
        assertEquals(List.of(prescriptionId), prescriptionLinks());

        // With the id given, the prescription is removed from the cloud and its link row is
        // deleted.
        final JSONObject deleted = post("deleteerecept", new JSONObject().put("pac", "1001").put("ereceptid", "EZ7K2M9P4Q1X"));

        assertFalse(deleted.optBoolean("error"), deleted.toString());
        assertEquals(List.of(), prescriptionLinks());
        assertFalse(all("prescriptions").anyMatch(p -> prescriptionId.equals(p.optString("id"))));
    }

    @Test
    void aPatientNotLinkedYetIsNotWorkedOn() throws Exception {
        // For an unlinked pac, getpatient answers the notconfigured status rather than an error.
        // syncdiffpatient and uploadfile below answer error true, each with its own message.
        final JSONObject got = post("getpatient", new JSONObject().put("pac", "1012"));
        assertEquals("notconfigured", got.getString("status"), got.toString());
        assertFalse(got.has("patient"));

        final JSONObject synced = post("syncdiffpatient", new JSONObject().put("pac", "1012").put("patient", new JSONObject().put("city", "Opava")));
        assertTrue(synced.getBoolean("error"), synced.toString());
        assertEquals("Pacient není propojen s cloudem.", synced.getString("message"));

        final JSONObject uploaded = post("uploadfile", new JSONObject().put("pac", "1012").put("filename", "zprava.txt").put("uploadfilecontent", base64("x")));
        assertTrue(uploaded.getBoolean("error"), uploaded.toString());
        assertEquals("Zvolený pacient není připojen do systému MEDDI.", uploaded.getString("message"));
    }

    // ---------------------------------------------------------------------------------------------------------

    /** As zam "1". */
    private static JSONObject post(String function, JSONObject body) throws Exception {
        return service.postOk("meddi", function, "1", body);
    }

    private static List<String> linked(String pac) throws SQLException {
        // Lists the cloud ids linked to the pac at the joined workplace; an empty list means
        // unlinked.
        return service.column(String.format("SELECT patientid FROM integration.patient WHERE integrationsystem = 'meddi' AND workplaceid = 'wp-ordinace' AND pac = '%s'", pac));
    }

    private static List<String> prescriptionLinks() throws SQLException {
        return service.column("SELECT prescriptionid FROM integration.prescription WHERE integrationsystem = 'meddi' AND workplaceid = 'wp-ordinace' AND ereceptid = 'EZ7K2M9P4Q1X'");
    }

    private static Stream<JSONObject> all(String collection) {
        // Takes a new snapshot of the cloud stub on each call, so the result reflects every write
        // made before it.
        return objects(service.host.getMeddi().snapshot().getJSONArray(collection));
    }

    private static JSONObject find(String collection, String id) {
        return all(collection).filter(o -> id.equals(o.optString("id"))).findFirst().orElseThrow();
    }

    private static Stream<JSONObject> withBirthNumber(String birthNumber) {
        return all("patients").filter(p -> birthNumber.equals(p.optString("birthNumber")));
    }

    private static String base64(String text) {
        // Encodes UTF-8 bytes, so the non-ASCII letters in the texts survive the round trip
        // through the upload.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
