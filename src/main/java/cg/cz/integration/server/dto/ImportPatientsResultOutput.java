package cg.cz.integration.server.dto;

import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Outcome of a bulk import, given as a stream of per-patient result wrappers plus a status code
 * and a JSON form.
 */
public interface ImportPatientsResultOutput {
    Stream<PatientImportItemOutputWrapper> getResultStream();
    Integer getStatusCode();
    JSONObject toJson();
}
