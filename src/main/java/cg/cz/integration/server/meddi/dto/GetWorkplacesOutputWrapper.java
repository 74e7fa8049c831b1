/*
 * Exposes the workplaces of an API response through GetWorkplacesOutput, turning each object in
 * the top-level "data" array into a WorkspaceWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetWorkplacesOutput;
import cg.cz.integration.server.dto.Workspace;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetWorkplacesOutputWrapper extends JsonApiCallResultWrapper implements GetWorkplacesOutput {
    public GetWorkplacesOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    public Stream<Workspace> getWorkplaceStream() {
        JSONArray jsonArray = json.optJSONArray("data");

        // Absent or non-array "data" yields an empty stream; wrappers are created lazily as the
        // stream is consumed.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(s -> new WorkspaceWrapper(s)) : Stream.empty();
    }
}
