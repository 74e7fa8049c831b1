/*
 * Calls CgmserverHelper's listing and lookup methods, and ServerHelper.resolveCurrentUser, against
 * a fresh AisServerStandIn in each test. The client chain and the H2-backed document cache are
 * built once for the class. Before each test a new AIS server starts from stubs/ais-data.json, and
 * a PCDOKTOR tenant is described with that server's URL. The cache is then cleared so answers from
 * an earlier server do not carry over. The tests cover paged listing of all patients, chunked
 * lookup by pac, listing by modification time, and resolving users by zam.
 */
package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cg.cz.container.HostedService;
import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.CachedCgmserverImpl;
import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cz.jalmenex.meddi.support.NowGeneratorImpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.AisServerStandIn;

/**
 * CgmserverHelper and ServerHelper.resolveCurrentUser against the AIS stand-in, through the AIS side as
 * IntegrationServer joins it (CgmserverImpl over CachedCgmserverImpl over CgmserverCaller, cache on H2).
 */
class CgmserverHelperTest {

    /** The stand-in's patients in its list order (name, then pac; titles are not part of the order). */
    private static final String[] ALL_PACS = {"1012", "1002", "1003", "1009", "1006", "1011", "1010", "1005", "1004",
            "1001", "1007", "1008"};

    /**
     * Shared across tests while the AIS server changes per test. The server's address reaches it
     * through the tenant or headers handed to each helper call.
     */
    private static ICgmserver cgmserver;
    /**
     * Kept in a field so that startAis can clear it before every test.
     */
    private static DocumentCacheImpl documentCache;

    private AisServerStandIn ais;
    private ICgmserverTenantDatabase tenant;

    @BeforeAll
    static void join() throws Exception {
        documentCache = new DocumentCacheImpl(new RepositoryImpl(HostedService.database(), new NowGeneratorImpl()));
        cgmserver = new CgmserverImpl(new CachedCgmserverImpl(
                new CgmserverCaller(null, new HttpServerAdaptor(new HttpsApacheCallerImpl(null))), documentCache));
    }

    @BeforeEach
    void startAis() throws Exception {
        // A new server per test, so that changePatient in one test leaves the data of the others
        // untouched.
        ais = AisServerStandIn.start(Paths.get("stubs", "ais-data.json"));
        // The tenant is an XML fragment carrying the AIS type and this test's server URL.
        tenant = new XmlBasedTenant("<database><aisType>PCDOKTOR</aisType><aisUrl>" + ais.getUrl() + "</aisUrl></database>");
        // Without clearing, answers cached against the previous test's server could be returned.
        documentCache.ClearCache();
    }

    @AfterEach
    void stopAis() {
        ais.stop();
    }

    @Test
    void loadAllPatientIdsPagesThroughTheWholeListStrippingTitlesForPcdoktor() throws Exception {
        // one patient a page: every page ends on a name, titled ("Ing.arch.", "Ing.", "MUDr.", "prof. Ing.", "Mgr.") or not
        assertArrayEquals(ALL_PACS, CgmserverHelper.loadAllPatientIds("P1", "1", cgmserver, tenant, 1));
        // pages of 5 end on untitled names, the last page is short
        assertArrayEquals(ALL_PACS, CgmserverHelper.loadAllPatientIds("P1", "1", cgmserver, tenant, 5));
        // a full last page: one more, empty, page ends the listing
        assertArrayEquals(ALL_PACS, CgmserverHelper.loadAllPatientIds("P1", "1", cgmserver, tenant, 12));
    }

    @Test
    void getPacsIVAnswersEachPacInRequestOrderOverChunks() throws Exception {
        // Seven pacs in chunks of 3 are asked as 3, 3 and 1; pac 9999 does not exist in the data.
        final String[] pacs = {"1005", "1012", "9999", "1001", "1008", "1002", "1010"};
        final GetPacsIVItemOutputWrapper[] items = CgmserverHelper.getPacsIV(cgmserver, tenant, "1", pacs, 3);
        // The result follows the request order, not the AIS list order.
        assertArrayEquals(pacs, Arrays.stream(items).map(GetPacsIVItemOutputWrapper::getPac).toArray(String[]::new));
        assertEquals("Novák", items[0].getPatient().getLastName());
        assertEquals("Benešová", items[1].getPatient().getLastName());
        // The unknown pac 9999 still gets an item, with an empty last name rather than a missing
        // patient.
        assertEquals("", items[2].getPatient().getLastName());
        assertEquals("Marek", items[6].getPatient().getLastName());
        // The birth date comes back as a yyyyMMdd string.
        assertEquals("19611111", items[6].getPatient().getBirthDate());
    }

    @Test
    void loadNewPatientIdsListsThePatientsModifiedSinceTheTime() throws Exception {
        // modified at or after the moment (local time, to the second)
        assertArrayEquals(new String[] {"1010", "1011", "1012"}, CgmserverHelper.loadNewPatientIds("P1", "1", cgmserver,
                tenant, Timestamp.valueOf("2024-10-14 13:00:00")));
        // One second before now, so the next call finds no patient changed since the data was
        // loaded.
        final Timestamp beforeChange = new Timestamp(System.currentTimeMillis() - 1000);
        assertArrayEquals(new String[0], CgmserverHelper.loadNewPatientIds("P1", "1", cgmserver, tenant, beforeChange));
        ais.changePatient("1004", "contactPhone", "+420602000004");
        // The change made by changePatient counts as a modification at the current time, so only
        // 1004 is now listed.
        assertArrayEquals(new String[] {"1004"}, CgmserverHelper.loadNewPatientIds("P1", "1", cgmserver, tenant, beforeChange));
    }

    @Test
    void resolveCurrentUserPicksTheZamFromTheAisUsers() throws Exception {
        final ICgmHeaderParams headers = new CgmHeaderParams(Map.of("X-CGM-AISTYPE", "PCDOKTOR",
                "X-CGM-AISURL", URLEncoder.encode(ais.getUrl(), StandardCharsets.UTF_8), "X-CGM-AUTHUSERID", "3"),
                "/meddi/getdoctor");
        // The AIS server is found through the URL-encoded header, and zam "4" resolves to the
        // nurse with role "S".
        final UserWrapper nurse = ServerHelper.resolveCurrentUser(cgmserver, headers, "4");
        assertEquals("Jana Černá", nurse.getFullName());
        assertEquals("S", nurse.getRole());
        assertEquals("3", nurse.getICP());
        // The same lookup works with the tenant in place of the headers.
        final UserWrapper doctor = ServerHelper.resolveCurrentUser(cgmserver, tenant, "3");
        assertEquals("MUDr. Alena Horáková", doctor.getFullName());
        assertEquals("87654321", doctor.getICP());
        // A zam that the AIS server does not know gives null rather than an exception.
        assertNull(ServerHelper.resolveCurrentUser(cgmserver, tenant, "99"));
    }
}
