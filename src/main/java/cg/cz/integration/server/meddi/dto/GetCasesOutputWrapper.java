/*
 * Exposes the case list of an API response through GetCasesOutput, turning each object in the
 * top-level "data" array into a CaseWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.GetCasesOutput;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetCasesOutputWrapper extends JsonApiCallResultWrapper implements GetCasesOutput {

    public GetCasesOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    public Stream<Case> getCaseStream() {
        JSONArray jsonArray = json.optJSONArray("data");
        // A missing or non-array "data" gives an empty stream, never null; each call builds a
        // fresh, lazy stream over the same parsed JSON.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(CaseWrapper::new) : Stream.empty();
    }
}
