/*
 * Sends a full patient update to the remote cloud, built from the patient data currently held by
 * the local server. post validates the input, checks the user/workplace integration, looks up the
 * linked remote patient id, fetches the local patient record through ServerHelper, imports it into
 * a PatientUpdate for the tenant's integration and calls updatePatient. A response not flagged as
 * error makes it store the update time. Missing configuration, a missing link or a missing local
 * record ends the work with no error set, while exceptions inside the try become error results.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.UpdatePatientInputWrapper;
import cg.cz.integration.client.UpdatePatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.dto.PatientUpdate;
import cg.cz.integration.server.dto.PatientUpdateFactory;
import cg.cz.integration.server.meddi.dto.UpdatePatientOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePatientPoster extends UpdatePatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(UpdatePatientPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final IExtendedTenant tenant;
    private final GetPatientPoster getPatientPoster;
    private final NowGenerator nowGenerator;

    public UpdatePatientPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, IExtendedTenant params, JSONObject json, NowGenerator nowGenerator) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.tenant = params;
        this.getPatientPoster = new GetPatientPoster(repository, meddiCaller, cgmserver, params, json);
        this.nowGenerator = nowGenerator;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post().build();
        return result;
    }

    public UpdatePatientOutputBuilder post() throws SQLException, IOException {

        logger.info(String.format("+invoke|%s", this));

        // Runs before the try, so validation failures propagate as exceptions to the caller.
        validate();

        UpdatePatientOutputBuilder result = new UpdatePatientOutputBuilder();
        try {
            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                    Helper.resolveIntegrationName(tenant), getZam(), getPrac()
            );
            if (integrationValues.isConfigured()) {
                String patientId = repository.lookupPatientId(
                        Helper.resolveIntegrationName(tenant), getPrac(), getPac()
                );
                if (patientId != null) {
                    // Loads the patient's local details for this tenant and user; a null result
                    // means no update is sent.
                    GetPacsIVItemOutputWrapper getPacsItemOutputWrapper = ServerHelper.resolvePacientInfo(
                            cgmserver,
                            tenant,
                            getZam(),
                            getPac()
                    );
                    if (getPacsItemOutputWrapper != null) {
                        PatientUpdate input = PatientUpdateFactory.create(
                                Helper.resolveIntegrationName(tenant)
                        );
                        // The body is filled from the whole local record, then the linked remote
                        // id is set on it.
                        input.importPatientInputMeddiDocument(getPacsItemOutputWrapper);
                        input.setId(patientId);
                        UpdatePatientOutputWrapper updatePatientOutputWrapper = meddiCaller.updatePatient(integrationValues, patientId, input);

                        logger.info(String.format("updatePatientOutput:%s", updatePatientOutputWrapper.toString()));

                        // Only a response not flagged as error records the update time; a failed
                        // response is logged above but leaves the result without any error set
                        // here.
                        if (!updatePatientOutputWrapper.getIsError()) {
                            repository.setPatientUpdate(
                                    Helper.resolveIntegrationName(tenant), getPrac(), getZam(), getPac(), patientId,
                                    Timestamp.valueOf(nowGenerator.now())
                            );
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }

        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
