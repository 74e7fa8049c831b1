/*
 * Checks the GetUsers caching path end to end. A CgmserverImpl wraps a CachedCgmserverImpl, which
 * sends calls through an HTTP caller and stores answers in a document cache backed by
 * RepositoryImpl. The repository clock is a lambda over an AtomicReference, so the test moves time
 * by setting it instead of sleeping.
 */
package cg.cz.integration.g2ais;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cg.cz.container.HostedService;
import cg.cz.container.ICgmserver;
import cg.cz.integration.CgmserverCaller;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.XmlBasedTenant;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import stubs.AisServerStandIn;

/**
 * CachedCgmserverImpl as IntegrationServer joins it: GetUsers from the document cache (H2) while it is fresh,
 * everything else straight from the AIS (the stand-in).
 */
class CachedCgmserverImplTest {

    @Test
    void secondGetUsersComesFromTheCacheUntilItIsTenMinutesOld() throws Exception {
        final AtomicReference<LocalDateTime> now = new AtomicReference<>(LocalDateTime.now());
        final ICgmserver cgmserver = new CgmserverImpl(new CachedCgmserverImpl(
                new CgmserverCaller(null, new HttpServerAdaptor(new HttpsApacheCallerImpl(null))),
                new DocumentCacheImpl(new RepositoryImpl(HostedService.database(), now::get))));
        // The tenant manifest carries the stub server's URL as aisUrl, so requests made for this
        // tenant go to that stub.
        final AisServerStandIn ais = AisServerStandIn.start(Paths.get("stubs", "ais-data.json"));
        final ICgmserverTenantDatabase tenant = new XmlBasedTenant(
                "<database><aisType>PCDOKTOR</aisType><aisUrl>" + ais.getUrl() + "</aisUrl></database>");
        final String[] users = {"1", "2", "3", "4", "5"};
        try {
            assertArrayEquals(users, userIds(cgmserver, tenant));
        } finally {
            // Stopping the stub in finally leaves later calls with no AIS to reach, so any answer
            // after this point can only come from the cache.
            ais.stop();
        }
        // the AIS is gone: the users still come (from the cache), patient data do not
        now.set(now.get().plusMinutes(9));
        assertArrayEquals(users, userIds(cgmserver, tenant));
        final GetPacsIVInputBuilder pacs = new GetPacsIVInputBuilder();
        pacs.setQuery(new String[] {"paci"});
        pacs.setPacs(new String[] {"1001"});
        // Patient data are not cached, so this call goes to the stopped AIS and fails even though
        // the users still succeed.
        assertThrows(IOException.class, () -> cgmserver.GetPacsIV(tenant, pacs));
        // older than 10 minutes: asked from the AIS again
        now.set(now.get().plusMinutes(2));
        // Nine plus two minutes makes the cached users eleven minutes old, past the ten-minute
        // limit. The call then goes to the stopped AIS and throws, where at nine minutes it was
        // still served.
        assertThrows(IOException.class, () -> userIds(cgmserver, tenant));
    }

    private static String[] userIds(ICgmserver cgmserver, ICgmserverTenantDatabase tenant) throws IOException {
        return cgmserver.GetUsers(tenant, new GetUsersInputBuilder()).getUserStream().map(UserWrapper::getUserId)
                .toArray(String[]::new);
    }
}
