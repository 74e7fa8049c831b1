/*
 * Collects a built patient JSON into a single-patient import request. The key copy in
 * importPatientInputMeddiDocument has to run before build. build then adds the operation field to
 * whatever the base builder has gathered.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.dto.ImportPatientInput;
import cg.cz.integration.server.dto.PatientInput;

import org.json.JSONObject;

public class ImportPatientInputBuilder extends GenericBuilder implements ImportPatientInput {
    
    /**
     * The value is ignored and the request is left unchanged, as with setIgnoreConflict below.
     */
    @Override
    public void setSendEmailInvitation(boolean value) {
    }
    
    @Override
    public void setIgnoreConflict(boolean value) {
    }
    
    @Override
    public void importPatientInputMeddiDocument(PatientInput patientInputBuilder) {
        JSONObject patient = patientInputBuilder.build();
        // Only top-level keys are copied, and the values are stored as they are. If the patient
        // JSON has a key named locale or note, the two puts that follow overwrite it.
        for(String attr: patient.keySet()) {
            json.put(attr, patient.get(attr));
        }
        json.put("locale", "cs");
        json.put("note", "");
    }
    
    @Override
    public JSONObject build() {
        JSONObject result = super.build();
        result.put("operation", "CREATE_UPDATE");
        return result;
    }
    
}
