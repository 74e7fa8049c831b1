/*
 * Read-only view of a patient assignment request that adds the pac and patientid keys to the
 * common prac and zam fields.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class AssignPatientInputWrapper extends GenericInputWrapper {

    public AssignPatientInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        // optString returns an empty string, not null, when the key is missing.
        final String result = json.optString("pac");
        return result;
    }

    public String getPatientId() {
        final String result = json.optString("patientid");
        return result;
    }
}
