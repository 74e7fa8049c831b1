/*
 * Reads a single patient from the "data" object of an API response. It exposes the patient's
 * status, a user wrapper and exactly two links built from the patient's URLs. It also overrides
 * the acceptable-status hook with 404.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetPatientOutput;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.PatientUser;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientOutputWrapper extends JsonApiCallResultWrapper implements GetPatientOutput {

	public GetPatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	/**
	 * Overrides the superclass hook with the single status 404.
	 */
	@Override
	protected int[] getAcceptableStatusCodes() {
		int[] result = {404};
		return result;
	}

	/**
	 * Gives "" both when data is missing and when data has no status.
	 */
	public String getStatus() {
		String status = "";
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			status = data.optString("status");
		}
		return status;
	}


	@Override
	public PatientUser getUser() {
		JSONObject data = json.optJSONObject("data");
		PatientUserWrapper result  = new PatientUserWrapper(data);
		return result;
	}


	/**
	 * Converts the two links from getLinksStream into JSON objects with rel, href and method keys,
	 * keeping their order: self first, then createEvent.
	 */
	@Override
	public JSONArray getLinks() {
		Link[] array = getLinksStream().toArray(Link[]::new);
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length; i++) {
			JSONObject o = new JSONObject();
			o.put("rel", array[i].getRel());
			o.put("href", array[i].getHref());
			o.put("method", array[i].getMethod());
			result.put(o);
		}
		return result;
	}
	
	/**
	 * Always yields two GET links, built from url and urlCreateEvent; when data is missing, both
	 * hrefs are empty strings.
	 */
	@Override
	public Stream<Link> getLinksStream() {
		String selfUrl = "";
		String createEventUrl = "";
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			selfUrl = data.optString("url");
			createEventUrl = data.optString("urlCreateEvent");
		}
		
		Stream<Link> result = Stream.of(new Link[] {  
				new LinkImpl(selfUrl, "GET", "self"),
				new LinkImpl(createEventUrl, "GET", "createEvent")
				}
		);
		return result;
	}

}
