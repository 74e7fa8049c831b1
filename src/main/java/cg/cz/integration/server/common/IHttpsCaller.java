/*
 * HTTPS transport with two calls, one sending a JSON text body and the other raw bytes, each
 * returning status and payload together.
 */
package cg.cz.integration.server.common;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public interface IHttpsCaller {
    ResponseWithStatus invoke(String address, String method, Set<Map.Entry<String, String>> extraHeaders, String inputJson) throws IOException;

    ResponseWithStatus uploadFile(String address, String method, Set<Map.Entry<String, String>> extraHeaders, byte[] data) throws IOException;
}
