/*
 * Reads the outcome of a batch patient import through ImportPatientsResultOutput, wrapping each
 * object of the top-level "result" array as a PatientImportItemOutputWrapper. HTTP 202 is listed
 * as an acceptable status.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.ImportPatientsResultOutput;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.stream.Stream;

import org.json.JSONArray;

public class ImportPatientsResultOutputWrapper extends JsonApiCallResultWrapper implements ImportPatientsResultOutput {

    public ImportPatientsResultOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    protected int[] getAcceptableStatusCodes() {
        // HTTP 202 is passed to the base class here as an acceptable status code.
        return new int[] {HttpURLConnection.HTTP_ACCEPTED};
    }

    @Override
    public Stream<PatientImportItemOutputWrapper> getResultStream(){
        // This response keeps its items under "result", not "data" as in the other list wrappers.
        JSONArray jsonArray = json.optJSONArray("result");
        Stream<PatientImportItemOutputWrapper> result = 
            jsonArray != null
                ? JSONArrays.JSONObjectStream(jsonArray).map(j -> new PatientImportItemOutputWrapper(j))
                : Stream.empty();
        return result;
    }
}
