package cg.cz.integration.server.dto;

import org.json.JSONObject;

/**
 * Update batch builder whose addPatient accepts a PatientInput, not a PatientUpdate.
 */
public interface PatientsUpdateBuilder {
    void addPatient(PatientInput input, String workplaceId);
    JSONObject build();
}
