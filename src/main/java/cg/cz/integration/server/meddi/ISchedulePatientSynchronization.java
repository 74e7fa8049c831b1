package cg.cz.integration.server.meddi;

/**
 * Contract for a single operation that schedules work without taking any arguments.
 */
public interface ISchedulePatientSynchronization {
    void schedule();
}
