/*
 * Bulk import request view that reads the email invitation flag, the patient range and an optional
 * import request id.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class ImportPatientsInputWrapper extends GenericInputWrapper {

    public ImportPatientsInputWrapper(JSONObject json) {
        super(json);
    }

    public boolean getSendEmailInvitation() {
        // Defaults to false when the key is missing or is not a boolean.
        final boolean result = json.optBoolean("sendemailinvitation", false);
        return result;
    }

    public String getPatientRange() {
        final String result = json.optString("patientrange");
        return result;
    }

    public String getImportRequestId() {
        // Returns null when the key is absent, unlike patientrange, which yields an empty string.
        final String result = json.optString("importrequestid", null);
        return result;
    }
}
