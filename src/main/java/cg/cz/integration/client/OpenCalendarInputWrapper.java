/*
 * Request view for opening a calendar whose getPac reads the pac key, giving an empty string when
 * it is absent.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class OpenCalendarInputWrapper extends GenericInputWrapper {

    public OpenCalendarInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        final String result = json.optString("pac");
        return result;
    }
}
