/*
 * Typed facade over ICgmserverCaller with one method per AIS function. Each method builds the JSON
 * input from its builder, calls the function by a fixed name for the tenant, and wraps the
 * returned JSON in the matching output wrapper. These names must match what the caller dispatches
 * on. For example, CachedCgmserverImpl intercepts exactly "GetUsers". IOExceptions from the caller
 * pass through unchanged.
 */
package cg.cz.integration.g2ais;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmserverCaller;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersOutputWrapper;

import java.io.IOException;

/**
 * Funkce AIS serveru nad volajicim {@link ICgmserverCaller}.
 */
public class CgmserverImpl implements ICgmserver {

    private final ICgmserverCaller caller;

    public CgmserverImpl(ICgmserverCaller caller) {
        this.caller = caller;
    }

    @Override
    public GetUsersOutputWrapper GetUsers(ICgmserverTenantDatabase tenant, GetUsersInputBuilder input) throws IOException {
        // When caller is a CachedCgmserverImpl, this result may come from the document cache and
        // not from AIS.
        return new GetUsersOutputWrapper(caller.call(tenant, "GetUsers", input.build()));
    }

    @Override
    public GetPacsOutputWrapper GetPacs(ICgmserverTenantDatabase tenant, GetPacsInputBuilder input) throws IOException {
        return new GetPacsOutputWrapper(caller.call(tenant, "GetPacs", input.build()));
    }

    @Override
    public GetPacsIVOutputWrapper GetPacsIV(ICgmserverTenantDatabase tenant, GetPacsIVInputBuilder input) throws IOException {
        return new GetPacsIVOutputWrapper(caller.call(tenant, "GetPacsIV", input.build()));
    }

    @Override
    public GetUpdatedPacsOutputWrapper GetUpdatedPacs(ICgmserverTenantDatabase tenant, GetUpdatedPacsInputBuilder input) throws IOException {
        return new GetUpdatedPacsOutputWrapper(caller.call(tenant, "GetUpdatedPacs", input.build()));
    }
}
