/*
 * Runs a background loop that wakes either when a scheduled import request arrives on an in-memory
 * queue or when a timeout chosen by the shared progress state runs out. On each wake it reads the
 * tenant databases from the server core and visits each one. For a database it first finishes
 * pending remote import jobs, and only when all of them are complete does it start the explicit
 * request or an automatic synchronization. Progress, errors and request tracking all go into one
 * BackgroundProcessState instance, which is shared with the routine that sends new imports, so
 * getStatus reads what both of them write. schedule seeds the tracker before it signals the queue.
 */
package cg.cz.integration;

import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.IDocumentCache;
import cg.cz.integration.server.meddi.ISchedulePatientsImport;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.servercore.IServerCore1;
import cg.cz.support.CallerFactoryImpl;

import cz.jalmenex.meddi.BackgroundProcessState;
import cz.jalmenex.meddi.ImportRequestTracker;
import cz.jalmenex.meddi.support.NowGeneratorImpl;
import cz.jalmenex.meddi.support.ProxyConfig;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch import pacientů na vzdálený server ekartotéky.
 *
 * Zpracovává nedokončené importní zakázky a nové požadavky na import — odesílá data
 * na vzdálený server a následně zpracovává výsledky importu.
 */
public class PatientsImportBatchJobImpl implements Runnable, ISchedulePatientsImport
{
    private static final Logger logger = LoggerFactory.getLogger(PatientsImportBatchJobImpl.class);
    private final IServerCore1 core;
    private final NowGenerator nowGenerator = new NowGeneratorImpl();
    private final ProxyConfig proxyConfig;
    private final String meddiHostName;
    /**
     * Items are Optional so that a periodic sync (empty Optional) and an explicit request can
     * share one queue. A null from poll means the timeout expired with nothing queued. Both empty
     * and null lead to a plain pass with no explicit request.
     */
    private final LinkedBlockingQueue<Optional<PatientsImportRequest>> signalQueue = new LinkedBlockingQueue<>();
    private final PatientsImportBatchRoutineImpl patientsImportProcessor; //nove importy se zpracovavaji pres delegaci do tehle tridy
    /**
     * One state object is handed to the routine at construction, so progress messages, errors and
     * tracker phases written by the loop and by the routine are all answered from here by
     * getStatus.
     */
    private final BackgroundProcessState backgroundProcessState;

    public PatientsImportBatchJobImpl(final IServerCore1 core, final ProxyConfig proxyConfig, String meddiHostName, final Integer patientSynchronizationPeriodSeconds, final Integer patientSynchronizationStep, final String integrationSystem)
    {
        this.core = core;
        this.proxyConfig = proxyConfig;
        this.meddiHostName = meddiHostName;
        this.backgroundProcessState = new BackgroundProcessState(patientSynchronizationPeriodSeconds, integrationSystem);
        // The routine is built after the state because its constructor reads the integration
        // system from that state.
        this.patientsImportProcessor = new PatientsImportBatchRoutineImpl(core, proxyConfig, meddiHostName, backgroundProcessState, patientSynchronizationStep);
    }

    @Override
    public void run()
    {
        logger.info("[BATCH] Batch job started");

        try
        {
            while (true)
            {
                // The timeout is recomputed on every pass, so the state can change how long the
                // next idle wait lasts.
                long timeout = backgroundProcessState.determineTimeoutSeconds();
                logger.info("[BATCH] Waiting {} seconds for next iteration...", timeout);

                // poll blocks for at most the timeout and returns early as soon as schedule offers
                // an item. An interrupt during this wait throws InterruptedException and ends the
                // loop.
                Optional<PatientsImportRequest> patientsImportRequest = signalQueue.poll(timeout, TimeUnit.SECONDS);

                Map<String, String> databases;
                try
                {
                    databases = core.readDatabases();
                }
                catch (final SQLException e)
                {
                    logger.error("[BATCH] Failed to read databases", e);
                    // The error is recorded against the explicit request if there is one. A
                    // timeout (null) and a periodic signal (empty Optional) both pass null here.
                    // The dequeued request is not put back, so it runs again only if it is
                    // scheduled again.
                    backgroundProcessState.setNewRequestLastError(patientsImportRequest != null ? patientsImportRequest.orElse(null) : null, e);
                    databases = null;
                }

                // The pass is skipped without setting the in-progress flag, and the loop goes
                // straight to the next wait.
                if (databases == null)
                    continue;

                // Any Exception from processing is caught below, so the flag is reset after each
                // pass that reaches this point.
                backgroundProcessState.setInProgress(true);

                boolean hasExplicitRequest = patientsImportRequest != null && patientsImportRequest.isPresent();
                logger.info("[ITERATION] Starting iteration, databases: {}, explicitRequest: {}", databases.size(), hasExplicitRequest);

                try
                {
                    processDatabases(patientsImportRequest, databases);
                }
                catch (Exception e)
                {
                    logger.error("[ITERATION] Iteration failed", e);
                    backgroundProcessState.setLastError(e);
                }

                logger.info("[ITERATION] Iteration completed");
                //linked blocking queue se postara i o cekani na dalsi iteraci, takze nemusim explicitne volat sleep,
                //staci postupne cist a vyhodnocovat polozky ve fronte
                backgroundProcessState.setInProgress(false);
            }
        }
        catch (InterruptedException e)
        {
            // Only the wait in poll throws InterruptedException, so an interrupt is the one way
            // out of the loop. The thread then logs and returns.
            logger.info("[BATCH] Batch job interrupted");
        }

        logger.info("[BATCH] Batch job stopped");
    }


    /**
     * Handles the explicit request first, then every database in the map except one the explicit
     * request already handled. Map keys carry an "ais" prefix that is cut off to get the dbid, and
     * each value is the XML the tenant is built from.
     */
    private void processDatabases(final Optional<PatientsImportRequest> patientsImportRequest, final Map<String, String> databases)
    {
        // Holds at most one dbid, the database of the explicit request. It is filled only after
        // that database's pending jobs were checked.
        final Set<String> excludedDatabase = new HashSet<>();

        if (patientsImportRequest != null && patientsImportRequest.isPresent())
        {
            final PatientsImportRequest importRequest = patientsImportRequest.get();
            logger.info("[QUEUED] Processing explicit import request: prac:{} zam:{} {}", importRequest.getPrac(), importRequest.getZam(), CgmserverHelper.tenantInfo(importRequest.getTenant()));
            try
            {
                // If the lookup fails or returns null, nothing is added to the exclusion set, so
                // the loop below still visits every database normally.
                final String dbid = CgmserverHelper.lookupDatabaseId(core, importRequest);
                if (dbid == null)
                    throw new IllegalStateException(String.format("K aisu %s nebylo možné dohledat dbid.", CgmserverHelper.tenantInfo(importRequest.getTenant())));

                // When some remote jobs are still waiting, the explicit request is not sent in
                // this pass and is not re-queued.
                boolean unfinishedComplete = processUnfinishedJobsTenant(dbid, importRequest.getTenant());

                excludedDatabase.add(dbid); //Tato databáze je hotová, takže by se neměla znovu zpracovávat v dalším cyklu

                if (unfinishedComplete)
                {
                    // The boolean result is ignored because the routine records its own errors in
                    // the shared state.
                    patientsImportProcessor.processNewRequest(importRequest, dbid);
                }
                logger.info("[QUEUED] Explicit request processed: prac:{} dbid:{}", importRequest.getPrac(), dbid);
            }
            catch (Exception e)
            {
                logger.error("[QUEUED] Explicit request failed", e);
                backgroundProcessState.setLastError(e);
                // The error goes both to the general slot and to the request itself, so a status
                // query for that request shows it.
                backgroundProcessState.setNewRequestLastError(importRequest, e);
            }
        }

        for (Map.Entry<String, String> dbEntry : databases.entrySet())
        {
            // Strips the three-character prefix, so a key of "ais42" gives dbid "42".
            final String dbid = dbEntry.getKey().substring("ais".length());
            XmlBasedTenant tenant = new XmlBasedTenant(dbEntry.getValue());

            // This db was already procsessed in above patientsImportRequest section ...
            if (excludedDatabase.contains(dbid))
            {
                logger.debug("[ITERATION] dbid:{} skipped (already processed via explicit request)", dbid);
                continue;
            }

            logger.info("[ITERATION] Processing tenant dbid:{} {}", dbid, CgmserverHelper.tenantInfo(tenant));
            try
            {
                // Uses the same gate as the explicit request: auto-sync runs only after every
                // pending job of the tenant reports complete.
                if (processUnfinishedJobsTenant(dbid, tenant))
                {
                    processSynchronizationTenant(dbid, tenant);
                }
            }
            catch (Exception e)
            {
                logger.error("[ITERATION] Tenant processing failed dbid:{} {}", dbid, CgmserverHelper.tenantInfo(tenant), e);
                // A failure is recorded against its tenant and the loop moves on to the next
                // database.
                backgroundProcessState.setLastError(tenant, e);
            }
        }
    }

    /**
     * Adds logging around the helper and passes the routine, so the helper can start new imports
     * through the same shared state.
     */
    private void processSynchronizationTenant(final String dbid, final XmlBasedTenant tenant) throws SQLException
    {
        logger.info("[GATHERING_DATA] Starting auto-sync for dbid:{} {}", dbid, CgmserverHelper.tenantInfo(tenant));
        PatientsImportBatchJobHelper.processSynchronizationTenant(core, nowGenerator, patientsImportProcessor, dbid, tenant, backgroundProcessState.getIntegrationSystem());
        logger.info("[GATHERING_DATA] Auto-sync finished for dbid:{}", dbid);
    }


    /**
     * Zpracuje nedokončené import zakázky pro konkrétní databázi tenanta.
     *
     * Připojí se k lokální databázi, vytvoří HTTPS caller a cached meddi caller
     * pro daného tenanta a předá zpracování PendingJobsProcessor.
     *
     * @param dbid identifikátor AIS databáze
     * @param tenant údaje o klinice (použito pro parametry připojení)
     * @return true pokud jsou všechny nedokončené jobs úplně zpracované
     */
    private boolean processUnfinishedJobsTenant(final String dbid, final ICgmserverTenantDatabase tenant)
    {
        logger.info("[APPLYING_RESULTS] Checking pending jobs for dbid:{} {}", dbid, CgmserverHelper.tenantInfo(tenant));
        // Stays false if anything throws, so the caller skips new imports for this tenant in this
        // pass.
        boolean result = false;
        try
        {
            DataSource ds = core.resolveDataSource("integration", null, null, dbid);
            // A fresh HTTPS caller, repository and document cache are built on every call, and
            // none is kept between passes.
            IHttpsCaller httpsCaller = new HttpsApacheCallerImpl(proxyConfig);
            String integrationSystem = backgroundProcessState.getIntegrationSystem();
            IMeddiCaller rawMeddiCaller = CallerFactoryImpl.createCallerHostname(integrationSystem, httpsCaller, nowGenerator, meddiHostName);
            IRepository repository = new RepositoryImpl(ds, nowGenerator);

            IDocumentCache documentCache = new DocumentCacheImpl(repository);
            // The caching caller wraps the raw caller with a document cache backed by this
            // tenant's repository.
            IMeddiCaller meddiCaller = new CachedMeddiCallerImpl(rawMeddiCaller, documentCache, nowGenerator);

            // Shared tracker for phase/error reporting; the same instance is used for
            // explicit ISchedulePatientsImport requests.
            ImportRequestTracker tracker = backgroundProcessState.getImportRequestTracker();
            // Gets the shared tracker, so phase changes made per job id are visible to status
            // queries.
            PendingJobsProcessor processor = new PendingJobsProcessor(repository, meddiCaller, integrationSystem, tracker);
            ProcessingResult processingResult = processor.processAll();

            // Record aggregate + per-failure into the single-slot status;
            // per-ImportRequest narrative itself lives in `tracker` and PendingJobsProcessor has
            // already updated it for its own outcomes.
            backgroundProcessState.addUnprocessedEntries(processingResult.getUnprocessedCount());
            for (ProcessingResult.ProcessingError error : processingResult.getErrors())
                backgroundProcessState.setLastError(tenant, error.getPrac(), error.getException());

            result = processingResult.isComplete();
            logger.info("[APPLYING_RESULTS] Pending jobs for dbid:{} — processed:{} unprocessed:{} errors:{} complete:{}", dbid, processingResult.getProcessedCount(), processingResult.getUnprocessedCount(), processingResult.getErrors().size(), result);
        }
        catch (Exception e)
        {
            logger.error("[APPLYING_RESULTS] Failed for dbid:{} {}", dbid, CgmserverHelper.tenantInfo(tenant), e);
            backgroundProcessState.setLastError(tenant, e);
        }
        return result;
    }

    @Override
    public void schedule(PatientsImportRequest patientsImportRequest)
    {
        // A null request is logged as "periodic sync".
        logger.info("[QUEUED] Import request scheduled: {}", patientsImportRequest != null ? patientsImportRequest : "periodic sync");
        // Seed the tracker before signalling so that the request is known before the batch job picks it up.
        backgroundProcessState.trackRequest(patientsImportRequest);
        // offer on this unbounded queue does not block. ofNullable turns a null request into an
        // empty Optional, which keeps it apart from the null that poll returns on timeout. Several
        // queued items are taken one per pass, without waiting between them.
        signalQueue.offer(Optional.ofNullable(patientsImportRequest));
    }

    @Override
    public IBackgroundJobProgressStatus getStatus(final ICgmserverTenantDatabase tenant, final String prac, final String zam, final String importRequestId)
    {
        final IBackgroundJobProgressStatus result = backgroundProcessState.getStatus(tenant, prac, zam, importRequestId);
        return result;
    }

    @Override
    public void schedule()
    {
        // Queues an empty Optional, which triggers an immediate sync pass. trackRequest still
        // receives null.
        schedule(null);
    }
}
