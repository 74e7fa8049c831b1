/*
 * Fills the GetUsers request JSON with the calling user's userId and authUserId.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

/**
 * Vstup AIS funkce GetUsers.
 */
public class GetUsersInputBuilder extends GenericBuilder {

    public void setUserId(String value) {
        json.put("userId", value);
    }

    public void setAuthUserId(String value) {
        json.put("authUserId", value);
    }
}
