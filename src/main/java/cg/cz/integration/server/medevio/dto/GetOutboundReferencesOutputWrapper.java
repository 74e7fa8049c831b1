/*
 * Turns the "data" array of an API response into a stream of OutboundReferenceWrapper objects. A
 * missing or non-array "data" field gives an empty stream rather than null.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetOutboundReferencesOutput;
import cg.cz.integration.server.dto.OutboundReference;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetOutboundReferencesOutputWrapper extends JsonApiCallResultWrapper implements GetOutboundReferencesOutput {

	public GetOutboundReferencesOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}
	@Override
	public Stream<OutboundReference> getOutboundReferenceStream() {
		JSONArray jsonArray = json.optJSONArray("data");
		if (jsonArray != null) {
			// Each array object is wrapped lazily as the stream is consumed.
			return JSONArrays.JSONObjectStream(jsonArray).map(OutboundReferenceWrapper::new);
		}
		return Stream.empty();
	}

}
