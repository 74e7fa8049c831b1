/*
 * Reads one bulk-import item answered with status 409: the conflict count from meta and the
 * conflicting patients from data, each wrapped as a ConflictPatientWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.dto.ConflictPatient;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data položky hromadného importu se stavem 409: {@code {"data":[{user,links}],"meta":{"count":n}}}.
 */
public class ImportPatientsConflictOutputWrapper extends GenericWrapper {

    public ImportPatientsConflictOutputWrapper(JSONObject json) {
        super(json);
    }

    public Integer getConflictCount() {
        Integer result = null;
        // optQuery with this JSON Pointer returns null when meta or count is missing. Only an
        // Integer is accepted, so any other value, such as a string, also gives a null count.
        Object conflictCount = json.optQuery("/meta/count");

        if (conflictCount instanceof Integer) {
            result = (Integer) conflictCount;
        }

        return result;
    }

    public Stream<ConflictPatient> getConflictPatientStream() {
        JSONArray array = json.optJSONArray("data");
        Stream<ConflictPatient> result;
        if (array != null) {
            result = JSONArrays.JSONObjectStream(array).map(j -> new ConflictPatientWrapper(j));
        } else {
            result = Stream.<ConflictPatient>empty();
        }
        return result;
    }
}
