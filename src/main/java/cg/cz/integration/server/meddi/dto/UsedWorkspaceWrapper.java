/*
 * Exposes one used-workplace row from the wrapped JSON. The getters read the lower-case column
 * keys and return an empty string when a key is absent.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

/**
 * Pracoviště použité v integraci (řádek tabulky workplace: prac, workplaceid, updated, updatedby).
 */
public class UsedWorkspaceWrapper extends GenericInputWrapper {
    public UsedWorkspaceWrapper(JSONObject json) {
        super(json);
    }

    public String getId() {
        return json.optString("workplaceid");
    }

    public String getUpdated() {
        return json.optString("updated");
    }

    public String getUpdatedBy() {
        return json.optString("updatedby");
    }
}
