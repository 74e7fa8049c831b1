/*
 * Starts automatic patient synchronization for one AIS database by turning each prac with
 * auto-update into a new import request. It opens the integration data source for dbid and reads
 * the sync settings per prac. For each prac that has a zam and a previous sync time, it passes the
 * routine a request carrying that time. Each request reuses the patient range and invitation flag
 * of the prac's last import.
 */
package cg.cz.integration;

import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.servercore.IServerCore1;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatická synchronizace pacientů (auto-update) pro jednu AIS databázi.
 */
public final class PatientsImportBatchJobHelper
{
    private static final Logger logger = LoggerFactory.getLogger(PatientsImportBatchJobHelper.class);

    private PatientsImportBatchJobHelper()
    {
    }

    /**
     * Pro každou praxi se zapnutou automatickou aktualizací předá rutině požadavek na synchronizaci
     * pacientů změněných od posledního odeslání (s parametry posledního importu).
     *
     * @param core kontejner
     * @param nowGenerator zdroj aktuálního času
     * @param routine rutina zpracování nového požadavku
     * @param dbid identifikátor AIS databáze
     * @param tenant klinika
     * @param integrationSystem integrační systém
     */
    public static void processSynchronizationTenant(final IServerCore1 core, final NowGenerator nowGenerator, final IPatientsImportBatchRoutine routine, final String dbid, final ICgmserverTenantDatabase tenant, final String integrationSystem) throws SQLException
    {
        final DataSource ds = core.resolveDataSource("integration", null, null, dbid);
        final IRepository repository = new RepositoryImpl(ds, nowGenerator);

        // Keys are prac values, and each value must hold a non-empty zam for its prac to be
        // processed.
        final Map<String, JSONObject> syncInfos = repository.getPatientSyncInfos(integrationSystem);
        logger.info("[GATHERING_DATA] dbid:{} {} — practices with auto-update: {}", dbid, CgmserverHelper.tenantInfo(tenant), syncInfos.size());

        for (Map.Entry<String, JSONObject> syncInfo : syncInfos.entrySet())
        {
            final String prac = syncInfo.getKey();
            final String zam = syncInfo.getValue().optString("zam", null);
            if (zam == null || "".equals(zam))
            {
                logger.warn("[GATHERING_DATA] dbid:{} prac:{} — auto-update without zam, skipping", dbid, prac);
                continue;
            }

            // Skipping here prevents a null since, which PatientDataGatherer would treat as a
            // request to load all patients.
            final Timestamp since = repository.getLastSyncTime(integrationSystem, prac);
            if (since == null)
            {
                logger.info("[GATHERING_DATA] dbid:{} prac:{} — no previous import, skipping", dbid, prac);
                continue;
            }

            final JSONObject lastImport = repository.getLastImportParameters(integrationSystem, prac);
            // With no last import, the range is null and invitations are off; invitations count as
            // on only when the stored value is above 0.
            final String patientRange = lastImport != null ? lastImport.optString("range", null) : null;
            final boolean sendEmailInvitation = lastImport != null && lastImport.optInt("invitation", 0) > 0;

            final PatientsImportRequest patientsImportRequest = new PatientsImportRequest(zam, prac, sendEmailInvitation, tenant, patientRange, since, null);
            // The routine's boolean result is only logged, so a false result still moves on to the
            // next prac, while an SQLException from a repository call ends the run for the
            // remaining pracs.
            final boolean processed = routine.processNewRequest(patientsImportRequest, dbid);
            logger.info("[GATHERING_DATA] dbid:{} prac:{} zam:{} since:{} — synchronization processed:{}", dbid, prac, zam, since, processed);
        }
    }
}
