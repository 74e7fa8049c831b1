/*
 * Request view for finishing a case whose getCaseId reads caseid, giving an empty string when it
 * is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class FinishCaseInputWrapper extends GenericInputWrapper {

    public FinishCaseInputWrapper(JSONObject json) {
        super(json);
    }

    public String getCaseId() {
        final String result = json.optString("caseid");
        return result;
    }
}
