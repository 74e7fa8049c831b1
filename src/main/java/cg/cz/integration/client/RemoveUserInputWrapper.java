/*
 * Request view for removing a user that reads selectedzam and tokenhash alongside the inherited
 * fields, each as an empty string when it is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class RemoveUserInputWrapper extends GenericInputWrapper {

    public RemoveUserInputWrapper(JSONObject json) {
        super(json);
    }

    public String getSelectedZam() {
        final String result = json.optString("selectedzam");
        return result;
    }

    public String getTokenHash() {
        final String result = json.optString("tokenhash");
        return result;
    }
}
