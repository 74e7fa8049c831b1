/*
 * Turns one failed patient import response (pac id, HTTP status and optional JSON body) into a
 * fixed problem record read through IPatientImportProblem. The constructor picks a type from the
 * status code and, for 409 and 400 bodies, pulls details out with the meddi response wrappers. The
 * getters only return what the constructor stored.
 */
package cg.cz.integration.server.medevio.pojo;

import cg.cz.integration.server.meddi.dto.ImportPatientsBadRequestOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsConflictOutputWrapper;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedevioPatientImportProblem implements IPatientImportProblem {

	private static final Logger logger = LoggerFactory.getLogger(MedevioPatientImportProblem.class);
	private final String pacId;
	private final String type;
	private final String problem;
	private final Integer conflictCount;
	private final String[] conflictPatientIds;

	public MedevioPatientImportProblem(String pac, int statusCode, JSONObject data) {
		this.pacId = pac;

		String typeLocal = null;
		String problemLocal = null;
		Integer conflictCountLocal = null;
		String[] conflictPatientIdsLocal = null;
		// 409 gives "collision" with a conflict count and user ids, 422 and 400 give "badrequest",
		// and any other status gives "error"; for example, 500 leaves problem, count and ids null.
		switch (statusCode) {
		case 409:
			typeLocal = "collision";
			// Without a body the type is still "collision" but count and ids stay null.
			if (data != null) {
				ImportPatientsConflictOutputWrapper collistionWrapper = new ImportPatientsConflictOutputWrapper(data);
				// Ids come from each conflicting patient's user and are sorted ascending, so the
				// array order does not depend on the response order.
				conflictCountLocal = collistionWrapper.getConflictCount();
				conflictPatientIdsLocal = collistionWrapper.getConflictPatientStream()
						.map(p -> p.getUser().getId())
						.sorted()
						.toArray(String[]::new);
			}
			break;
		case 422:
			typeLocal = "badrequest";
			problemLocal = "Nepodařila se aktualizace kmenových osobních údajů v systému medevio";
			break;
		case 400:
			typeLocal = "badrequest";
			if (data != null) {
				ImportPatientsBadRequestOutputWrapper badRequestWrapper = new ImportPatientsBadRequestOutputWrapper(data);
				// Messages are joined with a bare comma, so "a" and "b" become "a,b"; an empty
				// error list gives "".
				problemLocal = String.join(",", badRequestWrapper.getErrorStream()
						.map(e -> e.getMessage())
						.toArray(String[]::new));
			}
			break;
		default:
			typeLocal = "error";
			break;
		}
		// Final fields are assigned once, after the switch, from locals that every branch may
		// leave null.
		this.type = typeLocal;
		this.problem = problemLocal;
		this.conflictCount = conflictCountLocal;
		this.conflictPatientIds = conflictPatientIdsLocal;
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
