/*
 * Exposes the items of the result array as a stream of GetPacsItemOutputWrapper objects. A missing
 * or non-array result gives an empty stream.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vystup AIS funkce GetPacs: {"result":[{"pacId":..., "result":"jmeno|pac"}, ...]}.
 */
public class GetPacsOutputWrapper extends GenericWrapper {

    public GetPacsOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<GetPacsItemOutputWrapper> getResultStream() {
        JSONArray jsonArray = json.optJSONArray("result");
        // Builds a new lazy stream on each call, so the list can be streamed more than once.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(GetPacsItemOutputWrapper::new) : Stream.empty();
    }
}
