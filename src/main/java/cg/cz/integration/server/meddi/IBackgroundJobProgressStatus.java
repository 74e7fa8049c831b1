/*
 * Read-only view of a background job: progress message, running flag, last exception and request
 * phase, plus separate message and exception for a new request.
 */
package cg.cz.integration.server.meddi;

import cz.jalmenex.meddi.ImportRequestPhase;

public interface IBackgroundJobProgressStatus {

    String getProgressMessage();

    boolean inProgress();

    Exception getLastException();

    ImportRequestPhase getRequestPhase();

    String getRequestPhaseDescription();
    String getNewRequestProgressMessage();
    Exception getNewRequestLastException();

}
