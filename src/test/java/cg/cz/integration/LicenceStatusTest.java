/*
 * Checks the licenceStatus object that comes back with each reply, in two ways. One way posts
 * through HostedService. The other uses a ServerImpl assembled by hand around a ServerCoreStandIn
 * and a clock held in an AtomicReference. The meddi steps run as one ordered test: an unlicensed
 * call opens a problem date with 14 days of grace, and a refused corporateAccountSapId leaves the
 * count null. Then activatedemo starts a 35-day demo that a second call does not restart. The
 * clock test moves to the demo's last second and one second past it.
 */
package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.container.HostedService;
import cg.cz.container.ILicenceResolver;
import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.g2ais.CachedCgmserverImpl;
import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.CachedNccCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.support.CachedLicenceResolver;
import cg.cz.support.CallerFactoryImpl;
import cg.cz.support.LicenceResolverAdaptor;
import cg.cz.support.LicenceResolverCache;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServerCoreStandIn;

/**
 * licenceStatus of ServerImpl as the program builds it: through the servlet (real clock), and the expired demo
 * with ServerImpl built as IntegrationServer.doPost builds it on a clock the test moves. The licence check stays on.
 */
class LicenceStatusTest {

    /**
     * Status dates are local date-times to the second with no zone, and the parsing and formatting
     * here use that same pattern.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * One service for the class, so the meddi and medevio tests share its database.
     */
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

    /** One method: the meddi licence state belongs to the database, so the steps go in this order. */
    @Test
    void meddiUnlicensedUntilActivateDemoStartsItOnce() throws Exception {
        // Truncated to seconds because the reply's dates carry no fraction. Without that, a date
        // stamped in the same second could look earlier than before.
        final LocalDateTime before = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        final JSONObject unlicensed = status(service.post("meddi", "setuserapicode", new JSONObject().put("zam", "701").put("apicode", "licence-token")));
        final String problemDate = unlicensed.getString("licenceProblemDate");
        assertBetween(problemDate, before, LocalDateTime.now());
        // The grace period is the problem date plus 14 days, e.g. 2024-03-01T08:00:00 gives
        // 2024-03-15T08:00:00.
        final String problemExpiry = FORMAT.format(LocalDateTime.parse(problemDate, FORMAT).plusDays(14));
        assertEquals(problemExpiry, unlicensed.getString("licenceProblemExpirationDate"));
        // While unlicensed, expirationDate equals the end of the grace period.
        assertEquals(problemExpiry, unlicensed.getString("expirationDate"));
        assertFalse(unlicensed.getBoolean("isLicenced"));
        assertEquals("none", unlicensed.getString("demoMode"));
        assertFalse(unlicensed.has("licenceDemoDate"));

        // a corporateAccountSapId is asked of the customer-data server, which refuses: no count, the problem date stays
        final JSONObject refused = status(service.post("meddi", "setuserapicode",
                new JSONObject().put("zam", "702").put("apicode", "licence-token-2").put("corporateAccountSapId", "SAP-4711")));
        // licenceCount is an explicit JSON null, not an absent key.
        assertEquals(JSONObject.NULL, refused.get("licenceCount"));
        assertEquals(0, refused.getJSONArray("usedDoctors").length());
        assertFalse(refused.getBoolean("isLicenced"));
        assertEquals(problemDate, refused.getString("licenceProblemDate"));
        // The customer-data server keeps the requests it refused, and one of them must carry the
        // SAP id in key=value form.
        assertTrue(service.host.getLicence().getRefusedRequests().stream().anyMatch(r -> r.contains("corporateAccountSapId=SAP-4711")),
                service.host.getLicence().getRefusedRequests().toString());

        // Truncated for the same reason as before, so the bounds hold for a demo stamped in this
        // second.
        final LocalDateTime beforeDemo = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        final JSONObject demo = status(service.post("meddi", "activatedemo", new JSONObject()));
        final String demoDate = demo.getString("licenceDemoDate");
        assertBetween(demoDate, beforeDemo, LocalDateTime.now());
        // A demo lasts 35 days, e.g. one started 2024-03-01T08:00:00 expires 2024-04-05T08:00:00.
        final String demoExpiry = FORMAT.format(LocalDateTime.parse(demoDate, FORMAT).plusDays(35));
        assertEquals(demoExpiry, demo.getString("demoExpirationDate"));
        assertEquals(demoExpiry, demo.getString("expirationDate"));
        assertTrue(demo.getBoolean("isLicenced"));
        assertEquals("running", demo.getString("demoMode"));
        // Once the demo runs, the problem date leaves the status.
        assertFalse(demo.has("licenceProblemDate"));

        final JSONObject again = status(service.post("meddi", "activatedemo", new JSONObject()));
        // A second activation keeps the first demo date.
        assertEquals(demoDate, again.getString("licenceDemoDate"));
        assertEquals("running", again.getString("demoMode"));
    }

    @Test
    void medevioIsLicensedAsTheRepositoryReportsIt() throws Exception {
        final JSONObject status = status(service.post("medevio", "setuserapicode", new JSONObject().put("zam", "703").put("apicode", "medevio-token")));
        // medevio reports a licence with count 999 and has no demo mode field.
        assertTrue(status.getBoolean("isLicenced"));
        assertEquals(999, status.getInt("licenceCount"));
        assertFalse(status.has("licenceProblemDate"));
        assertFalse(status.has("demoMode"));
    }

    /** The clock is out of the servlet's reach: ServerImpl built as IntegrationServer.doPost builds it. */
    @Test
    void demoExpiresAfter35DaysAndActivateDemoDoesNotRestartIt() throws Exception {
        // A fixed start time, so that every expected date below is exact.
        final LocalDateTime start = LocalDateTime.of(2024, 3, 1, 8, 0, 0);
        final AtomicReference<LocalDateTime> clock = new AtomicReference<>(start);
        // NowGenerator is a method reference over the AtomicReference, so clock.set moves the time
        // seen by every component built with it.
        final NowGenerator nowGenerator = clock::get;
        // An in-memory H2 database named with the process id. DB_CLOSE_DELAY=-1 keeps it alive
        // between connections, so its state survives from one post to the next.
        final ServerCoreStandIn core = new ServerCoreStandIn(String.format("jdbc:h2:mem:licence%d;DB_CLOSE_DELAY=-1", ProcessHandle.current().pid()), "http://localhost/ais");
        // Built once and handed to each post, which rebuilds all other components on every call.
        final LicenceResolverCache licenceCache = new LicenceResolverCache(nowGenerator);
        final PatientsImportBatchJobImpl batchJob = new PatientsImportBatchJobImpl(core, null, "localhost", 2, 100, "meddi");

        clock.set(start);
        final JSONObject running = post(core, nowGenerator, licenceCache, batchJob, "activatedemo", new JSONObject());
        assertEquals(FORMAT.format(start), running.getString("licenceDemoDate"));
        assertEquals("running", running.getString("demoMode"));

        // Exactly 35 days after the start, the demo still runs: the end point is inclusive.
        clock.set(start.plusDays(35));
        final JSONObject lastDay = post(core, nowGenerator, licenceCache, batchJob, "setuserapicode", new JSONObject().put("zam", "704").put("apicode", "t"));
        assertEquals("running", lastDay.getString("demoMode"));
        assertTrue(lastDay.getBoolean("isLicenced"));

        // One second past the 35th day ends the demo.
        final LocalDateTime late = start.plusDays(35).plusSeconds(1);
        clock.set(late);
        final JSONObject expired = post(core, nowGenerator, licenceCache, batchJob, "activatedemo", new JSONObject());
        assertEquals(FORMAT.format(start), expired.getString("licenceDemoDate"));
        assertEquals(FORMAT.format(start.plusDays(35)), expired.getString("demoExpirationDate"));
        assertEquals("expired", expired.getString("demoMode"));
        assertFalse(expired.getBoolean("isLicenced"));
        // Expiry opens a problem period at the clock time with 14 days of grace, e.g.
        // 2024-04-05T08:00:01 gives 2024-04-19T08:00:01.
        assertEquals(FORMAT.format(late), expired.getString("licenceProblemDate"));
        assertEquals(FORMAT.format(late.plusDays(14)), expired.getString("licenceProblemExpirationDate"));
        assertEquals(FORMAT.format(late.plusDays(14)), expired.getString("expirationDate"));
    }

    /**
     * Assembles a ServerImpl for each call. Only the core, clock, licence cache and batch job are
     * shared from one call to the next.
     */
    private static JSONObject post(ServerCoreStandIn core, NowGenerator nowGenerator, LicenceResolverCache licenceCache,
            PatientsImportBatchJobImpl batchJob, String function, JSONObject input) throws Exception {
        final IHttpsCaller httpsCaller = new HttpsApacheCallerImpl(null);
        final ICgmserverCaller cgmserverCallerRaw = new CgmserverCaller(null, new HttpServerAdaptor(httpsCaller));
        // A case-insensitive map, because header names may arrive in any case.
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("X-CGM-AISTYPE", ServerCoreStandIn.AIS_TYPE);
        // URL-encoded as the header carries it, and equal to the AIS URL that core was created
        // with.
        headers.put("X-CGM-AISURL", URLEncoder.encode("http://localhost/ais", StandardCharsets.UTF_8));
        // The servlet path /meddi/<function> tells CgmHeaderParams which system and function to
        // run.
        final CgmHeaderParams cgmHeaderParams = new CgmHeaderParams(headers, "/meddi/" + function);
        final RepositoryImpl repository = new RepositoryImpl(core.getDataSource(), nowGenerator);
        final DocumentCacheImpl documentCache = new DocumentCacheImpl(repository);
        final CgmserverImpl cgmserver = new CgmserverImpl(new CachedCgmserverImpl(cgmserverCallerRaw, documentCache));
        final CachedMeddiCallerImpl meddiCaller = new CachedMeddiCallerImpl(
                new CallerFactoryImpl().createCaller("meddi", httpsCaller, nowGenerator, system -> "localhost"), documentCache, nowGenerator);
        final INccCustomerDataResolver nccResolver = new CachedNccCallerImpl(new NccCustomDataResolver(httpsCaller, NccCustomDataResolver.MAIN_SERVER_ID), documentCache);
        final ILicenceResolver licenceResolver = new CachedLicenceResolver(new LicenceResolverAdaptor(repository, "meddi"), licenceCache);
        // batchJob fills two constructor arguments.
        final ServerImpl server = new ServerImpl(cgmserver, repository, meddiCaller, batchJob, nccResolver, documentCache, nowGenerator, licenceResolver, batchJob);
        // Returns only the licenceStatus part of the answer.
        return server.post(cgmHeaderParams, input).getJSONObject("licenceStatus");
    }

    private static JSONObject status(HostedService.Reply reply) {
        // The status is checked before parsing so that a failure message shows the whole reply.
        assertEquals(200, reply.status, reply.toString());
        return reply.json().getJSONObject("licenceStatus");
    }

    private static void assertBetween(String text, LocalDateTime from, LocalDateTime to) {
        final LocalDateTime value = LocalDateTime.parse(text, FORMAT);
        // Both bounds are inclusive.
        assertTrue(!value.isBefore(from) && !value.isAfter(to), String.format("%s not in [%s, %s]", text, from, to));
    }
}
