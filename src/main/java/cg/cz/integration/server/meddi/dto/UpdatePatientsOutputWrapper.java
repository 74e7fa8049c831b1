/*
 * Wraps the response of the bulk patient update call and reads the job id from the parsed json.
 * The constructor can throw IOException from the base wrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.UpdatePatientsOutput;

import java.io.IOException;

/**
 * Output DTO - Update patients
 */
public class UpdatePatientsOutputWrapper extends JsonApiCallResultWrapper implements UpdatePatientsOutput {
	

	public UpdatePatientsOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}
	
	@Override
	public String getJobId() {
		// A missing jobId gives an empty string, not null.
		String result = json.optString("jobId");
		return result;
	}



}
