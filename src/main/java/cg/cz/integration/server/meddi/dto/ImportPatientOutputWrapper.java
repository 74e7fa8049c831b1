/*
 * Reads the result of a single patient import through ImportPatientOutput: the new patient's id
 * from "user", or, on an HTTP 409 response, a conflict count from "meta" and the conflicting
 * patients from "data".
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.ConflictPatient;
import cg.cz.integration.server.dto.ImportPatientOutput;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportPatientOutputWrapper extends JsonApiCallResultWrapper implements ImportPatientOutput {

    public ImportPatientOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    protected int[] getAcceptableStatusCodes() {
        // HTTP 409 is passed to the base class here as an acceptable status code.
        return new int[] {HttpURLConnection.HTTP_CONFLICT};
    }

    @Override
    public String getPatientId() {
        // Null when "user" is missing or not an object; an empty string when "user" exists but has
        // no "id".
        String result = null;
        JSONObject user = json.optJSONObject("user");
        
        if (user != null) {
            result = user.optString("id");
        }

        return result;
    }

    @Override
    public Integer getConflictCount() {
        Integer result = null;
        // JSON Pointer lookup; gives null if "meta" or its "count" is missing.
        Object conflictCount = json.optQuery("/meta/count");
        
        // Only an Integer is accepted: for {"meta":{"count":3}} the result is 3, while a count
        // sent as a string, or too large for int and so parsed as Long, yields null.
        if (conflictCount instanceof Integer) {
            result = (Integer) conflictCount;
        }

        return result;
    }

    @Override
    public Stream<ConflictPatient> getConflictPatientStream() {
        // Unlike the other accessors, a missing or non-array "data" throws a JSONException here
        // instead of giving an empty stream.
        JSONArray array = json.getJSONArray("data");
        Stream<ConflictPatient> result = JSONArrays.JSONObjectStream(array).map(j -> new ConflictPatientWrapper(j));
        return result;
    }
}
