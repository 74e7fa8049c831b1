/*
 * Covers static helpers: building an HTTPS URL from a host, a path template and placeholder
 * values; choosing a page limit; reading an id from an invitation reply; and normalising AIS date
 * strings to ISO dates.
 */
package cg.cz.integration.server.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cg.cz.integration.server.meddi.dto.InviteUserOutputWrapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MeddiHelperTest {

    @Test
    void buildTargetUrlFillsAndEncodesParameters() {
        final Map<String, String> params = new HashMap<>();
        params.put(":workplaceId", "wp 1/č");
        params.put(":patientId", "p&x=1");
        params.put(":today", "2024-05-01T00:00:00Z");
        // Each placeholder is replaced by its URL-encoded value. The space becomes %20, the slash
        // %2F and the non-ASCII letter its UTF-8 percent bytes, and &, = and : inside values are
        // encoded, while the template's own separators stay.
        assertEquals("https://partner.api.meddiapp.cz/workplaces/wp%201%2F%C4%8D/calendar/event?patientId=p%26x%3D1&start=2024-05-01T00%3A00%3A00Z&limit=1000",
                MeddiHelper.buildTargetUrl("partner.api.meddiapp.cz",
                        "/workplaces/:workplaceId/calendar/event?patientId=:patientId&start=:today&limit=1000", params.entrySet()));

        // casesDoctor with a doctor without id: the value is null
        final Map<String, String> withNull = new HashMap<>();
        withNull.put(":workplaceId", "wp-1");
        withNull.put(":doctorId", null);
        // A null value fills its placeholder with an empty string, and the host may carry a port.
        assertEquals("https://localhost:8443/workplaces/wp-1/cases?doctorId=&solved=false&limit=1000",
                MeddiHelper.buildTargetUrl("localhost:8443", "/workplaces/:workplaceId/cases?doctorId=:doctorId&solved=false&limit=1000",
                        withNull.entrySet()));

        assertEquals("https://api.medevio.cz/external/v1/user/me",
                MeddiHelper.buildTargetUrl("api.medevio.cz", "/external/v1/user/me", null));
    }

    @Test
    void determineLimitUsesPositiveStepElseDefault() {
        // A positive step becomes the limit; null or zero falls back to 1000.
        assertEquals(250, MeddiHelper.determineLimit("PCDOKTOR", "http://ais", 250));
        assertEquals(1000, MeddiHelper.determineLimit("PCDOKTOR", "http://ais", null));
        assertEquals(1000, MeddiHelper.determineLimit("PCDOKTOR", "http://ais", 0));
    }

    @Test
    void extractIdFromInvitationResultReadsTopLevelThenData() throws Exception {
        // as SendUserInvitationPoster stores it: the wrapper's text
        final String response = new InviteUserOutputWrapper(new ResponseWithStatus(200,
                "{\"id\":\"member-9\",\"workplaceId\":\"wp-ordinace\",\"userId\":\"user-9\"}", null)).toString();
        // The text is the wrapper's toString. Ids are looked up at the top level first, then
        // inside a data object.
        assertEquals("wp-ordinace", MeddiHelper.extractIdFromInvitationResult(response, "workplaceId"));
        assertEquals("user-9", MeddiHelper.extractIdFromInvitationResult(response, "userId"));
        assertEquals("user-7", MeddiHelper.extractIdFromInvitationResult("{\"data\":{\"userId\":\"user-7\"}}", "userId"));
        assertNull(MeddiHelper.extractIdFromInvitationResult("{\"data\":{}}", "userId"));
        // A missing key, text that is not JSON, or null all give null instead of an exception.
        assertNull(MeddiHelper.extractIdFromInvitationResult("není JSON", "userId"));
        assertNull(MeddiHelper.extractIdFromInvitationResult(null, "userId"));
    }

    @Test
    void transformMdateToMeddidateNormalisesAisDates() {
        assertEquals("1980-01-01", MeddiHelper.transformMdateToMeddidate("19800101"));
        // Several input forms resolve to the same ISO date: a compact digit string, a plain
        // number, dotted day.month.year and an ISO date-time.
        assertEquals("1980-01-01", MeddiHelper.transformMdateToMeddidate("50769"));
        assertEquals("1980-01-01", MeddiHelper.transformMdateToMeddidate("1.1.1980"));
        assertEquals("1980-01-01", MeddiHelper.transformMdateToMeddidate("1980-01-01T00:00:00"));
        assertNull(MeddiHelper.transformMdateToMeddidate(null));
        assertNull(MeddiHelper.transformMdateToMeddidate(" "));
        // A compact string with month 13 is not a valid date and comes back unchanged rather than
        // null.
        assertEquals("19801301", MeddiHelper.transformMdateToMeddidate("19801301"));
    }
}
