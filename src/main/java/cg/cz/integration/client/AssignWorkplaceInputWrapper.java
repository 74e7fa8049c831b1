/*
 * Request view for workplace assignment that reads workplaceid, giving an empty string when the
 * key is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class AssignWorkplaceInputWrapper extends GenericInputWrapper {

    public AssignWorkplaceInputWrapper(JSONObject json) {
        super(json);
    }

    public String getWorkplaceId() {
        final String result = json.optString("workplaceid");
        return result;
    }
}
