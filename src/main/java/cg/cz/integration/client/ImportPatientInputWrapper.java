/*
 * Request view for importing one patient whose getPac reads the pac key, giving an empty string
 * when it is absent.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class ImportPatientInputWrapper extends GenericInputWrapper {

    public ImportPatientInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        final String result = json.optString("pac");
        return result;
    }
}
