/*
 * Declares a POST with a string body and a GET by URL, each returning a string.
 */
package cg.cz.integration;

import java.io.IOException;

public interface IHttpServer {

	String executePost(String targetURL, String inputString) throws IOException;

	String executeGet(String targetURL) throws IOException;
}
