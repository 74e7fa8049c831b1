/*
 * Assembles the request body for importing one patient as an ImportPatientInput, writing two
 * boolean options and a nested patient object into the inherited JSON.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.dto.ImportPatientInput;
import cg.cz.integration.server.dto.PatientInput;

import org.json.JSONObject;

public class ImportPatientInputBuilder extends GenericBuilder implements ImportPatientInput {

    @Override
    public void setSendEmailInvitation(boolean value) {
        // Stored as a JSON boolean; a repeated call replaces the earlier value.
        json.put("sendEmailInvitation", value);
    }

    @Override
    public void setIgnoreConflict(boolean value) {
        json.put("ignoreConflict", value);
    }

    @Override
    public void importPatientInputMeddiDocument(PatientInput patientInputBuilder) {
        // The patient input is built at the time of this call and stored under "patient"; calling
        // again replaces it.
        JSONObject patient = patientInputBuilder.build();
        json.put("patient", patient);
    }
}
