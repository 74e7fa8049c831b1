/*
 * Request view for a doctor lookup whose getRequestedRange reads requestedrange, returning an
 * empty string when it is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetDoctorInputWrapper extends GenericInputWrapper {

    public GetDoctorInputWrapper(JSONObject json) {
        super(json);
    }

    public String getRequestedRange() {
        final String result = json.optString("requestedrange");
        return result;
    }
}
