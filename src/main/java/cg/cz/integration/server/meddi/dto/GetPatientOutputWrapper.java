/*
 * Reads a single patient lookup response through GetPatientOutput: a status string, an optional
 * user object and a list of link objects. A 404 is listed as an acceptable status for the base
 * class.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetPatientOutput;
import cg.cz.integration.server.dto.Link;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientOutputWrapper extends JsonApiCallResultWrapper implements GetPatientOutput {

    public GetPatientOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    protected int[] getAcceptableStatusCodes() {
        // HTTP 404 is passed to the base class here as an acceptable status code for this call.
        return new int[] {HttpURLConnection.HTTP_NOT_FOUND};
    }

    @Override
    public String getStatus() {
        // Returns an empty string when "status" is absent or JSON null.
        return json.optString("status");
    }

    @Override
    public PatientUserWrapper getUser() {
        JSONObject userObject = json.optJSONObject("user");
        // Null, not an empty wrapper, when "user" is absent or is not a JSON object.
        return userObject != null ? new PatientUserWrapper(userObject) : null;
    }

    @Override
    public JSONArray getLinks() {
        JSONArray jsonArray = json.optJSONArray("links");
        // Unlike getLinksStream, this returns the raw array, or null when "links" is absent or not
        // an array.
        return jsonArray;
    }

    @Override
    public Stream<Link> getLinksStream() {
        JSONArray jsonArray = json.optJSONArray("links");
        // Wraps each object in "links" as a LinkWrapper; a missing array gives an empty stream.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(LinkWrapper::new) : Stream.empty();
    }
}
