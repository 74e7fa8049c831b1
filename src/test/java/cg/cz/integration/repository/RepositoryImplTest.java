/*
 * Runs RepositoryImpl on the database from HostedService.database(), with the test field now as
 * its clock. It checks each store in turn: user tokens and practice workplace ids, patient links
 * both ways, import jobs in their pending or committed state, patient problems cleared by later
 * updates, the licence-problem date, and the keyed document cache with age limits. Tests set now
 * before a write to control the timestamps recorded and the ages compared.
 */
package cg.cz.integration.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RepositoryImpl on H2 with the shipped schema script, as the program builds it (data source + NowGenerator).
 */
class RepositoryImplTest {

    private static final String IS = "meddi";
    private static final LocalDateTime T0 = LocalDateTime.of(2024, 3, 1, 10, 0, 0);

    /**
     * The clock lambda from setUp reads this field on every call, so reassigning it inside a test
     * changes the time of later repository calls without rebuilding the repository.
     */
    private LocalDateTime now = T0;
    private RepositoryImpl repository;

    @BeforeEach
    void setUp() throws Exception {
        repository = new RepositoryImpl(HostedService.database(), () -> now);
    }

    @Test
    void userTokenAndWorkplaceAreReadBackAsIntegrationValues() throws Exception {
        // With nothing stored yet, the values for this user and practice are not configured.
        assertFalse(repository.getUserApiKeyAndWorkplaceId(IS, "zam1", "prac1").isConfigured());

        // The token is stored with surrounding spaces and a newline, and comes back trimmed.
        repository.setUserApiCode(IS, "zam1", "  token-1 \n");
        repository.setWorkplaceId(IS, "prac1", "zam1", "W1");
        final IntegrationValues values = repository.getUserApiKeyAndWorkplaceId(IS, "zam1", "prac1");
        assertEquals(IS, values.getIntegrationSystem());
        assertEquals("token-1", values.getUserToken());
        assertEquals("W1", values.getWorkplaceId());
        assertTrue(values.isConfigured());
        // Values are keyed by integration system as well, so the same user and practice under
        // another system key are not configured.
        assertFalse(repository.getUserApiKeyAndWorkplaceId("medevio", "zam1", "prac1").isConfigured());

        // a workplace belongs to one practice: assigning it elsewhere takes it from the first
        repository.setWorkplaceId(IS, "prac2", "zam1", "W1");
        assertNull(repository.getWorkplaceId(IS, "prac1"));
        assertEquals("W1", repository.getWorkplaceId(IS, "prac2"));

        // Storing empty strings clears both parts: afterwards neither the user nor the workplace
        // counts as set.
        repository.setUserApiCode(IS, "zam1", "");
        repository.setWorkplaceId(IS, "prac2", "zam1", "");
        final IntegrationValues cleared = repository.getUserApiKeyAndWorkplaceId(IS, "zam1", "prac2");
        assertFalse(cleared.isUser());
        assertFalse(cleared.isWorkplace());
    }

    @Test
    void resolveIntegrationSystemsReturnsEverySystemOnce() throws Exception {
        repository.setUserApiCode("meddi", "zam1", "t1");
        repository.setUserApiCode("meddi", "zam2", "t2");
        repository.setUserApiCode("medevio", "zam1", "t3");

        // Three token rows under two system keys give each key once, in the order shown.
        assertEquals(List.of("meddi", "medevio"), repository.resolveIntegrationSystems("prac1", "zam1"));
    }

    @Test
    void patientMappingBothWaysAssignAndUnassign() throws Exception {
        repository.setWorkplaceId(IS, "prac1", "zam1", "W1");
        // Linking under a practice with no workplace id returns 0 and stores nothing. The first
        // practice has a workplace from the line above.
        assertEquals(0, repository.assignPatient(IS, "noprac", "zam1", "P9", "M9"));

        repository.assignPatient(IS, "prac1", "zam1", "P1", "M1");
        repository.assignPatient(IS, "prac1", "zam1", "P2", "M2");
        // The forward lookup answers only the linked pacs; P3 gets no entry rather than a null
        // value.
        assertEquals(Map.of("P1", "M1", "P2", "M2"), repository.lookupPatientIds(IS, "prac1", new String[]{"P1", "P2", "P3"}));
        // The reverse lookup goes by workplace id and cloud ids. For each id found it returns an
        // object holding the pac and practice; the unknown M3 is left out.
        final Map<String, JSONObject> reverse = repository.rlookupPatientIds(IS, "W1", new String[]{"M1", "M3"});
        assertEquals(1, reverse.size());
        assertEquals("P1", reverse.get("M1").getString("pac"));
        assertEquals("prac1", reverse.get("M1").getString("prac"));
        assertTrue(repository.rlookupPatientIds(IS, "W1", new String[0]).isEmpty());

        // a Meddi patient links to one AIS patient: linking M1 to P3 unlinks P1
        repository.assignPatient(IS, "prac1", "zam1", "P3", "M1");
        assertEquals(Map.of("P2", "M2", "P3", "M1"), repository.lookupPatientIds(IS, "prac1", new String[]{"P1", "P2", "P3"}));

        // A null cloud id removes the link, so both the forward and the reverse lookup lose it.
        repository.assignPatient(IS, "prac1", "zam1", "P2", null);
        assertNull(repository.lookupPatientId(IS, "prac1", "P2"));
        assertTrue(repository.rlookupPatientIds(IS, "W1", new String[]{"M2"}).isEmpty());
    }

    @Test
    void importJobIsStoredListedAsPendingAndCommitted() throws Exception {
        repository.setWorkplaceId(IS, "prac1", "zam1", "W1");
        // Each job row keeps its pacs, job id, mode, range and invitation flag, and takes its
        // updated time from the clock. job2 is stored one minute after job1.
        repository.storePatientImport(IS, "prac1", "zam1", "W1", new String[]{"P1", "P2"}, "job1", "I", "all", 1);
        now = T0.plusMinutes(1);
        repository.storePatientImport(IS, "prac1", "zam1", "W1", new String[]{"P3"}, "job2", "U", null, 0);

        final List<PatientImportEntry> pending = repository.getPatientImportJobs(IS);
        assertEquals(List.of("job1", "job2"), pending.stream().map(PatientImportEntry::getJobId).collect(Collectors.toList()));
        final PatientImportEntry first = pending.get(0);
        assertArrayEquals(new String[]{"P1", "P2"}, first.getPacs());
        assertEquals("prac1", first.getPrac());
        assertEquals("zam1", first.getZam());
        assertEquals("I", first.getMode());
        assertEquals(Timestamp.valueOf(T0), first.getUpdated());
        // Both jobs count as not imported, and there is no last-imported date until one is
        // committed.
        assertEquals(2L, repository.getCountNotImportedJobs(IS, "prac1", "W1"));
        assertNull(repository.getDateLastImportedJobs(IS, "prac1", "W1"));

        // the sync job starts from the last job's time and repeats the last import's parameters
        assertEquals(Timestamp.valueOf(T0.plusMinutes(1)), repository.getLastSyncTime(IS, "prac1"));
        // job2 is later but has a null range and 0, yet the answer carries job1's values, so job2
        // is not taken as the last import here.
        final JSONObject lastImport = repository.getLastImportParameters(IS, "prac1");
        assertEquals("all", lastImport.getString("range"));
        assertEquals(1, lastImport.getInt("invitation"));

        now = T0.plusMinutes(5);
        // Committing at T0 plus five minutes drops job1 from the pending list, lowers the count to
        // one and makes that commit time the last-imported date.
        repository.commitPatientImport(IS, "job1");
        assertEquals(List.of("job2"), repository.getPatientImportJobs(IS).stream().map(PatientImportEntry::getJobId).collect(Collectors.toList()));
        assertEquals(1L, repository.getCountNotImportedJobs(IS, "prac1", "W1"));
        assertEquals(T0.plusMinutes(5), repository.getDateLastImportedJobs(IS, "prac1", "W1"));
    }

    @Test
    void patientProblemsAreListedUntilALaterUpdate() throws Exception {
        repository.setWorkplaceId(IS, "prac1", "zam1", "W1");
        repository.assignPatient(IS, "prac1", "zam1", "P1", "M1");
        // Both pacs belong to job1. P1 has a cloud link and P2 has none, and both problems share
        // the reference time T0.
        repository.storePatientImport(IS, "prac1", "zam1", "W1", new String[]{"P1", "P2"}, "job1", "U", null, 0);
        final Timestamp reftime = Timestamp.valueOf(T0);
        final JSONObject linked = problem(400, "Novák");
        final JSONObject unlinked = problem(400, "Dvořák");
        repository.setPatientProblem(IS, "prac1", "zam1", "P1", "M1", new PatientImportItemOutputWrapper(linked), reftime, "job1");
        repository.setPatientProblem(IS, "prac1", "zam1", "P2", null, new PatientImportItemOutputWrapper(unlinked), reftime, "job1");

        List<JSONObject> problems = repository.getPatientProblems(IS, "prac1");
        // The unlinked patient's problem is listed first, and its stored problem object comes back
        // equal in content to the one passed in.
        assertEquals(List.of("P2", "P1"), problems.stream().map(p -> p.getString("pac")).collect(Collectors.toList()));
        assertTrue(unlinked.similar(problems.get(0).getJSONObject("problem")));

        // an update of older data does not clear the problem, a later one does
        repository.setPatientUpdate(IS, "prac1", "zam1", "P1", "M1", Timestamp.valueOf(T0.minusMinutes(1)));
        assertEquals(2, repository.getPatientProblems(IS, "prac1").size());
        repository.setPatientUpdate(IS, "prac1", "zam1", "P1", "M1", Timestamp.valueOf(T0.plusMinutes(1)));
        problems = repository.getPatientProblems(IS, "prac1");
        assertEquals(List.of("P2"), problems.stream().map(p -> p.getString("pac")).collect(Collectors.toList()));
    }

    @Test
    void licenceProblemDateIsSetOnceAndClearedWhenLicensed() throws Exception {
        // With licensed false, the first call stores the current clock time and returns it as an
        // ISO local date-time without fractions. Three days later the same stored value is
        // returned.
        final String first = repository.getLicenceProblemDate(IS, false);
        assertEquals("2024-03-01T10:00:00", first);
        now = T0.plusDays(3);
        assertEquals(first, repository.getLicenceProblemDate(IS, false));

        // A call with licensed true clears the stored date and returns null, so the next
        // unlicensed call records the new current time.
        assertNull(repository.getLicenceProblemDate(IS, true));
        assertEquals("2024-03-04T10:00:00", repository.getLicenceProblemDate(IS, false));
    }

    @Test
    void documentCacheGetSetExpiryAndClear() throws Exception {
        repository.documentCacheSetDocument("meddi|cases|1", "{\"a\":1}");
        repository.documentCacheSetDocument("meddi|cases|2", "{\"b\":2}");
        repository.documentCacheSetDocument("meddi|members|1", "{\"c\":3}");
        now = T0.plusMinutes(5);
        // The entries are five minutes old. A ten-minute limit returns the document, while a
        // four-minute limit, like an unknown key, gives null.
        assertEquals("{\"a\":1}", repository.documentCacheGetDocument("meddi|cases|1", 10));
        assertNull(repository.documentCacheGetDocument("meddi|cases|1", 4));
        assertNull(repository.documentCacheGetDocument("meddi|cases|9", 10));

        // a new document replaces the old one and restarts its age; null removes it
        repository.documentCacheSetDocument("meddi|cases|1", "{\"a\":2}");
        assertEquals("{\"a\":2}", repository.documentCacheGetDocument("meddi|cases|1", 4));
        repository.documentCacheSetDocument("meddi|cases|2", null);
        assertNull(repository.documentCacheGetDocument("meddi|cases|2", 10));

        // Only keys starting with the prefix are removed; a null prefix removes every entry.
        repository.documentCacheClearCache("meddi|cases|");
        assertNull(repository.documentCacheGetDocument("meddi|cases|1", 10));
        assertEquals("{\"c\":3}", repository.documentCacheGetDocument("meddi|members|1", 10));
        repository.documentCacheClearCache(null);
        assertNull(repository.documentCacheGetDocument("meddi|members|1", 10));
    }

    /**
     * Builds a problem item with the given status and a nested data.data array holding one user
     * with that lastName.
     */
    private static JSONObject problem(int status, String lastName) {
        return new JSONObject().put("status", status)
                .put("data", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("user", new JSONObject().put("lastName", lastName)))));
    }
}
