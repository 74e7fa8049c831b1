/*
 * Starts a new patient import for one tenant database. The instance method builds the HTTPS
 * caller, repository, document cache and cached callers for that database, then hands them to the
 * static method. The static method gathers the patients to import and sends import and update
 * requests to the remote server. While it works, it moves the request through tracker phases and
 * reports progress through a callback. The BackgroundProcessState shared with the batch loop
 * receives its progress messages and errors.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.CachedCgmserverImpl;
import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.MeddiHelper;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.meddi.IDocumentCache;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.servercore.IServerCore1;
import cg.cz.support.CallerFactoryImpl;

import cz.jalmenex.meddi.BackgroundProcessState;
import cz.jalmenex.meddi.ImportRequestPhase;
import cz.jalmenex.meddi.ImportRequestTracker;
import cz.jalmenex.meddi.support.NowGeneratorImpl;
import cz.jalmenex.meddi.support.ProxyConfig;

import java.io.IOException;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientsImportBatchRoutineImpl implements IPatientsImportBatchRoutine
{
    private static final Logger logger = LoggerFactory.getLogger(PatientsImportBatchRoutineImpl.class);
    private final IServerCore1 core;
    private final NowGenerator nowGenerator = new NowGeneratorImpl();
    private final ProxyConfig proxyConfig;
    private final String meddiHostName;
    private final String integrationSystem;
    private final BackgroundProcessState backgroundProcessState;
    /**
     * Passed to MeddiHelper.determineLimit together with the AIS type and URL to get the maximum
     * number of patients per request.
     */
    private final Integer patientSynchronizationStep;

    public PatientsImportBatchRoutineImpl(IServerCore1 core, ProxyConfig proxyConfig, String meddiHostName, final BackgroundProcessState backgroundProcessState, final Integer patientSynchronizationStep)
    {
        this.core = core;
        this.proxyConfig = proxyConfig;
        this.meddiHostName = meddiHostName;
        // Read once here, so the integration system stays fixed for the life of the instance.
        this.integrationSystem = backgroundProcessState.getIntegrationSystem();
        this.backgroundProcessState = backgroundProcessState;
        this.patientSynchronizationStep = patientSynchronizationStep;
    }

    /**
     * Orchestrátor odeslání importu pacientů pro jednu kliniku (Fáze 1 — GATHERING_DATA a SENDING_TO_SERVER).
     *
     * Skládá dvě doménově zaměřené komponenty:
     *   - {@link PatientDataGatherer} — sestaví seznam pacientů k importu (fáze GATHERING_DATA)
     *   - {@link PatientImportSender} — odešle data na vzdálený server (fáze SENDING_TO_SERVER)
     *
     * Průběh zároveň zapisuje přes předaný {@code state} callback
     * a aktualizuje {@link ImportRequestTracker} s aktuální fází.
     *
     * @param pir požadavek na import (prac, zam, tenant, since, importRequestId)
     * @param repository repositář
     * @param cgmserver server kartotéky
     * @param tenant klinika
     * @param meddiCaller volající rozhraní
     * @param state callback pro průběžné informování o stavu
     * @param limit maximální počet pacientů
     * @param backgroundProcessState stav zpracování
     * @return jobId importu (případně jobId aktualizace) nebo null pokud nebylo co odesílat
     */
    public static String processNewRequest(PatientsImportRequest pir, IRepository repository, ICgmserver cgmserver, IExtendedTenant tenant, IMeddiCaller meddiCaller, IState state, int limit, final BackgroundProcessState backgroundProcessState) throws SQLException, IOException
    {
        String integrationSystem = backgroundProcessState.getIntegrationSystem();
        ImportRequestTracker tracker = backgroundProcessState.getImportRequestTracker();
        // Every tracker phase update in this method is keyed by this id.
        String importRequestId = pir.getImportRequestId();

        logger.info("[GATHERING_DATA] Starting import: prac:{} zam:{} aisType:{} aisUrl:{} since:{}", pir.getPrac(), pir.getZam(), tenant.getAisType(), tenant.getAisUrl(), pir.getSince());
        state.setProgressMessage("Zahajuji import");

        // Fáze 1a: seznam pacientů k importu
        tracker.updatePhase(importRequestId, ImportRequestPhase.GATHERING_DATA, "Sestavuji seznam pacientů");
        state.setProgressMessage("Sestavuji seznam pacientů");
        PatientDataGatherer gatherer = new PatientDataGatherer(repository, cgmserver, integrationSystem);
        GatheredPatientData data = gatherer.gather(pir, tenant, limit);

        // A null result ends the call with no further phase update, unlike the empty case below,
        // which marks the request COMPLETED.
        if (data == null)
            return null;
        if (data.isEmpty())
        {
            logger.info("[GATHERING_DATA] No patients to process");
            tracker.updatePhase(importRequestId, ImportRequestPhase.COMPLETED, "Žádní pacienti ke zpracování");
            return null;
        }

        // Fáze 1b: odeslání na server
        tracker.updatePhase(importRequestId, ImportRequestPhase.SENDING_TO_SERVER, "Odesílám data na server");
        state.setProgressMessage("Odesílám data do eKartotéky");
        PatientImportSender sender = new PatientImportSender(repository, meddiCaller, integrationSystem, backgroundProcessState);
        // Both sends use the same gathered data, and either can return null.
        String importJobId = sender.sendImport(pir, tenant, data);
        String updateJobId = sender.sendUpdate(pir, tenant, data);

        state.setProgressMessage("Probíhá zpracování v systému MEDDI");
        // The import job id wins over the update id. For example, "J1" and "J2" give "J1", null
        // and "J2" give "J2", and two nulls give null.
        String resultJobId = importJobId != null ? importJobId : updateJobId;
        logger.info("[SENDING_TO_SERVER] Import request finished: prac:{} zam:{} resultJobId:{}", pir.getPrac(), pir.getZam(), resultJobId);
        return resultJobId;
    }

    @Override
    public boolean processNewRequest(final PatientsImportRequest patientsImportRequest, final String dbid)
    {
        boolean result = false;
        try
        {
            logger.info("[GATHERING_DATA] Preparing infrastructure for dbid:{} prac:{}", dbid, patientsImportRequest.getPrac());
            backgroundProcessState.setProgressMessage("Připravuji import");
            ICgmserverTenantDatabase dbtenant = patientsImportRequest.getTenant();
            // The same wrapped tenant is used for gathering, sending and working out the limit.
            CgmHeaderParamsAdaptor integrationSystemTenant = new CgmHeaderParamsAdaptor(dbtenant, integrationSystem);
            IHttpsCaller httpsCaller = new HttpsApacheCallerImpl(proxyConfig);
            // Both caller chains, for the card-index server and for the remote import server,
            // share this single HTTPS caller.
            ICgmserverCaller cgmserverCallerRaw = new CgmserverCaller(null, new HttpServerAdaptor(httpsCaller));
            IMeddiCaller rawMeddiCaller = CallerFactoryImpl.createCallerHostname(integrationSystem, httpsCaller, nowGenerator, meddiHostName);

            DataSource ds = core.resolveDataSource("integration", null, null, dbid);
            IRepository repository = new RepositoryImpl(ds, nowGenerator);
            // One document cache, backed by this tenant's repository, serves both the cgmserver
            // caching layer and the meddi caching layer.
            IDocumentCache documentCache = new DocumentCacheImpl(repository);
            ICgmserverCaller cgmserverCaller = new CachedCgmserverImpl(cgmserverCallerRaw, documentCache);
            ICgmserver cgmserver = new CgmserverImpl(cgmserverCaller);

            CachedMeddiCallerImpl meddiCaller = new CachedMeddiCallerImpl(rawMeddiCaller, documentCache, nowGenerator);

            processNewRequest(patientsImportRequest,
                repository,
                cgmserver,
                integrationSystemTenant,
                meddiCaller,
                (m) ->
                {
                    // Pri explicitnim importu aktualizuji progress konkretniho patientImportRequest.
                    backgroundProcessState.setProgressMessage(integrationSystemTenant, patientsImportRequest.getPrac(), patientsImportRequest.getImportRequestId(), m);
                },
                MeddiHelper.determineLimit(integrationSystemTenant.getAisType(), integrationSystemTenant.getAisUrl(), patientSynchronizationStep),
                backgroundProcessState);

            // Also set when the static method returned null because there was nothing to send.
            result = true;
        }
        catch (Exception e)
        {
            logger.error("[FAILED] Import request failed: prac:{} zam:{}", patientsImportRequest.getPrac(), patientsImportRequest.getZam(), e);
            backgroundProcessState.setNewRequestLastError(patientsImportRequest, e);
        }
        return result;
    }
}
