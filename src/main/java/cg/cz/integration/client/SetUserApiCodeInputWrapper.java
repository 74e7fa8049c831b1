/*
 * Request view for setting a user API code that reads apicode, giving an empty string when it is
 * missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class SetUserApiCodeInputWrapper extends GenericInputWrapper {

    public SetUserApiCodeInputWrapper(JSONObject json) {
        super(json);
    }

    public String getApiCode() {
        final String result = json.optString("apicode");
        return result;
    }
}
