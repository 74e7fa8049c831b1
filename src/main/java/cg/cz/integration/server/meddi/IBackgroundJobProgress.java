package cg.cz.integration.server.meddi;

import cg.cz.integration.ICgmserverTenantDatabase;

/**
 * Stav běžícího importu/synchronizace pacientů na pozadí.
 */
public interface IBackgroundJobProgress {

    /**
     * @param tenant AIS (typ a adresa)
     * @param prac pracoviště
     * @param zam zaměstnanec
     * @param importRequestId id konkrétního požadavku na import, může být null
     * @return stav, nebo null
     */
    IBackgroundJobProgressStatus getStatus(ICgmserverTenantDatabase tenant, String prac, String zam, String importRequestId);
}
