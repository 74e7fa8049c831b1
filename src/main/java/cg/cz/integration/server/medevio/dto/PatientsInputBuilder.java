/*
 * Builds one batch request that creates or updates patients, under the fixed operation
 * "CREATE_UPDATE". Each added patient is placed in the shared "data" array with its batch position
 * and its workplace.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.dto.ImportPatientInput;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientsInputBuilder extends GenericBuilder implements cg.cz.integration.server.dto.PatientsInputBuilder {
    JSONArray data = new JSONArray();

    public PatientsInputBuilder() {
        super();
        // The array is stored by reference, so patients added later through addPatient appear in
        // json without putting it again.
        json.put("data", data);
        json.put("operation", "CREATE_UPDATE");
    }

    @Override
    public void addPatient(ImportPatientInput patient, String workplaceId) {
        JSONObject p = patient.build();
        // The import id is the patient's position in the batch before this one is appended: the
        // first gets "0", the second "1". These keys overwrite any with the same name from
        // patient.build().
        p.put("import_id", String.format("%d", data.length() ) );
        p.put("locale", "cs");
        p.put("clinicSlug", workplaceId);
        p.put("note", "");
        data.put(p);
    }
}
