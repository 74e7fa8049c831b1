/*
 * Collects, for one prac and zam, the patients to send to the remote server, split into those
 * without a linked cloud patient and those already linked. It first resolves the integration
 * settings and stops with null when they are not configured. It then loads patient ids from the
 * AIS, looks up existing links in the repository and fetches patient details for each group. The
 * repository, the AIS access and the integration system name are fixed at construction and shared
 * by every gather call.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.PatientForImport;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.integration.server.meddi.posters.GetPatientPoster;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fáze GATHERING_DATA: sestaví seznam pacientů k importu (dosud nepropojení)
 * a k aktualizaci (již propojení s pacientem v cloudu).
 */
public class PatientDataGatherer
{
    private static final Logger logger = LoggerFactory.getLogger(PatientDataGatherer.class);
    private final IRepository repository;
    private final ICgmserver cgmserver;
    private final String integrationSystem;

    public PatientDataGatherer(final IRepository repository, final ICgmserver cgmserver, final String integrationSystem)
    {
        this.repository = repository;
        this.cgmserver = cgmserver;
        this.integrationSystem = integrationSystem;
    }

    /**
     * @param pir požadavek na import; bez {@code since} se berou všichni pacienti praxe, jinak jen změnění od {@code since}
     * @param tenant klinika
     * @param limit velikost stránky / dávky dotazů do AIS
     * @return sestavená data, nebo null pokud integrace není nastavena
     */
    public GatheredPatientData gather(final PatientsImportRequest pir, final IExtendedTenant tenant, final int limit) throws SQLException, IOException
    {
        final String prac = pir.getPrac();
        final String zam = pir.getZam();
        logger.info("[GATHERING_DATA] +gather prac:{} zam:{} since:{} limit:{}", prac, zam, pir.getSince(), limit);

        final IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(repository, prac, zam, integrationSystem);
        // Returning null rather than empty data lets callers tell an unconfigured integration
        // apart from a run that has nothing to send, which GatheredPatientData.isEmpty reports.
        if (!integrationValues.isConfigured())
        {
            logger.warn("[GATHERING_DATA] prac:{} zam:{} — integration not configured, skipping", prac, zam);
            return null;
        }

        final String[] pacs;
        // Without since, every patient id is loaded page by page using limit; with since, only ids
        // changed since that time are loaded, and limit is not passed.
        if (pir.getSince() == null)
            pacs = CgmserverHelper.loadAllPatientIds(prac, zam, cgmserver, tenant, limit);
        else
            pacs = CgmserverHelper.loadNewPatientIds(prac, zam, cgmserver, tenant, pir.getSince());

        final Map<String, String> linkedPatientIds = repository.lookupPatientIds(integrationSystem, prac, pacs);
        final Map<String, String> newPacIds = ServerHelper.resolveOpharedPacIds(pacs, linkedPatientIds);
        final Map<String, String> existingPacIds = ServerHelper.resolveNonOpharedPacIds(pacs, linkedPatientIds);

        // newPacIds becomes the import list and existingPacIds the update list. Each group is
        // fetched separately from the AIS with limit as the batch size, and excluded patients are
        // removed before combining and sorting.
        final PatientForImport[] patientsToImport = ServerHelper.combineAndSort(newPacIds,
                ServerHelper.removeExcluded(ServerHelper.resolvePacientInfos(cgmserver, tenant, zam, newPacIds, limit)));
        final PatientForImport[] patientsToUpdate = ServerHelper.combineAndSort(existingPacIds,
                ServerHelper.removeExcluded(ServerHelper.resolvePacientInfos(cgmserver, tenant, zam, existingPacIds, limit)));

        final GatheredPatientData result = new GatheredPatientData(integrationValues, patientsToImport, patientsToUpdate);
        logger.info("[GATHERING_DATA] -gather prac:{} zam:{} pacs:{} {}", prac, zam, pacs.length, result);
        return result;
    }
}
