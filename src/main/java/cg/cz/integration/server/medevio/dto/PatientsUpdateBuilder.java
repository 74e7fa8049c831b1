/*
 * Builds one batch request that only updates existing patients, under the fixed operation
 * "ONLY_UPDATE". Each added patient gets a running import id, the locale, the workplace as
 * clinicSlug, and an empty note.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.dto.PatientInput;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientsUpdateBuilder extends GenericBuilder implements cg.cz.integration.server.dto.PatientsUpdateBuilder {
    JSONArray data = new JSONArray();

    public PatientsUpdateBuilder() {
        super();
        // Later puts into this array show up in the request, because json holds the array itself.
        json.put("data", data);
        json.put("operation", "ONLY_UPDATE");
    }

    @Override
    public void addPatient(PatientInput patient, String workplaceId) {
        JSONObject p = patient.build();
        // The index is taken before the append, so ids run "0", "1", and so on, counting from zero
        // in each builder. A same-named key from patient.build() is replaced.
        p.put("import_id", String.format("%d", data.length() ) );
        p.put("locale", "cs");
        p.put("clinicSlug", workplaceId);
        p.put("note", "");
        data.put(p);
    }
}
