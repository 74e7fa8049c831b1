package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GetPatientInputWrapper;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.InvitePatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads its request fields through GetPatientInputWrapper, so it takes the same input shape as a
 * patient lookup.
 */
public class InvitePatientPoster extends GetPatientInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(InvitePatientPoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final IExtendedTenant tenant;

    //region constructors
    public InvitePatientPoster(IRepository repository,
                               IMeddiCaller meddiCaller,
                               JSONObject json,
                               IExtendedTenant tenant) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.tenant = tenant;
    }
    //endregion

    //region public

    public static IntegrationValues resolveIntegrationValues(
            IRepository repository,
            String prac,
            String zam,
            IExtendedTenant tenant) throws SQLException {
        // The repository takes zam before prac, the reverse of this method's parameter order;
        // callers must pass prac first.
        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                Helper.resolveIntegrationName(tenant), zam, prac);
        return integrationValues;
    }

    public static String resolvePatientId(IRepository repository,
                                          String prac,
                                          String pac,
                                          IExtendedTenant tenant)
            throws SQLException {
        // invoke() treats a null result as no mapping and then skips the remote call.
        return repository.lookupPatientId(Helper.resolveIntegrationName(tenant), prac, pac);
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        InvitePatientOutputBuilder result = new InvitePatientOutputBuilder();
        try {
            IntegrationValues integrationValues = resolveIntegrationValues(repository,
                    getPrac(),
                    getZam(),
                    tenant);
            // Unconfigured values end the request silently: no remote call and no error in the
            // output.
            if (integrationValues.isConfigured()) {
                String patientId = resolvePatientId(repository, getPrac(), getPac(), tenant);
                if (patientId != null) {
                    execute(result, integrationValues, patientId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));

        return result.build();
    }

    /**
     * Public so a caller holding an already resolved id can skip both lookups; it has no catch of
     * its own, so an IOException from the remote call reaches its caller.
     */
    public void execute(InvitePatientOutputBuilder result,
                        IntegrationValues integrationValues,
                        String patientId) throws IOException {
        InvitePatientOutputWrapper invitePatientOutputWrapper = meddiCaller.invitePatient(integrationValues,
                patientId);

        String integrationSystem = Helper.resolveIntegrationName(tenant);
        // The integration name is passed with the response so the builder can label the result.
        result.seMeddi(invitePatientOutputWrapper, integrationSystem);
    }

    //endregion

}
