package cg.cz.integration;

import cg.cz.integration.server.meddi.PatientsImportRequest;

/**
 * Zpracování jednoho nového požadavku na import (případně synchronizaci) pacientů.
 */
public interface IPatientsImportBatchRoutine
{
    /**
     * @param patientsImportRequest požadavek na import
     * @param dbid identifikátor AIS databáze
     * @return true pokud se požadavek podařilo zpracovat
     */
    boolean processNewRequest(PatientsImportRequest patientsImportRequest, String dbid);
}
