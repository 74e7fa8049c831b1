/*
 * Wraps one element of the GetUpdatedPacs result array and reads the changed patient's pacId from
 * it.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

/**
 * Polozka GetUpdatedPacs: "pacId" zmeneneho pacienta.
 */
public class GetUpdatedPacsItemOutputWrapper extends GenericWrapper {

    public GetUpdatedPacsItemOutputWrapper(JSONObject json) {
        super(json);
    }

    public String getPacId() {
        // optString yields an empty string, not null, when pacId is absent.
        return json.optString("pacId");
    }
}
