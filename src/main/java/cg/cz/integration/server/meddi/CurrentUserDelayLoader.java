/*
 * Defers looking up an AIS employee until get is first called, then returns the same result on
 * later calls without another lookup.
 */
package cg.cz.integration.server.meddi;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.g2ais.dto.UserWrapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zaměstnanec z AIS, načtený až při prvním použití a pak zapamatovaný.
 */
public class CurrentUserDelayLoader {

    private static final Logger logger = LoggerFactory.getLogger(CurrentUserDelayLoader.class);

    private final ICgmserver cgmserver;
    private final ICgmserverTenantDatabase tenant;
    private final String zam;

    /**
     * A separate flag lets a null user be remembered too; testing user for null would repeat the
     * lookup each time.
     */
    private boolean loaded = false;
    private UserWrapper user;

    public CurrentUserDelayLoader(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam) {
        this.cgmserver = cgmserver;
        this.tenant = tenant;
        this.zam = zam;
    }

    public UserWrapper get() throws IOException {
        if (!loaded) {
            logger.info(String.format("+get|%s", zam));
            // If the lookup throws, loaded stays false and the next get tries again.
            user = ServerHelper.resolveCurrentUser(cgmserver, tenant, zam);
            loaded = true;
            logger.info(String.format("-get|%s", user));
        }
        return user;
    }
}
