/*
 * Saves a per-workplace, per-user auto-update flag under the tenant's integration name and, when
 * the flag is positive, triggers a patient-synchronisation schedule. The constructor hands the
 * JSON request to the inherited input wrapper, whose getters supply Zam, Prac and the auto-update
 * value. invoke runs post and turns the returned builder, on which this code sets nothing, into
 * JSON. Nothing is caught here, so every failure reaches the caller as a thrown exception rather
 * than an error result.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.SetAutoUpdateInputWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.ISchedulePatientSynchronization;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetAutoUpdatePoster extends SetAutoUpdateInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(SetAutoUpdatePoster.class);

    private final IRepository repository;

    /**
     * May be null; a null collaborator only means no scheduling happens after the flag is saved.
     */
    private final ISchedulePatientSynchronization schedulePatientSynchronization;

    private final ICgmHeaderParams tenant;

    public SetAutoUpdatePoster(IRepository repository, JSONObject json, ISchedulePatientSynchronization schedulePatientSynchronization, ICgmHeaderParams tenant) {
        super(json);
        this.repository = repository;
        this.schedulePatientSynchronization = schedulePatientSynchronization;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post().build();
        return result;
    }

    public GenericOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GenericOutputBuilder result = new GenericOutputBuilder();

        // The fetched integration values serve only to confirm that this user and workplace pair
        // is configured; nothing else here reads them.
        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                Helper.resolveIntegrationName(tenant), getZam(), getPrac());
        if (!integrationValues.isConfigured()) {
            throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
        }

        final String prac = getPrac();
        if (prac == null || "".equals(prac)) {
            throw new IllegalStateException("Nebyl uvedeno Prac.");
        }
        final String zam = getZam();
        if (zam == null || "".equals(zam)) {
            throw new IllegalStateException("Nebyl uvedeno Zam.");
        }
        // Any value above zero counts as enabled: 1 is saved and also schedules a sync, while 0 or
        // a negative value is saved without scheduling.
        int autoupdate = getAutoUpdate();
        repository.setAutoUpdate(Helper.resolveIntegrationName(tenant), prac, zam, autoupdate);

        if (schedulePatientSynchronization != null && autoupdate > 0) {
            schedulePatientSynchronization.schedule();
        }

        logger.info(String.format("-invoke|%s", result)); //NOSONAR
        return result;
    }
}
