/*
 * Declares the four AIS server functions used by the integration: a user lookup and three patient
 * lookups. Each takes the tenant whose AIS is addressed and a request builder, and returns a
 * wrapper around the JSON answer. Implementations may throw IOException when a function cannot be
 * served, as the request-carried implementation does for GetPacs and GetUpdatedPacs.
 */
package cg.cz.container;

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
 * Funkce AIS serveru (uzivatele a pacienti ordinace).
 */
public interface ICgmserver {

    GetUsersOutputWrapper GetUsers(ICgmserverTenantDatabase tenant, GetUsersInputBuilder input) throws IOException;

    GetPacsOutputWrapper GetPacs(ICgmserverTenantDatabase tenant, GetPacsInputBuilder input) throws IOException;

    GetPacsIVOutputWrapper GetPacsIV(ICgmserverTenantDatabase tenant, GetPacsIVInputBuilder input) throws IOException;

    GetUpdatedPacsOutputWrapper GetUpdatedPacs(ICgmserverTenantDatabase tenant, GetUpdatedPacsInputBuilder input) throws IOException;
}
