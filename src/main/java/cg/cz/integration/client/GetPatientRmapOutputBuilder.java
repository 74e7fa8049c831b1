/*
 * Builds the reverse mapping "patientidmap". For each requested patient id it records the pac and
 * workplace found in pacMap and the patient detail built from patientMap.
 */
package cg.cz.integration.client;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientRmapOutputBuilder extends GenericOutputBuilder{
    JSONArray items = new JSONArray();

    public void addPatientMap(String[] patientIds, Map<String, JSONObject>pacMap,  Map<String, ConflictPatientBuilder> patientMap) {


        // An id missing from either map yields JSON null for that part. A pac object that lacks
        // "pac" or "workplaceid" gives "" through optString. items persists across calls, as in
        // the pac map builder.
        for(String patientId : patientIds) {
            JSONObject pac = pacMap.getOrDefault(patientId, null);
            ConflictPatientBuilder patient = patientMap.getOrDefault(patientId, null);

            JSONObject item = new JSONObject();

            item.put("patientid", patientId);
            item.put("pac", pac == null ? JSONObject.NULL : pac.optString("pac"));
            item.put("workplaceid", pac == null ? JSONObject.NULL : pac.optString("workplaceid"));
            item.put("patient", patient == null ? JSONObject.NULL : patient.build());

            items.put(item);
        }

        json.put("patientidmap", items);
    }
}
