/*
 * Request view for restoring a deleted patient. pac defaults to an empty string, while getId
 * returns null when id is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class UndeletePatientInputWrapper extends GenericInputWrapper {

    public UndeletePatientInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        final String result = json.optString("pac");
        return result;
    }

    public String getId() {
        final String result = json.optString("id", null);
        return result;
    }
}
