/*
 * Holds the JSON object that every wrapper reads from, and turns a null argument into an empty
 * object so subclass getters never meet a null json. toJson returns that same instance.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.dto.Generic;

import org.json.JSONObject;

public class GenericWrapper implements Generic {
    protected final JSONObject json;

    public GenericWrapper(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
