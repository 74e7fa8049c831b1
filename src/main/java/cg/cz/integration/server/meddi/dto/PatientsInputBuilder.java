/*
 * Gathers built patient import items into a "data" array inside the inherited json object, one
 * element per addPatient call, in call order.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.dto.ImportPatientInput;

import org.json.JSONArray;

public class PatientsInputBuilder extends GenericBuilder  implements cg.cz.integration.server.dto.PatientsInputBuilder {
	
	//Example of data:jsonArray
	//	""data":[{....},{....},{....}]"
	JSONArray data;
	
	public PatientsInputBuilder() {
		data = new JSONArray();
		json.put("data", data);
	}
	
	/**
	 * Stores what patient.build() returns at the moment of the call. The array was already linked
	 * into json by the constructor, so nothing else is needed before this builder is built.
	 */
	@Override
	public void addPatient(ImportPatientInput patient,String workplaceId){
		//JSOnArray changes on native JSONObject after build
		data.put(patient.build());
	}
}
