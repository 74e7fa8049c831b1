/*
 * Adapts an IHttpsCaller to the IHttpServer interface by sending GET or POST through invoke. The
 * status-carrying response becomes a plain payload string, or a thrown IOException when the
 * response holds one.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.IHttpServer;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.ResponseWithStatus;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerAdaptor implements IHttpServer {
    private final Logger log = LoggerFactory.getLogger(HttpServerAdaptor.class);
    private final IHttpsCaller inner;

    public HttpServerAdaptor(IHttpsCaller inner) {
        this.inner = inner;
    }

    @Override
    public String executePost(String targetURL, String inputString) throws IOException {
        // The third invoke argument is null and the request body travels as the fourth.
        ResponseWithStatus response = this.inner.invoke(targetURL, "POST", null, inputString);
        // The status code is not consulted. A response without a stored exception yields its
        // payload; a stored one is rewrapped as the cause of a new IOException.
        if (response.getIoException() != null) {
            throw new IOException(response.getIoException());
        }
        else {
            String result = response.getPayload();
            return result;
        }
    }

    @Override
    public String executeGet(String targetURL) throws IOException {
        // Works like executePost but sends no body.
        ResponseWithStatus response = this.inner.invoke(targetURL, "GET", null, null);
        if (response.getIoException() != null) {
            throw new IOException(response.getIoException());
        }
        else {
            String result = response.getPayload();
            return result;
        }
    }
}
