/*
 * Wraps the user object nested inside a member entry, reading contact details and role flags as
 * text from its top-level keys.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.MemberUser;

import org.json.JSONObject;

public class MemberUserWrapper  extends GenericInputWrapper implements MemberUser {

    public MemberUserWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getEmail() {
        // Each getter returns an empty string when its key is absent or JSON null, and converts
        // non-string values to text.
        return json.optString("email");
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getFirstName() {
        return json.optString("firstName");
    }

    @Override
    public String getLastName() {
        return json.optString("lastName");
    }

    @Override
    public String getPhone() {
        return json.optString("phone");
    }

    @Override
    public String getIsDoctor() {
        // Flags come back as strings: a JSON true is returned as "true", a missing key as "".
        return json.optString("isDoctor");
    }

    @Override
    public String getIsNurse() {
        return json.optString("isNurse");
    }

    @Override
    public String getApproved() {
        return json.optString("approved");
    }
}
