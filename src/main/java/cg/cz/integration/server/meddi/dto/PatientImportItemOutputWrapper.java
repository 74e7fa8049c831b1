package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

/**
 * Jedna položka výsledku hromadného importu: {@code {"status":..,"data":{..}}}; ukládá se beze změny (toJson).
 */
public class PatientImportItemOutputWrapper extends GenericWrapper {
    public PatientImportItemOutputWrapper(JSONObject json) {
        super(json);
    }
}
