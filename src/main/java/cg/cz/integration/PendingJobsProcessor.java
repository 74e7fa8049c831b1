/*
 * Checks every import job the repository lists as pending for one integration system and asks the
 * remote server for each job's result. A finished result is written locally and committed, while a
 * job still being processed is left for a later pass. processAll sorts the entries into completed,
 * waiting and failed and returns the counts and errors in a ProcessingResult. Phase changes go to
 * an ImportRequestTracker by job id. The batch job passes the tracker its status queries read.
 */
package cg.cz.integration;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.PatientImportEntry;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.ImportPatientsResultOutput;
import cg.cz.integration.server.meddi.posters.GetPatientPoster;

import cz.jalmenex.meddi.ImportRequestPhase;
import cz.jalmenex.meddi.ImportRequestTracker;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Komponenta zpracovávající nedokončené import zakázky.
 * Kontroluje a zpracovává stav importních zakázek pro daný integrační systém.
 *
 * Při každém zpracování:
 * - se dotazuje na stav konkrétního jobu
 * - pokud je job dokončen (HTTP 200), zapisuje výsledky do databáze a commitne import
 * - pokud je job stále zpracováván (HTTP 202), nechává ho pro další iteraci
 * Každý job je zpracován izolovaně - chyba jednoho nemá vliv na ostatní.
 */
public class PendingJobsProcessor
{
    private static final Logger logger = LoggerFactory.getLogger(PendingJobsProcessor.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final String integrationSystem;
    /**
     * Phase updates here are keyed by job id rather than by request id.
     */
    private final ImportRequestTracker importRequestTracker;

    public PendingJobsProcessor(final IRepository repository, final IMeddiCaller meddiCaller, final String integrationSystem, final ImportRequestTracker importRequestTracker)
    {
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.integrationSystem = integrationSystem;
        this.importRequestTracker = importRequestTracker;
    }

    /**
     * Konstruktor bez předaného trackeru — vytvoří si vlastní.
     */
    public PendingJobsProcessor(final IRepository repository, final IMeddiCaller meddiCaller, final String integrationSystem)
    {
        // With this constructor, phase updates go to a tracker that only this instance holds.
        this(repository, meddiCaller, integrationSystem, new ImportRequestTracker());
    }

    /**
     * Zpracuje všechny nedokončené jobs.
     *
     * @return výsledek zpracování
     * @throws SQLException při chybě databáze
     */
    public ProcessingResult processAll() throws SQLException
    {
        // An SQLException from this read leaves processAll, whereas exceptions from single entries
        // are caught in the loop.
        List<PatientImportEntry> entries = repository.getPatientImportJobs(integrationSystem);
        logger.info("[APPLYING_RESULTS] Found {} pending jobs to check", entries.size());

        int processed = 0;
        List<ProcessingResult.ProcessingError> errors = new ArrayList<>();

        for (PatientImportEntry entry : entries)
        {
            try
            {
                if (processEntry(entry))
                    processed++;
            }
            catch (Exception e)
            {
                logger.error("[FAILED] Job processing failed jobId:{} prac:{}", entry.getJobId(), entry.getPrac(), e);
                // Marks the job failed in the tracker before the error is collected for the
                // caller.
                importRequestTracker.failByJobId(entry.getJobId(), e);
                errors.add(new ProcessingResult.ProcessingError(entry.getJobId(), entry.getPrac(), e));
            }
        }

        // Counts entries that neither completed nor failed, meaning jobs still waiting (202) or
        // skipped as unconfigured. For example, 5 entries with 2 completed and 1 failed give 2
        // unprocessed.
        int unprocessed = entries.size() - processed - errors.size();
        ProcessingResult result = new ProcessingResult(processed, unprocessed, errors);
        logger.info("[APPLYING_RESULTS] Results — completed:{} waiting:{} failed:{}", processed, unprocessed, errors.size());
        return result;
    }

    /**
     * Zpracuje jeden záznam.
     * @return true pokud byl zaznam plne dokoncen, false pokud je potreba jeste pockat na dokonceni vzdaleneho serveru
     */
    private boolean processEntry(final PatientImportEntry entry) throws SQLException, IOException
    {
        IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(repository, entry.getPrac(), entry.getZam(), entry.getIntegrationSystem());
        // An unconfigured entry makes no server call and no tracker update, and it is counted as
        // unprocessed.
        if (!integrationValues.isConfigured())
        {
            logger.warn("[APPLYING_RESULTS] jobId:{} — integration not configured, skipping", entry.getJobId());
            return false;
        }

        importRequestTracker.updatePhaseByJobId(entry.getJobId(), ImportRequestPhase.APPLYING_RESULTS, "Kontroluji výsledek zpracování na vzdáleném serveru");
        ImportPatientsResultOutput response = meddiCaller.importPatientsResult(integrationValues, entry.getJobId());

        switch (response.getStatusCode())
        {
            case 200 ->
            {
                // Results are applied before the commit, so if applying throws, no commit happens
                // and processAll counts the job as failed.
                PatientResultWriter writer = new PatientResultWriter(repository, integrationSystem);
                writer.applyResults(entry, response);
                repository.commitPatientImport(integrationSystem, entry.getJobId());
                importRequestTracker.updatePhaseByJobId(entry.getJobId(), ImportRequestPhase.COMPLETED, "Import dokončen");
                logger.info("[COMPLETED] jobId:{} prac:{} — results applied to local database", entry.getJobId(), entry.getPrac());
                return true;
            }
            case 202 ->
            {
                importRequestTracker.updatePhaseByJobId(entry.getJobId(), ImportRequestPhase.WAITING_FOR_PROCESSING, "Vzdálený server stále zpracovává");
                logger.info("[WAITING_FOR_PROCESSING] jobId:{} prac:{} — remote server still processing", entry.getJobId(), entry.getPrac());
                return false;
            }
            // Any other status throws, and processAll catches it and records the job as an error.
            default -> throw new IllegalStateException(String.format("Neočekávaná odpověď serveru %d pro jobId:%s", response.getStatusCode(), entry.getJobId()));
        }
    }
}
