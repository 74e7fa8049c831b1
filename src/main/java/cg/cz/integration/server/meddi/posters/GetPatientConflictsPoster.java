/*
 * Runs pending import jobs for the requesting practice and returns the patient import collisions
 * left afterwards as JSON. post resolves integration values through GetPatientPoster. Only when
 * they are configured does it run a PendingJobsProcessor over all jobs, stop at the first recorded
 * error, and read collisions from the repository. Every exception, including one from validation,
 * becomes an error result instead of being thrown. invoke only builds post's output.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.PendingJobsProcessor;
import cg.cz.integration.ProcessingResult;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.GetPatientConflictsInputWrapper;
import cg.cz.integration.client.ImportPatientsOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPatientConflictsPoster extends GetPatientConflictsInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(GetPatientConflictsPoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    /**
     * The header params supply the integration system used to resolve integration values.
     */
    private final ICgmHeaderParams tenant;
    private final String function;

    public GetPatientConflictsPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.tenant = params;
        this.function = params.getFunction();
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post().build();
        return result;
    }

    public ImportPatientsOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        // The empty array means an unconfigured integration returns an empty collision list, not
        // null.
        IPatientImportProblem[] collisionPacs = new IPatientImportProblem[0];

        ImportPatientsOutputBuilder result = new ImportPatientsOutputBuilder();
        try {
            // validate is inside the try, so a validation failure also ends in an error result.
            validate();
            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(repository, getPrac(), getZam(), tenant.getIntegrationSystem());
            if (integrationValues.isConfigured()) {
                PendingJobsProcessor processor = new PendingJobsProcessor(repository, meddiCaller, integrationValues.getIntegrationSystem());
                ProcessingResult processingResult = processor.processAll();
                // Only the first error's exception is rethrown. The catch below turns it into the
                // result, so later errors go unreported and collisions are not read.
                if (processingResult.hasErrors()) {
                    throw processingResult.getErrors().get(0).getException();
                }
                collisionPacs = ServerHelper.findColisions(repository, getPrac(), integrationValues.getIntegrationSystem());
            }
            result.setCollisionPacs(collisionPacs);
        } catch (Exception ex) {
            // The stack trace goes to standard error rather than the logger; the builder then
            // carries the exception in the response.
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result;
    }

}
