/*
 * Holds the response of a patient invitation, which adds no accessors and only widens the
 * acceptable status codes.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class InvitePatientOutputWrapper extends JsonApiCallResultWrapper {

    public InvitePatientOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    protected int[] getAcceptableStatusCodes() {
        // Both HTTP 404 and HTTP 400 are passed to the base class as acceptable status codes.
        return new int[] {HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_REQUEST};
    }
}
