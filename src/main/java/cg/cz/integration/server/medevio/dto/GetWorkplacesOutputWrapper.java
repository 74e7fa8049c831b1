/*
 * Turns the "data" array of an API response into a stream of WorkspaceWrapper objects. A missing
 * or non-array "data" field gives an empty stream, so callers never receive null.
 */
package cg.cz.integration.server.medevio.dto;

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

	public Stream<Workspace> getWorkplaceStream() {
		JSONArray jsonArray = json.optJSONArray("data");
		Stream<Workspace> result;
		if (jsonArray != null) {
			// Each array object is wrapped lazily as the stream is consumed.
			result = JSONArrays.JSONObjectStream(jsonArray).map(s -> new WorkspaceWrapper(s));
		} else {
			result = Stream.empty();
		}
		return result;
	}
}
