/*
 * Holds the shared server and tenant handles and creates one CurrentUserDelayLoader for each
 * employee id it is given.
 */
package cg.cz.integration.server.meddi;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmserverTenantDatabase;

/**
 * Vytváří {@link CurrentUserDelayLoader} pro zaměstnance daného AIS.
 */
public class CurrentUserDelayLoaderFactory {

    private final ICgmserver cgmserver;
    private final ICgmserverTenantDatabase tenant;

    public CurrentUserDelayLoaderFactory(ICgmserver cgmserver, ICgmserverTenantDatabase tenant) {
        this.cgmserver = cgmserver;
        this.tenant = tenant;
    }

    public CurrentUserDelayLoader create(String zam) {
        // Each call yields a fresh loader, so two loaders for the same id each run their own
        // lookup.
        final CurrentUserDelayLoader result = new CurrentUserDelayLoader(cgmserver, tenant, zam);
        return result;
    }
}
