package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

/**
 * Vstup AIS funkce GetPacs (strankovany seznam pacientu serazeny podle jmena).
 */
public class GetPacsInputBuilder extends GenericBuilder {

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

    public void setNameFrg(String value) {
        json.put("nameFrg", value);
    }

    /**
     * Klic posledniho zaznamu predchozi stranky ("jmeno|pac"), prazdny pro prvni stranku.
     */
    public void setLastPat(String value) {
        json.put("lastPat", value);
    }

    public void setNum(String value) {
        json.put("num", value);
    }

    public void setDirect(String value) {
        json.put("direct", value);
    }
}
