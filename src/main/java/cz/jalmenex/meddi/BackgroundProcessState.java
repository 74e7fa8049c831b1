package cz.jalmenex.meddi;

import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.PatientsImportRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//neco jako logService
public class BackgroundProcessState {

    private final Logger logger = LoggerFactory.getLogger(BackgroundProcessState.class);

    private final String integrationSystem;

    private final IterationScheduler iterationScheduler;


    //pro generovani pokracujiciho timestampu, aby bylo mozne rozhodovat o tom, co je novejsi
    private final AtomicLong timestampGenerator = new AtomicLong(0);

    //mapa pro per-tenant-prac vysledky
    private final Map<String, InternalStatus> perTenantPrac = new HashMap<>();
    //mapa pro per-tenant vysledky
    private final Map<String, InternalStatus> perTenant = new HashMap<>();

    //mapa pro per-tenant-prac vysledky z posledni iterace
    private final Map<String, InternalStatus> lastPerTenantPrac = new HashMap<>();
    //mapa pro per-tenant vysledky z posledni iterace
    private final Map<String, InternalStatus> lastPerTenant = new HashMap<>();
    //globalni vysledek
    private InternalStatus globalItem = new InternalStatus();
    //globalni vysledek posledni iterace (kvuli prendni _lastException)
    private InternalStatus lastGlobalItem = new InternalStatus();

    //kontrola, ze aktualne tato inbejkt nespousti novy beh
    private volatile boolean inProcess;

    //sledování stavu jednotlivých importních požadavků
    private final ImportRequestTracker importRequestTracker = new ImportRequestTracker();


    /**
     * A null period is passed on, and the scheduler then uses its built-in idle interval.
     */
    public BackgroundProcessState(Integer patientSynchronizationPeriodSeconds, String integrationSystem) {
        iterationScheduler = new IterationScheduler(patientSynchronizationPeriodSeconds);

        this.integrationSystem = integrationSystem;
    }

    public String getIntegrationSystem() {
        return integrationSystem;
    }

    /**
     * Vrátí tracker pro sledování importních požadavků.
     */
    public ImportRequestTracker getImportRequestTracker() {
        return importRequestTracker;
    }

    /**
     * Vrátí scheduler iterací pro delegování odpovědnosti za todocounter.
     */
    public IterationScheduler getIterationScheduler() {
        return iterationScheduler;
    }

    public long determineTimeoutSeconds() {
        return iterationScheduler.determineTimeoutSeconds();
    }

    public void addPendingImport() {
        iterationScheduler.addPendingImport();
    }

    public void addUnprocessedEntries(int count) {
        iterationScheduler.addUnprocessedEntries(count);
    }

    /**
     * Called with true at the start of an iteration and false at the end. The per-tenant maps are
     * not cleared on true, because the previous false call already emptied them.
     */
    public void setInProgress(boolean value) {

        inProcess = value;
        // assign() clears the fields of the existing object instead of replacing it. The global
        // item is never swapped out, so holders of the reference see the reset.
        if (value == true) {
            //poprve, zrus globalItem
            globalItem.assign(new InternalStatus());

            // Reset todocounter pro novou iteraci
            iterationScheduler.resetForNewIteration();
            
            // Cleanup expirovaných import requestů
            importRequestTracker.evictExpired();
        } else {
            // Same monitor as getStatus and the lazyItem lookups, so a reader never sees the last*
            // maps half rebuilt and a writer never adds to a map while it is being copied.
            synchronized (this) { //jinak by se nepratelba mohla podivat pri prepisu kolekci
                //ulozit posledni vysledky
                lastPerTenantPrac.clear();
                lastPerTenant.clear();
                // The saved maps share the InternalStatus objects. Clearing the live maps below
                // makes the next iteration create fresh objects, so the saved ones stop changing.
                lastPerTenantPrac.putAll(perTenantPrac); //ukazatele na objekty, ne deepCopy
                lastPerTenant.putAll(perTenant); //ukazatele na objekty, ne deepCopy
                //globalni polozku takto kopirovat nemuzu
                lastGlobalItem.assign(globalItem);

                //zapomenout predchozi vysledky, abychom nasledne "poznali, ze ho nebylo potreba rezet"
                perTenantPrac.clear();
                perTenant.clear();
            }
        }
    }


    public void setProgressMessage(String line) {
        // All levels draw from one counter, so every line gets a distinct, increasing timestamp.
        // getProgressMessage relies on this to pick the newest line across levels.
        TimestampedLine timestampedLine = new TimestampedLine(timestampGenerator.incrementAndGet(), line);

        lazyItemGlobal().setProgressMessage(timestampedLine);
    }

    public void setProgressMessage(ICgmserverTenantDatabase tenant, String line) {
        InternalStatus item = lazyItemTenant(tenant);
        item.setProgressMessage(new TimestampedLine(timestampGenerator.incrementAndGet(), line));
    }

    public void setProgressMessage(ICgmserverTenantDatabase tenant, String prac, String line) {
        InternalStatus item = lazyItemTenantPrac(tenant, prac);
        item.setProgressMessage(new TimestampedLine(timestampGenerator.incrementAndGet(), line));
    }

    public void setProgressMessage(ICgmserverTenantDatabase tenant, String prac, String importRequestId, String line) {
        InternalStatus item = lazyItemTenantPrac(tenant, prac);
        item.setProgressMessage(new TimestampedLine(timestampGenerator.incrementAndGet(), line));


        if(importRequestId != null) {
            ImportRequestStatus irs= this.importRequestTracker.getStatus(importRequestId);
            if(irs == null || irs.isFinalized())
                return;
        }
    }

    /**
     * An error at any level also bumps the scheduler counter, so the next wait is the short
     * in-progress one rather than the idle interval.
     */
    public void setLastError(Exception e) {
        lazyItemGlobal().setLastException(e);
        iterationScheduler.incrementOnError();
    }

    public void setLastError(ICgmserverTenantDatabase tenant, Exception e) {
        InternalStatus item = lazyItemTenant(tenant);
        item.setLastException(e);

        this.iterationScheduler.incrementOnError();
    }

    public void setLastError(ICgmserverTenantDatabase tenant, String prac, Exception e) {
        InternalStatus item = lazyItemTenantPrac(tenant, prac);
        item.setLastException(e);

        this.iterationScheduler.incrementOnError();
    }

    //sledování stavu importních požadavků --------------------------------------------------------------------------

    /**
     * Zaregistruje nový importní požadavek pro sledování průběhu.
     *
     * @param pir importní požadavek
     */
    public void trackRequest(PatientsImportRequest pir) {
        // A request without an id is never tracked, and later phase updates for it find nothing
        // and do nothing.
        if (pir != null && pir.getImportRequestId() != null) {
            importRequestTracker.track(pir.getImportRequestId());
        }
    }

    /**
     * Přiřadí jobId k importnímu požadavku po odeslání na integration server.
     *
     * @param pir   importní požadavek
     * @param jobId přiřazené ID jobu
     */
    public void AssignImportJobId(PatientsImportRequest pir, String jobId) {
        // pir must be non-null here. A null jobId skips the jobId mapping, but the phase still
        // moves to WAITING_FOR_PROCESSING if the request is tracked.
        if (pir.getImportRequestId() != null) {
            importRequestTracker.registerJobId(pir.getImportRequestId(), jobId);
            importRequestTracker.updatePhase(pir.getImportRequestId(),
                    ImportRequestPhase.WAITING_FOR_PROCESSING,
                    "Čekání na zpracování importu vzdáleným serverem");
        }
    }

    public void AssignUpdateJobId(PatientsImportRequest pir, String jobId) {
        if (pir.getImportRequestId() != null) {
            importRequestTracker.registerJobId(pir.getImportRequestId(), jobId);
            importRequestTracker.updatePhase(pir.getImportRequestId(),
                    ImportRequestPhase.WAITING_FOR_PROCESSING,
                    "Čekání na zpracování aktualizace vzdáleným serverem");
        }
    }

    /**
     * Nastaví chybu pro konkrétní import request (volat při selhání).
     *
     * @param pir importní požadavek
     * @param e   výjimka
     */
    public void setNewRequestLastError(PatientsImportRequest pir, Exception e) {
        if (pir != null && pir.getImportRequestId() != null) {
            importRequestTracker.fail(pir.getImportRequestId(), e);
        }
    }

    /**
     * Zkolmutuje vysledky per-tenant-prac, per-tenant, global a vrati stav aktualni, pripadne posledni iterace.
     *
     * @param tenant tenant-item indexuji, je unikatni pres instanci a typ aisky
     * @param prac   praktiku indexuji
     */
    public IBackgroundJobProgressStatus getStatus(ICgmserverTenantDatabase tenant, String prac, String zam,
                                                  String importRequestId) {

        InternalStatus TPItem;
        InternalStatus TItem;
        InternalStatus GItem;
        boolean inProgress;

        // inProgress and the chosen maps are read under one lock, so the three items come from the
        // same iteration. The returned objects are live and may change after the lock is released.
        synchronized (this) {
            inProgress = inProcess;
            String tpKey = generateTenantPracKey(tenant, prac);
            String tKey = generateTenantKey(tenant);
            // While an iteration runs, readers see its partial results. Otherwise they see what
            // was saved when the last iteration ended.
            if (inProgress) {
                // 1) Nejpresnejsi chyba: per-tenant-prac
                TPItem = perTenantPrac.getOrDefault(tpKey, null);

                // 2) Druha specifikace: per-tenant
                TItem = perTenant.getOrDefault(tKey, null);

                // 3) Globalni chyba je posledni a nejmene specificka
                GItem = globalItem;

            } else {//nepracuje, mohu tedy cist posledni
                TPItem = lastPerTenantPrac.getOrDefault(tpKey, null);
                // 2) Druha specifikace: per-tenant
                TItem = lastPerTenant.getOrDefault(tKey, null);

                GItem = lastGlobalItem;
            }
        }

        // Získat stav importního požadavku (pokud existuje)
        ImportRequestStatus requestStatus = this.importRequestTracker.getStatus(importRequestId);

        IBackgroundJobProgressStatus result = new BackgroundJobProgressStatusImpl(inProgress, GItem, TItem, TPItem, requestStatus);
        return result;
    }

    //shorthands ---------------------------------------------------------------------------
    private static String generateTenantPracKey(ICgmserverTenantDatabase tenant, String prac) {
        // A null prac becomes an empty string, so null and "" share a key. Example: type A, url u,
        // prac null gives "A|u|".
        return String.format("%s|%s|%s", tenant.getAisType(), tenant.getAisUrl(), prac == null ? "" : prac);
    }

    private static String generateTenantKey(ICgmserverTenantDatabase tenant) {
        return String.format("%s|%s", tenant.getAisType(), tenant.getAisUrl());
    }

    private InternalStatus lazyItemGlobal() {
        if (globalItem == null)
            globalItem = new InternalStatus();
        return globalItem;
    }

    /**
     * Synchronized so concurrent writers for the same key get one shared InternalStatus.
     */
    private synchronized InternalStatus lazyItemTenant(ICgmserverTenantDatabase tenant) {
        String key = generateTenantKey(tenant);
        InternalStatus item = perTenant.getOrDefault(key, null);
        if (item == null) {
            item = new InternalStatus();
            perTenant.put(key, item);
        }
        return item;
    }

    private synchronized InternalStatus lazyItemTenantPrac(ICgmserverTenantDatabase tenant, String prac) {
        String key = generateTenantPracKey(tenant, prac);
        InternalStatus item = perTenantPrac.getOrDefault(key, null);
        if (item == null) {
            item = new InternalStatus();
            perTenantPrac.put(key, item);
        }
        return item;
    }
}
