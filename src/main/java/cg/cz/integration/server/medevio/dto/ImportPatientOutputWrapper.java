/*
 * Reads the response of a single-patient import and exposes the patient id from the "data" object.
 * The conflict accessors return only fixed values: a null count and an empty stream.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.ConflictPatient;
import cg.cz.integration.server.dto.ImportPatientOutput;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONObject;

public class ImportPatientOutputWrapper extends JsonApiCallResultWrapper implements ImportPatientOutput {
    
    public ImportPatientOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    /**
     * The base wrapper receives 409 as the status code this response accepts.
     */
    @Override
    protected int[] getAcceptableStatusCodes() {
        return new int[]{409};
    }
    
    @Override
    public String getPatientId() {
        // Returns null when "data" is missing or is not an object. A "data" object without "id"
        // gives an empty string, because optString defaults to "".
        String result = null;
        JSONObject user = json.optJSONObject("data");
        if (user != null) {
            result =  user.optString("id");
        }
        return result;
    }

    @Override
    public Integer getConflictCount() {
        Integer result = null;
        return result;
    }

    @Override
    public Stream<ConflictPatient> getConflictPatientStream() {
        // fails when "data" is not an array; conflicts themselves are not mapped
        json.getJSONArray("data");
        Stream<ConflictPatient> result = Stream.empty();
        return result;
    }

}
