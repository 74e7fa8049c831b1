package cz.jalmenex.meddi;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracker pro sledování stavu jednotlivých importních požadavků.
 * Poskytuje thread-safe registr stavů a automatické čištění expirovaných záznamů.
 */
public class ImportRequestTracker {
    private static final Logger logger = LoggerFactory.getLogger(ImportRequestTracker.class);

    // TTL pro finalizované záznamy (30 minut)
    private static final Duration FINALIZED_TTL = Duration.ofMinutes(30);

    // Počet sledovaných záznamů, nad kterým se loguje varování
    private static final int MAX_TRACKED = 200;

    // Hlavní registr: importRequestId → status
    private final ConcurrentHashMap<String, ImportRequestStatus> byRequestId = new ConcurrentHashMap<>();

    // Redundantní index: jobId → importRequestId (pro rychlé vyhledávání při změnách stavu)
    private final ConcurrentHashMap<String, String> jobIdToRequestId = new ConcurrentHashMap<>();

    /**
     * Zaregistruje nový importní požadavek pro sledování.
     * Pokud už existuje, nic se nestane.
     */
    public void track(String importRequestId) {
        if (importRequestId == null) {
            return;
        }
        // putIfAbsent keeps an existing status, so tracking a request again never resets its phase
        // or error.
        byRequestId.putIfAbsent(importRequestId, new ImportRequestStatus());
        logger.debug("Tracking import request: {}", importRequestId);
    }

    /**
     * Přiřadí jobId k importnímu požadavku po odeslání na server.
     */
    public void registerJobId(String importRequestId, String jobId) {
        if (importRequestId == null || jobId == null) {
            return;
        }
        // The request does not have to be tracked yet. Lookups through an orphan jobId find no
        // status and do nothing.
        jobIdToRequestId.put(jobId, importRequestId);
        logger.debug("Registered jobId {} for import request {}", jobId, importRequestId);
    }

    /**
     * Aktualizuje fázi importního požadavku podle importRequestId.
     */
    public void updatePhase(String importRequestId, ImportRequestPhase phase, String message) {
        if (importRequestId == null) {
            return;
        }

        // Unknown ids are ignored without logging.
        ImportRequestStatus status = byRequestId.get(importRequestId);
        if (status != null) {
            status.updatePhase(phase, message);
            logger.debug("Import request {} → {}: {}", importRequestId, phase, message);
        }
    }

    /**
     * Aktualizuje fázi importního požadavku podle jobId.
     */
    public void updatePhaseByJobId(String jobId, ImportRequestPhase phase, String message) {
        if (jobId == null) {
            return;
        }

        String importRequestId = jobIdToRequestId.get(jobId);
        if (importRequestId != null) {
            updatePhase(importRequestId, phase, message);
        }
    }

    /**
     * Označí importní požadavek jako selhavší.
     */
    public void fail(String importRequestId, Exception error) {
        if (importRequestId == null) {
            return;
        }

        ImportRequestStatus status = byRequestId.get(importRequestId);
        if (status != null) {
            status.fail(error);
            logger.debug("Import request {} FAILED: {}", importRequestId,
                error != null ? error.getMessage() : "unknown");
        }
    }

    /**
     * Označí importní požadavek selhavší podle jobId.
     */
    public void failByJobId(String jobId, Exception error) {
        if (jobId == null) {
            return;
        }

        String importRequestId = jobIdToRequestId.get(jobId);
        if (importRequestId != null) {
            fail(importRequestId, error);
        }
    }

    /**
     * Vrátí stav importního požadavku.
     * Pokud není nalezen, vrací null.
     */
    public ImportRequestStatus getStatus(String importRequestId) {
        if (importRequestId == null) {
            return null;
        }
        return byRequestId.get(importRequestId);
    }

    /**
     * Vyčistí expirované a finalizované záznamy.
     * Volá se na začátku každé iterace.
     *
     * <p>Logika:
     * <ul>
     *   <li>Finalizované (COMPLETED/FAILED) starší než TTL → smazat</li>
     *   <li>Pokud je tracker moc velký, zalogovat varování</li>
     * </ul>
     */
    public void evictExpired() {
        // Example: a request finalized 31 minutes ago is removed, while one finalized 29 minutes
        // ago stays until a later call.
        Instant cutoff = Instant.now().minus(FINALIZED_TTL);

        // 1) Smaž finalizované starší než TTL
        byRequestId.entrySet().removeIf(entry -> {
            ImportRequestStatus status = entry.getValue();
            // Entries that are not finalized stay regardless of age.
            if (status.isFinalized() && status.getFinalizedAt().isBefore(cutoff)) {
                // Cleanup jobId indexu
                jobIdToRequestId.values().remove(entry.getKey());
                return true;
            }
            return false;
        });

        // 2) Pokud je tracker stále příliš velký, zaloguj varování
        if (byRequestId.size() > MAX_TRACKED) {
            logger.warn("ImportRequestTracker size {} exceeds limit {}, oldest entries may be lost",
                byRequestId.size(), MAX_TRACKED);
        }
    }
}
