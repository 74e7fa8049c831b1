package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

/**
 * Vstup AIS funkce GetUpdatedPacs (pacienti zmenene od zadaneho okamziku).
 */
public class GetUpdatedPacsInputBuilder extends GenericBuilder {

    public void setUserId(String value) {
        json.put("userId", value);
    }

    public void setAuthUserId(String value) {
        json.put("authUserId", value);
    }

    public void setG2ExtendedInfo(String value) {
        json.put("g2ExtendedInfo", value);
    }

    public void setPrac(String value) {
        json.put("prac", value);
    }

    /**
     * Okamzik ve tvaru yyyyMMddHHmmss (mistni cas).
     */
    public void setRefDt(String value) {
        json.put("refDt", value);
    }
}
