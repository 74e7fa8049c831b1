/*
 * Presents the "data" object of a user API response as a user record. The private helpers read
 * either a string or a boolean from "data". Name maps to the first name and surname to the last
 * name. The doctor and nurse flags both come from isNurse, and approval is always "true".
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.client.UserDetailOutputBuilder;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetUserOutput;

import java.io.IOException;

import org.json.JSONObject;

public class GetUserOutputWrapper extends JsonApiCallResultWrapper implements UserDetailOutputBuilder.ICloudUser, GetUserOutput {

	public GetUserOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public String getEmail() {
		return getStringFromDataObject("email");
	}
	
	/**
	 * Null when data is missing, but "" when data exists and lacks the key.
	 */
	private String getStringFromDataObject(String key) {
		String result = null;
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			result = data.optString(key);
		}
		
		return result;
	}

	
	/**
	 * False when data is missing or the key is absent.
	 */
	private boolean getBooleanFromDataObject(String key) {
		boolean result = false;
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			result = data.optBoolean(key, false);
		}
		
		return result;
	}

	@Override
	public String getId() {
		return getStringFromDataObject("id");
	}

	
	@Override
	public String getFirstName() {
		// The first name is stored under "name", and the last name under "surname".
		return getStringFromDataObject("name");
	}

	@Override
	public String getLastName() {
		return getStringFromDataObject("surname");
	}

	@Override
	public String getPhone() {
		return getStringFromDataObject("phone");
	}

	// Every user who is not a nurse is treated as a doctor.
	@Override
	public String getIsDoctor() {
		return (!getBooleanFromDataObject("isNurse")) ? "true" : "false";
	}

	@Override
	public String getIsNurse() {
		return getBooleanFromDataObject("isNurse") ? "true" : "false";
	}

	/**
	 * Constant: every user is reported as approved.
	 */
	@Override
	public String getApproved() {
		return "true";
	}
}
