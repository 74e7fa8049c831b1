/*
 * Wraps a delete call's response with no accessors of its own; everything it offers comes from the
 * inherited result wrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;

import java.io.IOException;

public class DeletePatientOutputWrapper extends JsonApiCallResultWrapper {
    public DeletePatientOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }
}
