package cg.cz.integration.server.dto;

/**
 * Result of a bulk patient update, exposing just a job identifier.
 */
public interface UpdatePatientsOutput {
    String getJobId();
}
