/*
 * Has the same layout as the import list builder: each addPatient appends one built PatientInput
 * to the "data" array inside the inherited json object, in call order.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.dto.PatientInput;

import org.json.JSONArray;

public class PatientsUpdateBuilder extends GenericBuilder implements cg.cz.integration.server.dto.PatientsUpdateBuilder {

	JSONArray data;
	
	public PatientsUpdateBuilder() {
		data = new JSONArray();
		json.put("data", data);
	}
	
	@Override
	public void addPatient(PatientInput patient, String workplaceId) {
		//JSOnArray changes on native JSONObject after build
		data.put(patient.build());
	}
}
