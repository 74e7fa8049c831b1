package cz.jalmenex.meddi;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Řídí časování iterací k zasílání dat na integrační server.
 * Poskytuje adaptivní timeout mechanismus: první pokus po spuštění (5s),
 * rychlé iterace při aktivní práci (10s), pomalé při nečinnosti (konfigurovaný interval, default 600s).
 */
public class IterationScheduler {

    /**
     * Waits in seconds: 5 before the first iteration, 600 when idle with no configured period, and
     * 10 while work is pending.
     */
    private static final int FIRST_ATTEMPT_PERIOD_SECONDS = 5;          // První pokus po spuštění
    private static final int REGULAR_PERIOD_SECONDS = 600;             // Pravidelný timeout při nečinnosti (10min)
    private static final int INPROGRESS_PERIOD_SECONDS = 10;             // Rychlý timeout při aktivní práci
    
    private static final Logger logger = LoggerFactory.getLogger(IterationScheduler.class);

    // Counter: -1 = first attempt, 0 = idle, >0 = pending work
    // Používá se v determineTimeoutSeconds() pro adaptivní backoff
    // -1: první po spuštění, zkrátit na FIRST_ATTEMPT_PERIOD_SECONDS
    // 0: žádná práce, konfigurovaný interval nebo REGULAR_PERIOD_SECONDS
    // >0: pracuje se (čeká na import nebo má work), rychlejší poll INPROGRESS_PERIOD_SECONDS

    private final AtomicLong todocounter = new AtomicLong(-1);
    
    private final Integer configuredPeriodSeconds;

    /**
     * A null period makes the idle wait REGULAR_PERIOD_SECONDS.
     */
    public IterationScheduler(Integer configuredPeriodSeconds) {
        this.configuredPeriodSeconds = configuredPeriodSeconds;
    }

    /**
     * Určuje timeout před další iterací podle stavu práce.
     * 
     * Adaptivní strategie:
     * - Counter == -1: První spuštění → zkrátit (FIRST_ATTEMPT_PERIOD_SECONDS)
     * - Counter == 0: Žádná práce → pomalý poll (konfigurovaný interval, default REGULAR_PERIOD_SECONDS)
     * - Counter > 0: Pracuje se → rychlý poll (INPROGRESS_PERIOD_SECONDS)
     * 
     * @return timeout v sekundách pro next iteration
     */
    public long determineTimeoutSeconds() {
        long ret;
        // Only -1 and 0 have their own cases. Any other value, including other negatives, takes
        // the in-progress wait.
        int c = (int)todocounter.get();
        switch(c) {
            case -1:// potreba ihned spustit prvni pokus o sync
                ret = FIRST_ATTEMPT_PERIOD_SECONDS;
                break;
            case 0://zadna prace -> lze poobcas
                // Example: configured 120 gives 120, and null gives 600.
                ret = (configuredPeriodSeconds != null) ? configuredPeriodSeconds : REGULAR_PERIOD_SECONDS;
                break;
            default://pracuje se, rychlejsi poll
                ret = INPROGRESS_PERIOD_SECONDS;
                break;
        }
        logger.info("determineTimeoutSeconds:{}|{}", c, ret);
        return ret;
    }

    /**
     * Resetuje timeout state na začátku nové iterace.
     */
    public void resetForNewIteration() {
        // Pokud předchozí timeout bylo -1, značí první spuštění → nastavit na 0
        todocounter.set(0);
        // Nothing in this class sets -1 again, so the 5-second wait happens only before the first
        // iteration. Work or errors counted during an iteration make the next wait 10 seconds.
        logger.info("todocounter-state-reset");
    }

    /**
     * Inkrementuje todocounter při přidání importního požadavku do fronty.
     * Signalizuje, že existuje práce → další poll bude rychlejší.
     */
    public void addPendingImport() {
        long p = todocounter.incrementAndGet();
        logger.info("todocounter-state:{}", p);
    }

    /**
     * Inkrementuje todocounter o počet nezpracovaných záznamů.
     * 
     * @param count počet záznamů k přidání
     */
    public void addUnprocessedEntries(int count) {
        // count is added as given. 0 leaves the state unchanged, and 3 on an idle counter gives 3,
        // so the next wait is 10 seconds.
        long p =todocounter.addAndGet(count);
        logger.info("todocounter-state:{}", p);
    }

    /**
     * Inkrementuje todocounter při chybě během iterace.
     */
    public void incrementOnError() {
        long p = todocounter.incrementAndGet();
        logger.info("todocounter-state:{}", p);
    }
}
