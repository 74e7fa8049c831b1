package cg.cz.integration.server.dto;

/**
 * Result of a bulk import, exposing just a job identifier.
 */
public interface ImportPatientsOutput {
    String getJobId();
}
