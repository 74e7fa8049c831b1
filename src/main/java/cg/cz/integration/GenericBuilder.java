package cg.cz.integration;

import cg.cz.integration.server.dto.Builder;

import org.json.JSONObject;

/**
 * Základ builderů JSON dokumentů; toString() je JSON text (tělo HTTP požadavku).
 */
public class GenericBuilder implements Builder {
    protected final JSONObject json = new JSONObject();

    @Override
    public JSONObject build() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
