/*
 * Integration tests for the Meddi user and workplace functions on /meddi. Each test posts a JSON
 * body to a function name as some zam through HostedService, then checks the JSON answer, rows of
 * the integration schema, or the Meddi server's snapshot. One service is started for the whole
 * class, so tokens, links and cache rows written by one test remain for every later test. The post
 * helper goes through postOk. Tests that expect a failure call service.post directly so they can
 * read the HTTP status and body.
 */
package cg.cz.integration.server.meddi.posters;

import static cg.cz.container.HostedService.objects;
import static cg.cz.container.HostedService.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user and workplace functions on /meddi, through the servlet and the Meddi stand-in (stubs/meddi-data.json).
 * AIS zam "1" (doctor, role V) holds meddi-token-doctor and zam "2" (nurse, role S, icp "1") meddi-token-nurse;
 * prac "1" is joined to wp-ordinace. Other zam/prac values are used per test.
 */
class MeddiUserFunctionsTest {

    /**
     * Created once in start and shared by every test; its database and Meddi state live for the
     * whole class run.
     */
    private static HostedService service;

    @BeforeAll
    static void start() throws Exception {
        service = HostedService.start();
        // The doctor's join comes first, so prac "1" already has its workplace when the nurse's
        // token is stored.
        service.join("meddi", "meddi-token-doctor", "wp-ordinace");
        // Posted as zam "2" itself, so the token is stored for the calling employee through the
        // same function the tests exercise.
        post("setuserapicode", "2", new JSONObject().put("apicode", "meddi-token-nurse"));
    }

    @AfterAll
    static void stop() {
        // If start failed before assigning the service, JUnit still runs this method, and the
        // field is then null.
        if (service != null) {
            service.close();
        }
    }

    @Test
    void removeUserDropsTheSelectedUsersToken() throws Exception {
        // Zam "5" first gets a token so that there is a row to remove; the doctor (zam "1")
        // removes it by naming it in selectedzam.
        post("setuserapicode", "5", new JSONObject().put("apicode", "token-5"));
        final JSONObject answer = post("removeuser", "1", new JSONObject().put("selectedzam", "5"));
        assertFalse(answer.optBoolean("error"), answer.toString());
        // The query covers every meddi row, so this holds only while no other test in the class
        // leaves a token for a further zam.
        assertEquals(List.of("1", "2"), service.column("SELECT zam FROM integration.doctor WHERE integrationsystem = 'meddi' ORDER BY zam"));
    }

    @Test
    void enrollUserOffersWorkplacesToADoctorOfAnUnjoinedPracticeOnly() throws Exception {
        // Prac "7" has no workplace yet, so the doctor is asked to map one and the mapping status
        // is "needed".
        final JSONObject doctor = post("enrolluserandworkspace", "1", new JSONObject().put("prac", "7"));
        assertEquals("tokenknown", doctor.getString("userstatus"), doctor.toString());
        assertEquals("needed", doctor.getString("workplacemappingstatus"));
        assertEquals("user-doctor", doctor.getJSONObject("userdetail").getString("id"));
        // wp-ordinace comes back as already used, together with the practice that holds it.
        final JSONObject used = objects(doctor.getJSONArray("usedworkplaceforassign"))
                .filter(w -> "wp-ordinace".equals(w.getString("id"))).findFirst().orElseThrow();
        assertEquals("1", used.getString("prac"));
        // A workplace held by another practice is not offered again as available.
        assertFalse(values(doctor.optJSONArray("availableworkplacesforassign"), "id").contains("wp-ordinace"));

        // The nurse asks about the same unjoined practice, gets "notallowed", and receives no list
        // of used workplaces.
        final JSONObject nurse = post("enrolluserandworkspace", "2", new JSONObject().put("prac", "7"));
        assertEquals("notallowed", nurse.getString("workplacemappingstatus"), nurse.toString());
        assertFalse(nurse.has("usedworkplaceforassign"));

        // With no prac in the body, the answer reports an already joined practice, so the mapping
        // is "mapped".
        final JSONObject joined = post("enrolluserandworkspace", "2", new JSONObject());
        assertEquals("mapped", joined.getString("workplacemappingstatus"), joined.toString());
        assertEquals("joined", joined.getString("status"));
    }

    @Test
    void anUnconfiguredUserIsNotConfiguredOrRefused() throws Exception {
        // Zam "4" never received a token, so enrolment reports "tokenunknown" instead of failing.
        final JSONObject enroll = post("enrolluserandworkspace", "4", new JSONObject());
        assertEquals("notconfigured", enroll.getString("status"), enroll.toString());
        assertEquals("tokenunknown", enroll.getString("userstatus"));
        assertEquals("mapped", enroll.getString("workplacemappingstatus"));
        // The invitation status is present but has no entries.
        assertTrue(enroll.getJSONObject("invitationstatus").isEmpty());

        // Both functions need the caller's token, so they fail with HTTP 500 rather than with an
        // error answer. Zam and prac go into the body by hand because service.post takes no zam
        // argument.
        for (String function : List.of("getdoctor", "getpatientrmap")) {
            final HostedService.Reply reply = service.post("meddi", function, new JSONObject().put("zam", "4").put("prac", "1"));
            assertEquals(500, reply.status, function);
            assertTrue(reply.body.contains("Uživatel nemá nakonfigurován přístpový token."), reply.body);
        }
        // The invitation fails with a different message from the token functions above.
        final HostedService.Reply invitation = service.post("meddi", "senduserinvitation",
                new JSONObject().put("zam", "4").put("prac", "1").put("email", "x@example.cz").put("invitedzam", "5"));
        assertEquals(500, invitation.status);
        assertTrue(invitation.body.contains("Není nakonfigurováno spojení do MEDDI."), invitation.body);
    }

    @Test
    void getDoctorListsOwnAllOrUnassignedCases() throws Exception {
        // An empty body asks for the caller's own range.
        final JSONObject own = post("getdoctor", "1", new JSONObject());
        assertEquals("joined", own.getString("status"), own.toString());
        assertEquals("Ordinace praktického lékaře", own.getJSONObject("workplacedetail").getString("name"));
        assertEquals(List.of("case-1"), values(own.getJSONArray("case"), "id"));
        assertEquals(List.of("Vyšetření"), values(own.getJSONArray("event"), "title"));
        // Sorted, because the test does not fix the order of calendars.
        assertEquals(List.of("Ordinace", "Očkování"), values(own.getJSONArray("calendar"), "name").stream().sorted().collect(Collectors.toList()));
        // getdoctor stores the Meddi user id against the doctor's token hash; joining on tokenhash
        // ties that id back to zam "1".
        assertEquals(List.of("user-doctor"), service.column("SELECT doctorcloud.doctorid FROM integration.doctorcloud JOIN integration.doctor"
                + " ON doctor.tokenhash = doctorcloud.tokenhash WHERE doctor.zam = '1'"));

        // "all" adds case-2 and its event to the own range.
        final JSONObject all = post("getdoctor", "1", new JSONObject().put("requestedrange", "all"));
        assertEquals(List.of("case-1", "case-2"), values(all.getJSONArray("case"), "id"), all.toString());
        assertEquals(List.of("Očkování", "Vyšetření"), values(all.getJSONArray("event"), "title").stream().sorted().collect(Collectors.toList()));

        // "unassigned" leaves only case-2, the case the own range does not include.
        final JSONObject unassigned = post("getdoctor", "1", new JSONObject().put("requestedrange", "unassigned"));
        assertEquals(List.of("case-2"), values(unassigned.getJSONArray("case"), "id"), unassigned.toString());

        // the nurse's own range is the cases of the doctor whose zam is her icp ("1")
        final JSONObject nurse = post("getdoctor", "2", new JSONObject());
        // The user detail is the nurse's own, while the cases come from her icp doctor's range.
        assertEquals("user-nurse", nurse.getJSONObject("userdetail").getString("id"), nurse.toString());
        assertEquals(List.of("case-1"), values(nurse.getJSONArray("case"), "id"));
    }

    @Test
    void sendUserInvitationInvitesTheEmployeeWithHisOwnRole() throws Exception {
        // Zam "4" is invited by zam "1". No role is given in the body.
        final JSONObject answer = post("senduserinvitation", "1", new JSONObject().put("invitedzam", "4")
                .put("email", "jana.cerna@example.cz").put("firstname", "Jana").put("lastname", "Černá"));
        assertFalse(answer.optBoolean("error"), answer.toString());

        // The snapshot shows what the service actually sent to the Meddi server.
        final JSONObject snapshot = service.host.getMeddi().snapshot();
        final JSONObject user = objects(snapshot.getJSONArray("users"))
                .filter(u -> "jana.cerna@example.cz".equals(u.getString("email"))).findFirst().orElseThrow();
        assertEquals("Černá", user.getString("lastName"));
        final JSONObject member = objects(workplace(snapshot, "wp-ordinace").getJSONArray("members"))
                .filter(m -> user.getString("id").equals(m.getString("userId"))).findFirst().orElseThrow();
        // The role comes from the invited employee's own record, since the request named none. The
        // inviter is the doctor's Meddi user.
        assertEquals(List.of("role-nurse"), member.getJSONArray("roleIds").toList());
        assertEquals("user-doctor", member.getString("invitedBy"));
        // One row joins the invited zam, the inviting zam (updatedby), the workplace and the new
        // Meddi user id.
        assertEquals(List.of("4|1|wp-ordinace|" + user.getString("id")), service.column("SELECT zam || '|' || updatedby || '|' || workplaceid || '|' || userid"
                + " FROM integration.userinvitation WHERE email = 'jana.cerna@example.cz'"));

        // Meddi refuses a member already in the workplace (400): the answer carries its message, nothing is stored
        final JSONObject refused = post("senduserinvitation", "1", new JSONObject().put("invitedzam", "2").put("email", "eva.sestra@example.cz"));
        // Through postOk the refusal arrives as an answer with error true and Meddi's message, not
        // as an HTTP failure.
        assertTrue(refused.getBoolean("error"), refused.toString());
        assertEquals("The user is already a member of the workplace.", refused.getString("message"));
        assertEquals(List.of(), service.column("SELECT userid FROM integration.userinvitation WHERE email = 'eva.sestra@example.cz'"));
    }

    @Test
    void getUserInvitationProposalAnswersTheEmployeesName() throws Exception {
        // Izam "3" is the employee whose name is proposed. The full name with its title is
        // returned in lastname.
        final JSONObject answer = post("getuserinvitationproposal", "1", new JSONObject().put("izam", "3"));
        assertEquals("MUDr. Alena Horáková", answer.getString("lastname"), answer.toString());

        // Without izam the function fails with HTTP 500 and a message naming the missing id.
        final HostedService.Reply missing = service.post("meddi", "getuserinvitationproposal", new JSONObject().put("zam", "1").put("prac", "1"));
        assertEquals(500, missing.status);
        assertTrue(missing.body.contains("Nebyl uvedeno id zvaného pracovníka."), missing.body);
    }

    @Test
    void patientMapsAnswerLinksOfThePracticeBothWays() throws Exception {
        // The link is stored for prac "1", the practice joined in start.
        service.link("meddi", "1001", "patient-svobodova");

        final JSONObject rmap = post("getpatientrmap", "1", new JSONObject().put("patientids", new JSONArray().put("patient-svobodova").put("patient-novak")));
        final JSONArray items = rmap.getJSONArray("patientidmap");
        // Items follow the order of patientids. Index 0 is the linked patient, so it carries its
        // pac and workplace.
        assertEquals("1001", items.getJSONObject(0).getString("pac"), rmap.toString());
        assertEquals("wp-ordinace", items.getJSONObject(0).getString("workplaceid"));
        assertEquals("Svobodová", items.getJSONObject(0).getJSONObject("patient").getString("lastName"));
        // The unlinked patient gets a null pac but is still answered with its Meddi data.
        assertTrue(items.getJSONObject(1).isNull("pac"));
        assertEquals("8001010009", items.getJSONObject(1).getJSONObject("patient").getString("birthNumber"));

        // the link belongs to prac "1": another practice of the same user does not see it
        final JSONObject map = post("getpatientmap", "1", new JSONObject().put("prac", "8").put("pacs", new JSONArray().put("1001")));
        // Prac "8" holds no link for pac 1001, so the patient id is null.
        assertTrue(map.getJSONArray("pacmap").getJSONObject(0).isNull("patientid"), map.toString());
    }

    @Test
    void clearCacheInAnyRequestEmptiesTheDocumentCache() throws Exception {
        // The "all" range fetches documents, which fills the cache.
        post("getdoctor", "1", new JSONObject().put("requestedrange", "all"));
        assertFalse(service.column("SELECT docid FROM integration.documentcache").isEmpty());

        // An empty pacs list still honours clearCache, so the flag works on a request that
        // otherwise does nothing.
        post("getpatientmap", "1", new JSONObject().put("pacs", new JSONArray()).put("clearCache", true));
        assertEquals(List.of(), service.column("SELECT docid FROM integration.documentcache"));
    }

    // ---------------------------------------------------------------------------------------------------------

    private static JSONObject post(String function, String zam, JSONObject body) throws Exception {
        // Every helper call goes to /meddi as the given zam.
        return service.postOk("meddi", function, zam, body);
    }

    private static JSONObject workplace(JSONObject snapshot, String id) {
        // Throws NoSuchElementException when no workplace has the id.
        return objects(snapshot.getJSONArray("workplaces")).filter(w -> id.equals(w.getString("id"))).findFirst().orElseThrow();
    }
}
