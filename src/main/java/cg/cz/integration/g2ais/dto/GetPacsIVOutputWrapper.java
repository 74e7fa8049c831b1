/*
 * Exposes the items of the result array as a stream of GetPacsIVItemOutputWrapper objects. A
 * missing or non-array result gives an empty stream.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vystup AIS funkce GetPacsIV: {"result":[{"pac":..., "paci":{...}}, ...]}, jedna polozka na pozadovany pac.
 */
public class GetPacsIVOutputWrapper extends GenericWrapper {

    public GetPacsIVOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<GetPacsIVItemOutputWrapper> getResultStream() {
        JSONArray jsonArray = json.optJSONArray("result");
        // Builds a new lazy stream on each call, so the result can be streamed more than once.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(GetPacsIVItemOutputWrapper::new) : Stream.empty();
    }
}
