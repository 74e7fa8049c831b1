/*
 * Byte-array counterpart of ResponseWithStatus, keeping a status code, raw payload and an
 * accompanying IOException in final fields.
 */
package cg.cz.integration.server.meddi;

import java.io.IOException;

public class BinaryResponseWithStatus {

    private final int statusCode;
    private final byte[] payload;
    private final IOException ioException;

    public BinaryResponseWithStatus(int statusCode, byte[] payload, IOException ioException) {
        this.statusCode = statusCode;
        this.payload = payload;
        this.ioException = ioException;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show through.
     */
    public byte[] getPayload() {
        return payload;
    }

    public IOException getIoException() {
        return ioException;
    }
}
