/*
 * Builds the JSON body that invites an employee to a MEDDI workplace. Each setter writes one key
 * into the inherited json object, so calling a setter twice keeps only the last value.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;

/**
 * Input DTO - pozvánka zaměstnance na pracoviště MEDDI
 */
public class InviteUserInputBuilder extends GenericBuilder {

    public void setEmail(String value) {
        json.put("email", JSONHelper.NormalizeNull(value));
    }

    public void salutationBefore(String value) {
        json.put("salutationBefore", JSONHelper.NormalizeNull(value));
    }

    public void salutationAfter(String value) {
        json.put("salutationAfter", JSONHelper.NormalizeNull(value));
    }

    public void setFirstName(String value) {
        json.put("firstName", JSONHelper.NormalizeNull(value));
    }

    public void setLastName(String value) {
        json.put("lastName", JSONHelper.NormalizeNull(value));
    }

    public void workplaceId(String value) {
        json.put("workplaceId", JSONHelper.NormalizeNull(value));
    }

    public void setRoleIds(String[] value) {
        // The role ids are stored as a JSON array in the same order as the given Java array.
        json.put("roleIds", new JSONArray(value));
    }
}
