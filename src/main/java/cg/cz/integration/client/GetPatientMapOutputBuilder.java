/*
 * Builds the "pacmap" output, which holds one object per requested pac pairing it with its mapped
 * patient id, or with JSON null when the map has no entry for it.
 */
package cg.cz.integration.client;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientMapOutputBuilder extends GenericOutputBuilder{
    /**
     * Kept across calls, so a second addPatientMap appends to the same array and puts it under
     * "pacmap" again.
     */
    JSONArray items = new JSONArray();

    public void addPatientMap(String[] pacs, Map<String,String> patientMap) {


        for(String pac: pacs) {
            String patientid = patientMap.getOrDefault(pac, null);

            JSONObject item = new JSONObject();

            item.put("pac", pac);
            item.put("patientid", patientid == null ? JSONObject.NULL : patientid);
            items.put(item);
        }




        json.put("pacmap", items);
    }

}
