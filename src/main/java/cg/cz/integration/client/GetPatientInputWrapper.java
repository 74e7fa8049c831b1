/*
 * Request view for a patient lookup whose getPac reads the pac key, giving an empty string when it
 * is absent.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetPatientInputWrapper extends GenericInputWrapper {

    public GetPatientInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        final String result = json.optString("pac");
        return result;
    }
}
