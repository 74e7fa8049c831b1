/*
 * Read-only view of one AIS user object from the GetUsers result, with each field read as a string
 * that is empty when absent.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

/**
 * Uzivatel (zamestnanec) AIS.
 */
public class UserWrapper extends GenericWrapper {

    public UserWrapper(JSONObject json) {
        super(json);
    }

    public String getUserId() {
        return json.optString("userId");
    }

    /**
     * "V" lekar, "S" sestra.
     */
    public String getRole() {
        // Any other role text, or an empty one, passes through unchanged.
        return json.optString("role");
    }

    public String getFullName() {
        return json.optString("fullName");
    }

    /**
     * ICP lekare; u sestry zam prirazeneho lekare.
     */
    public String getICP() {
        return json.optString("icp");
    }

    public String getOdbornost() {
        return json.optString("odbornost");
    }
}
