/*
 * Reads the job id returned when a batch patient import is started, as ImportPatientsOutput.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.ImportPatientsOutput;

import java.io.IOException;

public class ImportPatientsOutputWrapper extends JsonApiCallResultWrapper implements ImportPatientsOutput {

    public ImportPatientsOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    public String getJobId() {
        // Empty string when "jobId" is absent or JSON null.
        String result = json.optString("jobId");
        return result;
    }
}
