package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

/**
 * Polozka GetPacsIV: "pac" a udaje pacienta v sekci "paci".
 */
public class GetPacsIVItemOutputWrapper extends GenericWrapper {

    public GetPacsIVItemOutputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        return json.optString("pac");
    }

    /**
     * Udaje pacienta, null pokud je AIS nevratil.
     */
    public PatientWrapper getPatient() {
        JSONObject paci = json.optJSONObject("paci");
        return paci != null ? new PatientWrapper(paci) : null;
    }
}
