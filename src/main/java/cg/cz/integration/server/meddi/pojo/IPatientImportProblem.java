/*
 * Read-only view of the fields of one patient import problem.
 */
package cg.cz.integration.server.meddi.pojo;

public interface IPatientImportProblem {
	String getPacId();

	String getType();

	String getProblem();

	Integer getConflictCount();

	String[] getConflictPatientIds();
}
