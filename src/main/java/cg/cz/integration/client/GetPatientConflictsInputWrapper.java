/*
 * Request view for a conflict query that exposes only the inherited prac and zam fields.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetPatientConflictsInputWrapper extends GenericInputWrapper {

    public GetPatientConflictsInputWrapper(JSONObject json) {
        super(json);
    }
}
