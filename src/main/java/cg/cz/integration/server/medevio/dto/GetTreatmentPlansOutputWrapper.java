/*
 * Turns the "data" array of an API response into a stream of TreatmentPlanWrapper objects. A
 * missing or non-array "data" field gives an empty stream instead of null.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetTreatmentPlansOutput;
import cg.cz.integration.server.dto.TreatmentPlan;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetTreatmentPlansOutputWrapper extends JsonApiCallResultWrapper implements GetTreatmentPlansOutput {

	public GetTreatmentPlansOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}
	
	@Override
	public Stream<TreatmentPlan> getTreatmentPlanStream() {
		JSONArray jsonArray = json.optJSONArray("data");
		if (jsonArray != null) {
			// The wrappers are created lazily as the stream is consumed.
			return JSONArrays.JSONObjectStream(jsonArray).map(TreatmentPlanWrapper::new);
		}
		return Stream.empty();
	}

}
