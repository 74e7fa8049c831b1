/*
 * Wraps the response of the file upload call. All parsing comes from JsonApiCallResultWrapper, and
 * construction can fail with IOException.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;

import java.io.IOException;

/**
 * Output DTO - upload file
 */
public class UploadFileOutputWrapper extends JsonApiCallResultWrapper {
	

	public UploadFileOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

}
