/*
 * Answers one status query by combining up to three InternalStatus levels (global, per-tenant,
 * per-tenant-per-practice) with one optional ImportRequestStatus. The progress message is chosen
 * by newest timestamp across the levels, while the exception is chosen by specificity. The request
 * getters read only the ImportRequestStatus. Any of the four inputs may be null, and each getter
 * then falls back to an empty or null answer.
 */
package cz.jalmenex.meddi;

import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;

//modbule pro spolecnou praci s rozhranim
class BackgroundJobProgressStatusImpl implements IBackgroundJobProgressStatus {

    //true, pokud aktualne probiha iterace, false pri nahlizeni do posledni dokoncene iteraxe
    private final boolean inProcess;

    //globalni stav = nezper vahu, kdo to odchytil
    private final InternalStatus globalItem;

    //vysledky per-tenant
    private final InternalStatus perTenantItem;

    //vysledky per-tenant-prac
    private final InternalStatus perTenantPracItem;

    //stav konkretni importni pozadavek
    private final ImportRequestStatus requestStatus;

    public BackgroundJobProgressStatusImpl(boolean inProcess,
                                           InternalStatus globalItem,
                                           InternalStatus perTenantItem,
                                           InternalStatus perTenantPracItem,
                                           ImportRequestStatus requestStatus) {
        this.inProcess = inProcess;

        this.globalItem = globalItem;
        this.perTenantItem = perTenantItem;
        this.perTenantPracItem = perTenantPracItem;
        this.requestStatus = requestStatus;
    }

    //pro zpravu vybiram tu nejnovejsi, bez ohladu na to, kdo to je.
    @Override
    public String getProgressMessage() {
        // A slot is null when its level is missing or that level has no message yet, and such
        // slots are skipped below.
        TimestampedLine[] arr = new TimestampedLine[]{
                globalItem != null ? globalItem.getProgressMessage() : null,
                perTenantItem != null ? perTenantItem.getProgressMessage() : null,
                perTenantPracItem != null ? perTenantPracItem.getProgressMessage() : null
        };
        TimestampedLine max = null;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) continue;
            // The strict comparison keeps the earlier slot on equal timestamps. For example,
            // global at 7, tenant at 9 and practice empty gives the tenant line.
            if ((max == null) || (max.getTimestamp() < arr[i].getTimestamp())) {
                max = arr[i];
            }
        }

        // Returns an empty string rather than null when no level has a message, unlike the request
        // getters below.
        String result = (max != null) ? max.getLine() : "";
        return result;
    }

    @Override
    public boolean inProgress() {
        return inProcess;
    }

    //priorita: per-tenant-per-prac, pak per-tenant, nakonec globalni objekt
    @Override
    public Exception getLastException() {
        Exception result = null;
        // The first check always passes because result starts as null. A practice-level exception
        // hides an older or newer global one.
        if (result == null)
            result = perTenantPracItem != null ? perTenantPracItem.getLastException() : null;
        if (result == null)
            result = perTenantItem != null ? perTenantItem.getLastException() : null;
        if (result == null)
            result = globalItem != null ? globalItem.getLastException() : null;
        return result;
    }

    //stavove informace pro zadost -----------------------------------------------------------------
    @Override
    public ImportRequestPhase getRequestPhase() {
        return requestStatus != null ? requestStatus.getPhase() : null;
    }

    @Override
    public String getRequestPhaseDescription() {
        // Checks the phase for null before calling getDescription on it.
        return requestStatus != null && requestStatus.getPhase() != null
                ? requestStatus.getPhase().getDescription()
                : null;
    }

    @Override
    public String getNewRequestProgressMessage() {
        return requestStatus != null ? requestStatus.getMessage() : null;
    }

    @Override
    public Exception getNewRequestLastException() {
        // Is null both when no request is tracked and when the request has not failed.
        return requestStatus != null ? requestStatus.getError() : null;
    }
}
