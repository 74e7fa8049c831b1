/*
 * Reads a Meddi patient-user JSON object through the PatientUser getters. Top-level fields use
 * optString or optBoolean, so a missing key gives an empty string or false. The address getters
 * resolve JSON pointers under /address and return null when the path is absent, so callers must
 * handle both empty and null results.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.dto.PatientUser;

import org.json.JSONObject;

public class PatientUserWrapper extends GenericWrapper implements PatientUser {


	
	public PatientUserWrapper(JSONObject json) {
		super(json);
	}
	
	@Override
	public String getId() {
		return  json.optString("id");
	}

	@Override
	public String getUserId() {
		return  json.optString("userId");
	}
	
	@Override
	public String getFirstName() {
		return  json.optString("firstName");		
	}

	@Override
	public String getBirthNumber() {
		return  json.optString("birthNumber");		
	}
	
	@Override
	public String getBirthDate() {
		return json.optString("birthDate");
	}
	
	@Override
	public String getInsuranceNumber() {
		return json.optString("insuranceNumber");
	}
	
	@Override
	public String getInsuranceCompanyCode() {
		return json.optString("insuranceCompanyCode");
	}
	
	@Override
	public String getLastName() {
		return  json.optString("lastName");		
	}

	@Override
	public String getContactPhone() {
		return  json.optString("contactPhone");		
	}
	@Override
	public String getContactEmail() {
		return  json.optString("contactEmail");		
	}

	@Override
	public boolean isDoctor() {
		// optBoolean gives false when the key is missing, so an absent flag reads as not a doctor;
		// isPatient behaves the same way.
		return  json.optBoolean("isDoctor");			
	}

	@Override
	public boolean isPatient() {
		return  json.optBoolean("isPatient");
	}

	@Override		
	public String getArchivedAt() {
		return json.optString("archivedAt");
	}

	@Override
	public String getStreet() {
		String result = null;
		// optQuery returns null when either address or street is missing. Any other value, such as
		// a number, is turned into text with toString, so 11000 becomes "11000". The other address
		// getters follow the same steps.
		Object street = json.optQuery("/address/street");
		if (street != null) result = street.toString();
		return result;
	}

	@Override
	public String getCity() {
		String result = null;
		Object city = json.optQuery("/address/city");
		if (city != null) result = city.toString();
		return result;
	}

	@Override
	public String getPostCode() {
		String result = null;
		Object postCode = json.optQuery("/address/postCode");
		if (postCode != null) result = postCode.toString();
		return result;
	}

	@Override
	public String getGuideNumber() {
		String result = null;
		Object guideNumber = json.optQuery("/address/guideNumber");
		if (guideNumber != null) result = guideNumber.toString();
		return result;
	}

	@Override
	public String getDescriptiveNumber() {
		String result = null;
		Object descriptiveNumber = json.optQuery("/address/descriptiveNumber");
		if (descriptiveNumber != null) result = descriptiveNumber.toString();
		return result;
	}

	/**
	 * Always false here; nothing in the JSON is read for it.
	 */
	@Override
	public boolean getCloudPatientExists() {
		//Meddi specific.
		return false;
	}

}
