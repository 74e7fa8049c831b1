package cz.jalmenex.meddi;

import java.time.Instant;

/**
 * Stavové informace o jednom importním požadavku.
 * Obsahuje aktuální fázi, zprávu o průběhu a případnou chybu.
 */
public class ImportRequestStatus {

    /**
     * A new status starts as QUEUED with that phase's description as its message, and it is not
     * finalized.
     */
    private volatile ImportRequestPhase phase = ImportRequestPhase.QUEUED;
    private volatile String message = ImportRequestPhase.QUEUED.getDescription();
    private volatile Exception error;
    private volatile Instant lastUpdated = Instant.now();
    private volatile Instant finalizedAt; // Čas kdy dosáhl terminální stav

    ImportRequestStatus() {
        // Instance vytváří ImportRequestTracker
    }

    /**
     * phase must be non-null, or getDescription and isTerminal throw. Any phase change clears the
     * error. Moving to a non-terminal phase keeps an earlier finalizedAt, so the status stays
     * finalized.
     */
    void updatePhase(ImportRequestPhase phase, String message) {
        this.phase = phase;
        this.message = message != null ? message : phase.getDescription();
        this.error = null; // Reset chyby při změně fáze
        this.lastUpdated = Instant.now();

        // Označ jako finalizovaný pokud je fáze terminální
        if (phase.isTerminal()) {
            this.finalizedAt = Instant.now();
        }
    }

    /**
     * A null error, or one without a message, falls back to the FAILED description.
     */
    void fail(Exception error) {
        this.phase = ImportRequestPhase.FAILED;
        this.error = error;
        this.message = error != null && error.getMessage() != null ? error.getMessage() : ImportRequestPhase.FAILED.getDescription();
        this.lastUpdated = Instant.now();
        this.finalizedAt = Instant.now();
    }

    public ImportRequestPhase getPhase() {
        return phase;
    }

    public String getMessage() {
        return message;
    }

    public Exception getError() {
        return error;
    }

    public Instant getLastUpdated() {
        return lastUpdated;
    }

    public Instant getFinalizedAt() {
        return finalizedAt;
    }

    public boolean isFinalized() {
        return finalizedAt != null;
    }
}
