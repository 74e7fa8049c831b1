/*
 * Wraps the GetUpdatedPacs response and turns its result array into a stream of item wrappers, one
 * for each JSON object in it.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vystup AIS funkce GetUpdatedPacs: {"result":[{"pacId":...}, ...]}.
 */
public class GetUpdatedPacsOutputWrapper extends GenericWrapper {

    public GetUpdatedPacsOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<GetUpdatedPacsItemOutputWrapper> getResultStream() {
        JSONArray jsonArray = json.optJSONArray("result");
        // optJSONArray gives null for a missing or non-array result, which becomes an empty
        // stream, so callers can stream without a null check.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(GetUpdatedPacsItemOutputWrapper::new) : Stream.empty();
    }
}
