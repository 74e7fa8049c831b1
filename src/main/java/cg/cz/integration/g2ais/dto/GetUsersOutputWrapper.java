/*
 * Wraps the GetUsers response and turns each object of its result array into a UserWrapper.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vystup AIS funkce GetUsers: {"result":[uzivatel, ...]}.
 */
public class GetUsersOutputWrapper extends GenericWrapper {

    public GetUsersOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<UserWrapper> getUserStream() {
        JSONArray jsonArray = json.optJSONArray("result");
        // Without a result array the stream is empty, never null, so callers see no users instead
        // of failing.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(UserWrapper::new) : Stream.empty();
    }
}
