/*
 * Restores a deleted patient in the remote cloud and re-links it locally. invoke validates the
 * request, checks that the user/workplace integration is configured and calls undeletePatient with
 * the id from the request. Only when the response carries no error does it store the link between
 * the local patient (Pac) and that id for the workplace and user. Validation failures are thrown,
 * but anything failing inside the try becomes an error in the returned result.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.DeletePatientOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.UndeletePatientInputWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.UndeletePatientOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UndeletePatientPoster extends UndeletePatientInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(UndeletePatientPoster.class);

    private final IRepository repository;

    private final IMeddiCaller meddiCaller;

    private final IExtendedTenant tenant;

    public UndeletePatientPoster(IRepository repository, IMeddiCaller meddiCaller, IExtendedTenant tenant, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        // Called outside the try, so invalid input escapes as an exception instead of an error
        // result.
        validate();

        DeletePatientOutputBuilder result = new DeletePatientOutputBuilder();
        try {
            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                    Helper.resolveIntegrationName(tenant), getZam(), getPrac()
            );
            // An unconfigured integration or a null id skips all work, and the result then carries
            // nothing set by this method.
            if (integrationValues.isConfigured()) {
                String patientId = getId();
                if (patientId != null) {
                    UndeletePatientOutputWrapper undeletePatientOutputWrapper = meddiCaller.undeletePatient(integrationValues, patientId);
                    // On an error response nothing is written locally and no error is set on the
                    // result either.
                    if (undeletePatientOutputWrapper.getError() == null) {
                        repository.assignPatient(Helper.resolveIntegrationName(tenant), getPrac(), getZam(), getPac(), patientId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }

        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }
}
