/*
 * Result of importing one patient: the new patient id, the conflict count and the conflicting
 * patients.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface ImportPatientOutput extends JsonApiCallResult {

    String getPatientId();
    Integer getConflictCount();
    Stream<ConflictPatient> getConflictPatientStream();
}
