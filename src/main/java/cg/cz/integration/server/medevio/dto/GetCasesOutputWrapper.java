/*
 * Turns the "data" array of an API response into a stream of CaseWrapper objects. The NowGenerator
 * is passed to each case so that it can choose its reservation relative to the current time. A
 * missing or non-array "data" field gives an empty stream.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.GetCasesOutput;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetCasesOutputWrapper extends JsonApiCallResultWrapper implements GetCasesOutput {

	private final NowGenerator nowGenerator;
	
	public GetCasesOutputWrapper(ResponseWithStatus response, NowGenerator nowGenerator) throws IOException {
		super(response);
		this.nowGenerator = nowGenerator; 
	}

	public Stream<Case> getCaseStream() {
		JSONArray jsonArray = json.optJSONArray("data");
		Stream<Case> result;
		if (jsonArray != null) {
			// Every case shares the same NowGenerator instance; wrappers are created lazily as the
			// stream is consumed.
			result = JSONArrays.JSONObjectStream(jsonArray).map(j -> new CaseWrapper(j, nowGenerator));
		} else {
			result = Stream.empty();
		}
		return result;
	}
	
}
