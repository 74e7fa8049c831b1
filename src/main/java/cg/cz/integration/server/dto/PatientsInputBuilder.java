package cg.cz.integration.server.dto;

import org.json.JSONObject;

/**
 * Batch builder: addPatient takes each input with its workplace id, and build() produces the batch
 * JSON.
 */
public interface PatientsInputBuilder {
    void addPatient(ImportPatientInput input, String workplaceId);
    JSONObject build();
}
