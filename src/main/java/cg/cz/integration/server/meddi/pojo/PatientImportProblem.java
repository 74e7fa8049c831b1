/*
 * Turns an import problem reported for one patient into a record of its kind, message and
 * conflicting patient ids. The values come either directly from the caller or from an HTTP-style
 * status code and an optional JSON payload. The mapping happens once in the constructor and every
 * field is final, so the getters only read.
 */
package cg.cz.integration.server.meddi.pojo;

import cg.cz.integration.server.meddi.dto.ImportPatientsBadRequestOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsConflictOutputWrapper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientImportProblem implements IPatientImportProblem {
	private static final Logger logger = LoggerFactory.getLogger(PatientImportProblem.class);

	private final String pacId;
	private final String type;
	private final String problem;
	private final Integer conflictCount;
	private final String[] conflictPatientIds;

	public PatientImportProblem(String pacId, String type, String problem, Integer conflictCount, String[] conflictPatientIds) {
		this.pacId = pacId;
		this.type = type;
		this.problem = problem;
		this.conflictCount = conflictCount;
		this.conflictPatientIds = conflictPatientIds;
	}

	/**
	 * Each branch assigns all four final fields exactly once, as the compiler requires, so a new
	 * case must do the same.
	 */
	public PatientImportProblem(String pac, int statusCode, JSONObject data) {
		this.pacId = pac;

		switch (statusCode) {
			case 409:
				type = "collision";
				problem = null;
				if (data != null) {
					var wrapper = new ImportPatientsConflictOutputWrapper(data);

					conflictCount = wrapper.getConflictCount();

					// Ids are sorted ascending, so the same conflict set yields the same array
					// whatever order the payload lists them in.
					this.conflictPatientIds = wrapper.getConflictPatientStream()
							.map(p -> p.getUser().getId())
							.sorted()
							.toArray(String[]::new);
				}
				else {
					conflictCount = null;
					conflictPatientIds = null;
				}
				break;
			case 400:
				type = "badrequest";
				if (data != null) {
					var wrapper = new ImportPatientsBadRequestOutputWrapper(data);

					// Error messages are joined with a bare comma: messages "x" and "y" give
					// "x,y", and no errors give an empty string.
					problem = String.join(",", wrapper.getErrorStream().map(e -> e.getMessage()).toArray(String[]::new));

				}
				else {
					problem = null;
				}
				conflictCount = null;
				conflictPatientIds = null;
				break;
			case 422:
				type = "badrequest";
				problem = "Nepodařila se aktualizace kmenových osobních údajů v systému MEDDI";
				conflictCount = null;
				conflictPatientIds = null;
				break;
			// Any other code becomes type error with no details, including 0, which the factory
			// passes when it finds no status.
			default:
				type = "error";
				problem = null;
				conflictCount = null;
				conflictPatientIds = null;
		}
		logger.info("problem: pac:{} type:{}", pac, type);
	}

	@Override
	public String getPacId() {
		return pacId;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getProblem() {
		return problem;
	}

	@Override
	public Integer getConflictCount() {
		return conflictCount;
	}

	@Override
	public String[] getConflictPatientIds() {
		return conflictPatientIds;
	}
}
