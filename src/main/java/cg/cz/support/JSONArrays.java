/*
 * Turns a JSON array into a lazy stream of its objects.
 */
package cg.cz.support;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrays {

	public static Stream<JSONObject> JSONObjectStream(JSONArray array) {
		// A non-object element makes getJSONObject throw when the stream reaches it.
		final Stream<JSONObject> result = IntStream.range(0, array.length()).mapToObj(array::getJSONObject);
		return result;
	}

}
