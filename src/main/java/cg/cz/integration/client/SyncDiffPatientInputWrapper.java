/*
 * Request view for syncing patient differences. It reads pac as a string and returns the patient
 * object, which is null when it is absent or is not a JSON object.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class SyncDiffPatientInputWrapper extends GenericInputWrapper {

    public SyncDiffPatientInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        final String result = json.optString("pac");
        return result;
    }

    public JSONObject getPatient() {
        final JSONObject result = json.optJSONObject("patient");
        return result;
    }
}
