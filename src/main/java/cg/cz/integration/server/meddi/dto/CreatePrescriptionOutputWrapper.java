/*
 * Parses a call response through the inherited wrapper and exposes the created prescription's
 * top-level "id", which is "" when absent.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;

import java.io.IOException;

public class CreatePrescriptionOutputWrapper extends JsonApiCallResultWrapper {

    public CreatePrescriptionOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    public String getPrescriptionId() {
        String result = json.optString("id");
        return result;
    }
}
