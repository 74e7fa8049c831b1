package cg.cz.integration.server.meddi;

/**
 * Combines job progress reporting and argument-free scheduling with scheduling of a given import
 * request.
 */
public interface ISchedulePatientsImport extends IBackgroundJobProgress, ISchedulePatientSynchronization {
    void schedule(PatientsImportRequest patientsImportRequest);
}
