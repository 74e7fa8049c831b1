/*
 * Immutable holder of one HTTP call's outcome: status code, text payload and an IOException that
 * may come with it.
 */
package cg.cz.integration.server.common;

import java.io.IOException;

public class ResponseWithStatus {

    private final int statusCode;
    private final String payload;
    private final IOException ioException;

    public ResponseWithStatus(int statusCode, String payload, IOException ioException) {
        this.statusCode = statusCode;
        this.payload = payload;
        this.ioException = ioException;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getPayload() {
        return payload;
    }

    public IOException getIoException() {
        return ioException;
    }

    @Override
    public String toString() {
        // The whole payload is printed, so logging this object logs the full response body.
        return "ResponseWithStatus{" +
                "statusCode=" + statusCode +
                ", payload='" + payload + '\'' +
                ", ioException=" + ioException +
                '}';
    }
}
