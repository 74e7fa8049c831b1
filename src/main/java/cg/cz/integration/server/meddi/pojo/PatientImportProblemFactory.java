/*
 * Picks the problem class by integration system name and passes it the status and data read from a
 * raw problem object.
 */
package cg.cz.integration.server.meddi.pojo;

import cg.cz.integration.server.medevio.pojo.MedevioPatientImportProblem;

import org.json.JSONObject;

public class PatientImportProblemFactory {

	public PatientImportProblemFactory() {
	}

	public IPatientImportProblem create(String integrationSystem, String pac, JSONObject problem) {
		// A missing or non-numeric status becomes 0, and a missing data object becomes null.
		int statusCode = problem.optInt("status", 0);
		var data = problem.optJSONObject("data");

		switch (integrationSystem) {
			case "medevio":
				return new MedevioPatientImportProblem(pac, statusCode, data);
			default:
				return new PatientImportProblem(pac, statusCode, data);
		}
	}

}
