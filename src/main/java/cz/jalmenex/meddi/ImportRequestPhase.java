package cz.jalmenex.meddi;

/**
 * Fáze zpracování importního požadavku.
 */
public enum ImportRequestPhase {
    /**
     * Požadavek je zařazen do fronty.
     */
    QUEUED("Požadavek zařazen do fronty"),
    
    /**
     * Probíhá sběr dat z AIS.
     */
    GATHERING_DATA("Získávání podkladů z AIS"),
    
    /**
     * Odesílání dat na vzdálený integrační server.
     */
    SENDING_TO_SERVER("Odesílání dat na vzdálený server"),
    
    /**
     * Import byl odeslán, čeká se na zpracování vzdáleným serverem.
     */
    WAITING_FOR_PROCESSING("Čekání na zpracování vzdáleným serverem"),
    
    /**
     * Probíhá zapracování výsledků do lokální databáze.
     */
    APPLYING_RESULTS("Zapracování výsledků do lokální databáze"),
    
    /**
     * Import dokončen úspěšně.
     */
    COMPLETED("Dokončeno"),
    
    /**
     * Import selhal s chybou.
     */
    FAILED("Chyba");
    
    private final String description;
    
    /**
     * The description also serves as the default progress message when an update passes no
     * message.
     */
    ImportRequestPhase(String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Vrátí true pokud je fáze terminální (COMPLETED nebo FAILED).
     */
    public boolean isTerminal() {
        // Entering one of these phases sets finalizedAt. That starts the eviction clock in
        // ImportRequestTracker.
        return this == COMPLETED || this == FAILED;
    }
}
