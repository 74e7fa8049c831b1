/*
 * Turns import problems into a patientsImportStatus object that holds a patientCollisions array,
 * with one entry per problem in input order.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportPatientsOutputBuilder extends GenericOutputBuilder {

    public void setCollisionPacs(IPatientImportProblem[] patientImportProblems) {
        final JSONObject patientsImportStatus = new JSONObject();
        final JSONArray collisionPacsArray = new JSONArray();
        // A null array throws a NullPointerException, while an empty array produces an empty
        // patientCollisions list.
        for (IPatientImportProblem problem : patientImportProblems) {
            final JSONObject obj = new JSONObject();
            obj.put("pac", problem.getPacId());
            obj.put("type", problem.getType());
            // Conflict details are written only when a conflict count is present, and
            // getConflictPatientIds is then iterated. Example: a count of 2 with ids a and b gives
            // conflictCount 2 and conflictPatientIds ["a","b"].
            if (problem.getConflictCount() != null) {
                obj.put("conflictCount", problem.getConflictCount());
                final JSONArray patientIds = new JSONArray();
                for (String id : problem.getConflictPatientIds()) {
                    patientIds.put(id);
                }
                obj.put("conflictPatientIds", patientIds);
            }
            // The problem text is left out rather than written as null.
            if (problem.getProblem() != null) {
                obj.put("problem", problem.getProblem());
            }
            collisionPacsArray.put(obj);
        }
        patientsImportStatus.put("patientCollisions", collisionPacsArray);

        // Replaces any status set by an earlier call.
        json.put("patientsImportStatus", patientsImportStatus);
    }
}
