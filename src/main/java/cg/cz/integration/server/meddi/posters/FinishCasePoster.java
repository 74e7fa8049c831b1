/*
 * Finishes a case in the remote service for the requesting user and workplace, and returns the
 * outcome as JSON. The constructor passes the request JSON to the inherited input wrapper. invoke
 * validates the input and loads integration values from the repository by integration name, zam
 * and prac. It calls finishCase only when those values are configured. Any failure in the lookup
 * or the call is recorded in the output builder, so the error is returned instead of thrown.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.DeletePatientOutputBuilder;
import cg.cz.integration.client.FinishCaseInputWrapper;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinishCasePoster extends FinishCaseInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(FinishCasePoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final IExtendedTenant tenant;

    public FinishCasePoster(IRepository repository, IMeddiCaller meddiCaller, IExtendedTenant tenant, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        // validate runs before the try block, so any exception it raises goes to the caller and is
        // not folded into the result.
        validate();
        DeletePatientOutputBuilder result = new DeletePatientOutputBuilder();
        try {
            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());
            // When the integration is not configured, nothing is sent and the built result carries
            // no error.
            if (integrationValues.isConfigured()) {
                String caseId = getCaseId();
                meddiCaller.finishCase(integrationValues, caseId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }

}
