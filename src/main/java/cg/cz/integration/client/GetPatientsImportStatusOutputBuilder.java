/*
 * Reports the state of the background patient import under "patientsImportStatus". The report
 * holds error flags and messages, progress and phase texts from the job status, the count and time
 * of imported jobs, the last import range and the auto-update status. backgroundJobProgressStatus
 * is read directly, so it must not be null.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.posters.GetPatientsImportStatusPoster;
import cg.cz.support.JSONHelper;

import cz.jalmenex.meddi.ImportRequestPhase;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

public class GetPatientsImportStatusOutputBuilder extends GenericOutputBuilder{

    public void setCollisionPacs(Long countNotImportedJobs,
                                 LocalDateTime dateLastImportedJobs,
                                 IBackgroundJobProgressStatus backgroundJobProgressStatus,
                                 GetPatientsImportStatusPoster.AutoUpdateStatus autoUpdateStatus,
                                 String lastImportRange) {

        // An existing status object is reused and updated in place, so earlier keys are
        // overwritten rather than kept twice. The object is put back at the end in both cases.
        JSONObject patientsImportStatus = json.optJSONObject("patientsImportStatus");
        if (patientsImportStatus == null) {
            patientsImportStatus = new JSONObject();
        }


        Exception ex = backgroundJobProgressStatus.getLastException();

        // error is true exactly when the job recorded an exception. message and lastException both
        // carry that exception's message.
        patientsImportStatus.put("error" , ex !=null);
        boolean inProgress = backgroundJobProgressStatus.inProgress();
        patientsImportStatus.put("inProgress", JSONHelper.NormalizeNull(inProgress));
        patientsImportStatus.put("message", JSONHelper.NormalizeNull(ex !=null ? ex.getMessage() : null));
        patientsImportStatus.put("countNotImportedJobs", JSONHelper.NormalizeNull(countNotImportedJobs));
        String  dateLastImportedJobsText = null;
        if (dateLastImportedJobs != null) {
            // Formats to whole seconds with no zone or fraction, so a time of 9:05 gives a text
            // ending in T09:05:00.
            DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            dateLastImportedJobsText = formater.format(dateLastImportedJobs);
        }
        patientsImportStatus.put("dateLastImportedJobs", JSONHelper.NormalizeNull(dateLastImportedJobsText));
        String progressMessage = backgroundJobProgressStatus.getProgressMessage();
        patientsImportStatus.put("progressMessage", JSONHelper.NormalizeNull(progressMessage));
        patientsImportStatus.put("lastImportRange", JSONHelper.NormalizeNull(lastImportRange));

        Exception lastException = backgroundJobProgressStatus.getLastException();
        patientsImportStatus.put("lastException", JSONHelper.NormalizeNull(lastException != null ? lastException.getMessage() : null));

        ImportRequestPhase requestPhase = backgroundJobProgressStatus.getRequestPhase();
        // The phase is sent as its enum constant name, or null when no phase is set.
        patientsImportStatus.put("requestPhase", JSONHelper.NormalizeNull(requestPhase != null ? requestPhase.name() : null));
        patientsImportStatus.put("requestPhaseDescription", JSONHelper.NormalizeNull(backgroundJobProgressStatus.getRequestPhaseDescription()));

        String newRequestProgressMessage = backgroundJobProgressStatus.getNewRequestProgressMessage();
        patientsImportStatus.put("newRequestProgressMessage", JSONHelper.NormalizeNull(newRequestProgressMessage));

        // Errors of a new import request are reported separately from those of the running job.
        Exception newRequestLastException = backgroundJobProgressStatus.getNewRequestLastException();
        patientsImportStatus.put("newRequestLastException", JSONHelper.NormalizeNull(newRequestLastException != null ? newRequestLastException.getMessage() : null));

        patientsImportStatus.put("autoUpdateStatus", JSONHelper.NormalizeNull(autoUpdateStatus));



        this.json.put("patientsImportStatus", patientsImportStatus);
    }
}
