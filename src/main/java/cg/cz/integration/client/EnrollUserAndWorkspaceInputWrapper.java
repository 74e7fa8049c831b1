/*
 * Enrolment request view that exposes only the inherited prac and zam fields.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class EnrollUserAndWorkspaceInputWrapper extends GenericInputWrapper {

    public EnrollUserAndWorkspaceInputWrapper(JSONObject json) {
        super(json);
    }
}
