package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

/**
 * Polozka GetPacs: "pacId" a zaznam "result" ve tvaru "jmeno|pac".
 */
public class GetPacsItemOutputWrapper extends GenericWrapper {

    public GetPacsItemOutputWrapper(JSONObject json) {
        super(json);
    }

    public String getPacId() {
        return json.optString("pacId");
    }
}
