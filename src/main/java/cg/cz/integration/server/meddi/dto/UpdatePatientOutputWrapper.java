/*
 * Wraps the response of the update patient call. All parsing comes from JsonApiCallResultWrapper,
 * and construction can fail with IOException.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;

import java.io.IOException;

/**
 * Output DTO - Update patient
 */
public class UpdatePatientOutputWrapper extends JsonApiCallResultWrapper {
	

	public UpdatePatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

}
