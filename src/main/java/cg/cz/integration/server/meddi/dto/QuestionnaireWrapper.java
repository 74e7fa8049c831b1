/*
 * Wraps a Meddi questionnaire JSON object. Links come out as a stream of LinkWrapper objects, the
 * creation time as text, and the title from the nested questionnaire object; the system name is
 * fixed to "meddi".
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Link;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionnaireWrapper extends GenericInputWrapper {

	public QuestionnaireWrapper(JSONObject json) {
		super(json);
	}

	public Stream<Link> getLinksStream() {
		Stream<Link> result;		  		  
		JSONArray jsonArray = json.optJSONArray("links");	
		// optJSONArray gives null for a missing or non-array value, and that case maps to an empty
		// stream.
		if (jsonArray != null) {
			  result = JSONArrays.JSONObjectStream(jsonArray).map(LinkWrapper::new);			  
		} else {
			result = Stream.empty();
		}
		return result;
	};   	  
	  
		  
	public String getCreatedAt() {
		return  json.optString("createdAt");
	}
	public String getTitle() {
		String result = null;
		// Title is null, not empty, when questionnaire or its title is absent, unlike
		// getCreatedAt, which returns an empty string.
		Object title = json.optQuery("/questionnaire/title");;
		if (title != null) result = title.toString();
		return result;
    } 
	public String getIntegrationSystem() { return "meddi"; }

}
