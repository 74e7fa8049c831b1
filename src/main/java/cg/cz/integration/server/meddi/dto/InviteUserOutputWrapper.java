/*
 * Reads the response of a user invitation: an optional message and a list of workplaces from
 * "data", with HTTP 400 listed as acceptable.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.stream.Stream;

import org.json.JSONArray;

public class InviteUserOutputWrapper extends JsonApiCallResultWrapper {

    public InviteUserOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    protected int[] getAcceptableStatusCodes() {
        // HTTP 400 is passed to the base class here as an acceptable status code.
        return new int[] {HttpURLConnection.HTTP_BAD_REQUEST};
    }
    /**
     * Returns the concrete WorkspaceWrapper type; absent or non-array "data" yields an empty
     * stream.
     */
    public Stream<WorkspaceWrapper> getWorkplaceStream() {
        JSONArray jsonArray = json.optJSONArray("data");
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(s -> new WorkspaceWrapper(s)) : Stream.empty();
    }

    public String getMessage() {
        // Empty string when "message" is absent or JSON null.
        return json.optString("message");
    }
}
