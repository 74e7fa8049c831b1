/*
 * Reads one user's details from the top level of an API response, serving both the ICloudUser view
 * used by UserDetailOutputBuilder and GetUserOutput. Every getter reads a single top-level key as
 * text.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.client.UserDetailOutputBuilder;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetUserOutput;

import java.io.IOException;

public class GetUserOutputWrapper extends JsonApiCallResultWrapper implements UserDetailOutputBuilder.ICloudUser, GetUserOutput {

    public GetUserOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    public String getEmail() {
        // Each getter returns an empty string when its key is absent or JSON null, and converts
        // non-string values to text.
        return json.optString("email");
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getFirstName() {
        return json.optString("firstName");
    }

    @Override
    public String getLastName() {
        return json.optString("lastName");
    }

    @Override
    public String getPhone() {
        return json.optString("phone");
    }

    @Override
    public String getIsDoctor() {
        // Flags come back as strings: a JSON true is returned as "true", a missing key as "".
        return json.optString("isDoctor");
    }

    @Override
    public String getIsNurse() {
        return json.optString("isNurse");
    }

    @Override
    public String getApproved() {
        return json.optString("approved");
    }

}
