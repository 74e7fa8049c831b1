/*
 * Presents a role from JSON through the Role getters; each value comes from its top-level key, and
 * a missing key gives "".
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Role;

import org.json.JSONObject;

/**
 * Wrapper for data structures related to the Role entity
 *
 */
public class RoleWrapper extends GenericInputWrapper implements Role {

    public RoleWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getKey() {
        return json.optString("key");
    }

    @Override
    public String getName() {
        return json.optString("name");
    }
}
