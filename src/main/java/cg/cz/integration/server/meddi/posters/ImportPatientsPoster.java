package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.ImportPatientsInputWrapper;
import cg.cz.integration.client.ImportPatientsOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.ISchedulePatientsImport;
import cg.cz.integration.server.meddi.PatientsImportRequest;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportPatientsPoster extends ImportPatientsInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(ImportPatientsPoster.class);

    private final IRepository repository;
    private final ICgmHeaderParams tenant;
    /**
     * May be null; post() then reports an error without scheduling.
     */
    private final ISchedulePatientsImport schedule;

    //region constructors

    public ImportPatientsPoster(IRepository repository,
                                ICgmHeaderParams params,
                                JSONObject json,
                                ISchedulePatientsImport schedule) {
        super(json);
        this.repository = repository;
        this.tenant = params;
        this.schedule = schedule;
    }
    //endregion

    //region public-methods

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        ImportPatientsOutputBuilder builder = post();
        JSONObject result = builder.build();
        return result;
    }

    public ImportPatientsOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        ImportPatientsOutputBuilder result = new ImportPatientsOutputBuilder();
        try {
            validate();

            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(repository,
                    getPrac(),
                    getZam(),
                    tenant.getIntegrationSystem());
            if (integrationValues.isConfigured()) {
                if (schedule != null) {
                    // Arguments go zam first, then prac, the reverse of the
                    // resolveIntegrationValues call above; keep this order matched to
                    // PatientsImportRequest's constructor.
                    PatientsImportRequest patientsImportRequest = new PatientsImportRequest(getZam(),
                            getPrac(),
                            getSendEmailInvitation(),
                            tenant,
                            getPatientRange(),
                            null,
                            getImportRequestId());

                    schedule.schedule(patientsImportRequest);

                    // An error of false only means the request was queued; no patient has been
                    // imported at this point.
                    result.setError(false);
                } else {
                    result.setMessage("Není možné odeslat požadavek ke zpracování");
                    result.setError(true);
                }
            } else {
                result.setMessage("Uživatel nebo pracoviště není nakonfigurováno.");
                result.setError(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Unlike the single-patient import, no status field is set here; the exception details
            // are the only result.
            result.fromException(ex);
        }

        logger.info(String.format("-invoke|%s", result));

        return result;
    }
    //endregion

}
