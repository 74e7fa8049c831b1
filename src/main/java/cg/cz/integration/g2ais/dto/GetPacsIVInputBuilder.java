/*
 * Builds the GetPacsIV request JSON, converting each Java array for query and pacs into a
 * JSONArray.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

import org.json.JSONArray;

/**
 * Vstup AIS funkce GetPacsIV (udaje zadanych pacientu).
 */
public class GetPacsIVInputBuilder extends GenericBuilder {

    /**
     * Pozadovane sekce udaju, napr. "paci".
     */
    public void setQuery(String[] value) {
        // Each setter overwrites any earlier value for its key.
        json.put("query", new JSONArray(value));
    }

    public void setUserId(String value) {
        json.put("userId", value);
    }

    public void setPacs(String[] value) {
        json.put("pacs", new JSONArray(value));
    }

    public void setAuthUserId(String value) {
        json.put("authUserId", value);
    }
}
