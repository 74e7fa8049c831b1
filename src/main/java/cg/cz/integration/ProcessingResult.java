/*
 * Immutable summary of a batch run: counts of processed and unprocessed jobs plus the list of
 * per-job failures, each carrying its job id, the prac value and the caught exception.
 */
package cg.cz.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessingResult {
    public static class ProcessingError {
        private final String jobId;
        private final String prac;
        private final Exception exception;

        public ProcessingError(String jobId, String prac, Exception exception) {
            this.jobId = jobId;
            this.prac = prac;
            this.exception = exception;
        }

        public String getJobId() {
            return jobId;
        }

        public String getPrac() {
            return prac;
        }

        public Exception getException() {
            return exception;
        }
    }

    private final int processedCount;
    private final int unprocessedCount;
    private final List<ProcessingError> errors;

    public ProcessingResult(int processedCount, int unprocessedCount, List<ProcessingError> errors) {
        this.processedCount = processedCount;
        this.unprocessedCount = unprocessedCount;
        // Copies the caller's list before wrapping it, so later changes to that list do not show
        // through. Passing null throws NullPointerException from the ArrayList constructor.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /**
     * Vrati pocet jobu, co se podari zpracovat.
     */
    public int getProcessedCount() {
        return processedCount;
    }

    /**
     * Vrati pocet jobu, co se nepodari zpracovat.
     */
    public int getUnprocessedCount() {
        return unprocessedCount;
    }

    /**
     * Vrati seznam chyb zpracovani.
     */
    public List<ProcessingError> getErrors() {
        return errors;
    }

    /**
     * True only when nothing is left unprocessed and no error was recorded. For example, 5
     * processed, 0 unprocessed and one error gives false.
     */
    public boolean isComplete() {
        return unprocessedCount == 0 && errors.isEmpty();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
