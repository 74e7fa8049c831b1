/*
 * Read-only view of a member's user data. It maps name and surname to the first and last name, and
 * it derives both role flags from the single isNurse value.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.MemberUser;

import org.json.JSONObject;

public class MemberUserWrapper extends GenericInputWrapper implements MemberUser {

    public MemberUserWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getEmail() {
        return json.optString("email");
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getFirstName() {
        return json.optString("name");
    }

    @Override
    public String getLastName() {
        return json.optString("surname");
    }

    @Override
    public String getPhone() {
        return json.optString("phone");
    }

    @Override
    public String getIsDoctor() {
        // This is the inverse of isNurse: a missing or false isNurse gives "true" here and "false"
        // from getIsNurse.
        return json.optBoolean("isNurse", false) ? "false" : "true";
    }

    @Override
    public String getIsNurse() {
        return json.optBoolean("isNurse", false) ? "true" : "false";
    }

    @Override
    public String getApproved() {
        // Always "true", whatever the JSON holds.
        return "true";
    }

}
