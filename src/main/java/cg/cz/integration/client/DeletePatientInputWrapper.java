/*
 * Request view for patient deletion whose getPac reads the pac key and returns an empty string
 * when it is absent.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class DeletePatientInputWrapper extends GenericInputWrapper {

    public DeletePatientInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        final String result = json.optString("pac");
        return result;
    }
}
