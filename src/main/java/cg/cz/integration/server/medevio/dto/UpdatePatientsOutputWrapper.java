/*
 * Wraps the response of a patient update call and gives the job id from its JSON "data" object.
 * The constructor hands the response to the parent class, which may fail with IOException.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.UpdatePatientsOutput;

import java.io.IOException;

import org.json.JSONObject;

public class UpdatePatientsOutputWrapper extends JsonApiCallResultWrapper implements UpdatePatientsOutput {
    public UpdatePatientsOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    /**
     * Gives null when the response has no "data" object, and "" when "data" exists but has no
     * "jobId".
     */
    @Override
    public String getJobId() {
        String result = null;

        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            result = data.optString("jobId");
        }

        return result;
    }
}
