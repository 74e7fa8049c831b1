package cg.cz.integration.server.dto;

import org.json.JSONObject;

/**
 * Common shape for API call results: status text, error flag, error JSON and a numeric status
 * code.
 */
public interface JsonApiCallResult extends GenericInput {
    String getStatus();
    Boolean getIsError();
    JSONObject getError();
    Integer getStatusCode();
}
