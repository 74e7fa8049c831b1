/*
 * Request view for import status. Unlike most getters in these wrappers, getImportRequestId
 * returns null instead of an empty string when the key is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetPatientsImportStatusInputWrapper extends GenericInputWrapper {

    public GetPatientsImportStatusInputWrapper(JSONObject json) {
        super(json);
    }

    public String getImportRequestId() {
        final String result = json.optString("importrequestid", null);
        return result;
    }
}
