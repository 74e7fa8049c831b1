/*
 * Wraps one request's header map together with the servlet path, splitting the path into an
 * integration system and a function and exposing fixed X-CGM-* headers through getters.
 */
package cg.cz.integration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CgmHeaderParams implements ICgmHeaderParams {

	/**
	 * Header values keyed by header name; each getter does an exact-key lookup and returns null
	 * when the header is absent.
	 */
	private final Map<String, String> params;
	/**
	 * Stores the name of external service module
	 */
	private final String integrationSystem;
	private final String function;

	/**
	 * Path segments after the leading slash: "/abc/def" splits to ["", "abc", "def"], giving
	 * integration system abc and function def; "/abc" leaves function null, and a null path leaves
	 * both null.
	 */
	public CgmHeaderParams(Map<String, String> params, String servletPath) {
		super();
		this.params = params;

		if (servletPath != null) {
			String[] pieces = servletPath.split("/");
			if (pieces.length > 1) {
				integrationSystem = pieces[1];
			} else {
				integrationSystem = null;
			}

			if (pieces.length > 2) {
				function = pieces[2];
			} else {
				function = null;
			}
		} else {
			function = null;
			this.integrationSystem = null;
		}
	}

	@Override
	public String toString() {
		StringBuilder resultBuidler = new StringBuilder();
		resultBuidler.append(String.format("%s:%s", "integrationSystem", integrationSystem));
		resultBuidler.append(String.format(", %s:%s", "function", function));
		// Every header is appended, so the logged form includes all header values as received.
		for (Map.Entry<String, String> e : params.entrySet()) {
			resultBuidler.append(String.format(", %s:%s", e.getKey(), e.getValue()));
		}
		String result = resultBuidler.toString();
		return result;
	}
	
	@Override
	public String getIntegrationSystem() {
		return integrationSystem;
	}

	@Override
	public String getFunction() {
		return function;
	}

	public String getClientId() {
		String result = params.getOrDefault("X-CGM-CLIENTID", null);
		return result;
	}

	public String getCompName() {
		String result = params.getOrDefault("X-CGM-COMPNAME", null);
		return result;
	}

	@Override
	public String getAisType() {
		String result = params.getOrDefault("X-CGM-AISTYPE", null);
		return result;
	}

	public String getUserId() {
		String result = params.getOrDefault("X-CGM-USERID", null);
		return result;
	}

	public String getClientVer() {
		String result = params.getOrDefault("X-CGM-CLIENTVER", null);
		return result;
	}

	public String getG2extendedInfo() {
		String result = params.getOrDefault("X-CGM-G2EXTENDEDINFO", null);
		return result;
	}

	public String getDbid() {
		String result = params.getOrDefault("X-CGM-DBID", null);
		return result;
	}

	@Override
	public String getAisUrl() {
		String aisUrl = params.getOrDefault("X-CGM-AISURL", null);
		String result;
		if (aisUrl == null) {
			return null;
		}
		try {
			result = URLDecoder.decode(aisUrl, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			result = aisUrl;
		}
		return result;
	}

	@Override
	public String getAuthUserId() {
		String result = params.getOrDefault("X-CGM-AUTHUSERID", null);
		return result;
	}

	public String getCgmCon() {
		String result = params.getOrDefault("X-CGM-CON", null);
		return result;
	}
}
