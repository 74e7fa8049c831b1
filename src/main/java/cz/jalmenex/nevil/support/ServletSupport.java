/*
 * Logs request details and headers at debug level through SLF4J, and copies the headers into a
 * map. Both static methods walk the header names the same way, each reading a header's first value
 * with getHeader.
 */
package cz.jalmenex.nevil.support;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletSupport {

	private static final Logger logger = LoggerFactory.getLogger(ServletSupport.class);

	public static String dumpHeaders(HttpServletRequest request) {
		// A fresh random UUID with its hyphens removed, giving 32 hex characters; this method only
		// returns it and never logs it.
		String rqUuid = UUID.randomUUID().toString().replaceAll("-", "");

		logger.debug(String.format("RemotePort:%s", request.getRemotePort()));
		logger.debug(String.format("ServletPath:%s", request.getServletPath()));
		logger.debug(String.format("RequestURI:%s", request.getRequestURI()));
		logger.debug(String.format("ContextPath:%s", request.getContextPath()));
		logger.debug(String.format("PathInfo:%s", request.getPathInfo()));
		logger.debug(String.format("RequestURL:%s", request.getRequestURL()));
		logger.debug(String.format("CharacterEncoding:%s", request.getCharacterEncoding()));

		Enumeration<String> headerNames = request.getHeaderNames();
		// The Servlet API lets getHeaderNames return null when the container denies header access,
		// so this guard avoids a NullPointerException.
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				logger.debug(String.format("Header - %s:%s", headerName, request.getHeader(headerName)));
			}
		}
		return rqUuid;
	}

	public static Map<String, String> headersToMap(HttpServletRequest request) {
		// Case-insensitive ordering lets "content-type" find "Content-Type"; names differing only
		// in case share one entry, and the later put wins.
		Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Enumeration<String> headerNames = request.getHeaderNames();
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				params.put(headerName, request.getHeader(headerName));
				logger.debug(String.format("header|%s:%s", headerName, request.getHeader(headerName)));
			}
		}
		return params;
	}

}
