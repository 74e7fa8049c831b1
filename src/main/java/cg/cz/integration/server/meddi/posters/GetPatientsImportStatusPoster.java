/*
 * Reports the state of patient imports for the current prac and zam. post combines the count and
 * date of imported and not-imported jobs, the range from the last import parameters, who holds
 * automatic updates for this prac, and the status of the background import job named by the
 * request into one GetPatientsImportStatusOutputBuilder. invoke only builds that result.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GetPatientsImportStatusInputWrapper;
import cg.cz.integration.client.GetPatientsImportStatusOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IBackgroundJobProgress;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPatientsImportStatusPoster extends GetPatientsImportStatusInputWrapper implements IPoster{
    private final static Logger logger = LoggerFactory.getLogger(GetPatientsImportStatusPoster.class);

    private final IRepository repository;
    private final IBackgroundJobProgress backgroundJobProgress;
    private final IExtendedTenant tenant;

    public GetPatientsImportStatusPoster(IRepository repository, IExtendedTenant tenant, JSONObject json, IBackgroundJobProgress backgroundJobProgress) {
        super(json);
        this.repository = repository;
        this.backgroundJobProgress = backgroundJobProgress;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        // post returns the builder itself, so other code can use it before it is built.
        JSONObject result = post().build();
        return result;
    }

    public GetPatientsImportStatusOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
            Helper.resolveIntegrationName(tenant),
            getZam(),
            getPrac());

        // The job count and last-import date are scoped by the workplace id, while the last import
        // parameters are keyed only by integration name and prac.
        Long countNotImportedJobs = repository.getCountNotImportedJobs(Helper.resolveIntegrationName(tenant), getPrac(), integrationValues.getWorkplaceId());
        JSONObject lastImportParameters = repository.getLastImportParameters(Helper.resolveIntegrationName(tenant), getPrac());
        // Null when no parameters are stored. org.json's optString returns "" when the "range" key
        // is absent.
        String lastImportRange = lastImportParameters != null ? lastImportParameters.optString("range") : null;

        LocalDateTime dateLastImportedJobs = repository.getDateLastImportedJobs(Helper.resolveIntegrationName(tenant), getPrac(), integrationValues.getWorkplaceId());

        // autoupdate - kdo je přihlášen pro autoaktualizace? if (akt uživatel = přihlášený uživatel) autoupdate byMe else autoupdate byOther
        Map<String, JSONObject> patientSyncInfos = repository.getPatientSyncInfos(Helper.resolveIntegrationName(tenant));
        // Auto-update records are keyed by prac, and their "zam" value names the employee who
        // holds auto-update.
        JSONObject autoUpdateRec = patientSyncInfos.getOrDefault(getPrac(), null);
        String autoUpdateZam = autoUpdateRec != null ? autoUpdateRec.optString("zam") : null;
        AutoUpdateStatus autoUpdateStatus;

        // Example: a missing record or an empty "zam" gives disabled; a "zam" equal to the
        // request's zam gives byMe; any other non-empty value gives byOther.
        if ((autoUpdateZam == null) || autoUpdateZam.isEmpty()) {
            autoUpdateStatus = AutoUpdateStatus.disabled;
        } else {
            if (getZam().equals(autoUpdateZam)) {
                autoUpdateStatus = AutoUpdateStatus.byMe;
            } else {
                autoUpdateStatus = AutoUpdateStatus.byOther;
            }
        }

        GetPatientsImportStatusOutputBuilder result = new GetPatientsImportStatusOutputBuilder();

        // stav běžícího importu
        IBackgroundJobProgressStatus status = backgroundJobProgress.getStatus(tenant, getPrac(), getZam(), getImportRequestId());

        // The job status comes from backgroundJobProgress for the request's import request id and
        // is passed through unchanged.
        result.setCollisionPacs(countNotImportedJobs, dateLastImportedJobs, status, autoUpdateStatus, lastImportRange);

        logger.info(String.format("-invoke|%s", result));

        return result;
    }

    /**
     * The three outcomes post derives from the auto-update record, relative to the requesting zam.
     */
    public enum AutoUpdateStatus {
        disabled,
        byMe,
        byOther
    };
}
