/*
 * Static helpers that convert between CET wall-clock time and UTC instant strings, map null or
 * empty values to JSON null or "", and wrap HTTP response payloads in a JSONObject.
 */
package cg.cz.support;

import cg.cz.integration.server.common.ResponseWithStatus;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHelper {

	public final static String LOCAL_ZONEID = "CET";

	/**
	 * "CET" is a zone with summer time, so a local 12:00 prints as 11:00:00Z in winter and
	 * 10:00:00Z in summer.
	 */
	public static String locatDateTimeToUtc(LocalDateTime ldt) {
		final ZonedDateTime ldtZoned = ldt.atZone(ZoneId.of(LOCAL_ZONEID));
		return ldtZoned.format(DateTimeFormatter.ISO_INSTANT);
	}

	public static Object NormalizeNull(Object o) {
		final Object result;
		if (o==null) {
			result = JSONObject.NULL;
		} else {
			result = o;
		}
		return result;
	}
	
	public static Object NormalizeEmptyString(Object o) {
		final Object result;
		if (o==null) {
			result = "";
		} else {
			result = o;
		}
		return result;
	}
	
	public static Object NormalizeForceNull(Object o) {
		final Object result;
		// Unlike NormalizeNull, an empty string is also turned into JSON null.
		if (o==null || "".equals(o)) {
			result = JSONObject.NULL;
		} else {
			result = o;
		}
		return result;
	}

	/**
	 * The status goes in as a string under "statuscode" and replaces any payload key of that name.
	 */
	public static JSONObject responseToJson(ResponseWithStatus response) {
		final JSONObject result = parseStringToJson(response.getPayload());
		result.put("statuscode", String.format("%d", response.getStatusCode()));		
		return result;
	}

	/**
	 * Null or empty text gives an empty object, and a top-level array is wrapped under "result".
	 * Any other scalar stores the raw payload text under "result", so 42 becomes {"result":"42"}.
	 */
	public static JSONObject parseStringToJson(String response) {
		final JSONObject responseObject;
		if (response == null || "".equals(response)) {
			responseObject = new JSONObject();
		} else {
			final JSONTokener jsonTokener = new JSONTokener(response);
			Object o = jsonTokener.nextValue();
			if ( o instanceof JSONArray) {
				responseObject = new JSONObject();
				responseObject.put("result", o);
			} else if ( o instanceof JSONObject) {
				responseObject = new JSONObject(response);
			} else {
				responseObject = new JSONObject();
				responseObject.put("result", JSONHelper.NormalizeNull(response));
			}
		}
		return responseObject;
	}
	
	/**
	 * Null or empty input gives null, and text that Instant.parse rejects throws
	 * DateTimeParseException. The output has no offset, so 11:00:00Z becomes 12:00:00 in winter.
	 */
	public static String utcToLocalDateTime(String utcDateTimeString) {
		String result = null;
		if (utcDateTimeString != null && !"".equals(utcDateTimeString)) {
			Instant timestamp = Instant.parse(utcDateTimeString);
			ZonedDateTime cetDateTime = timestamp.atZone(ZoneId.of(LOCAL_ZONEID));
			result = cetDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		}
		return result;
	}
}
