/*
 * Reads the "pacs" array from the wrapped request JSON and returns it as a string array.
 */
package cg.cz.integration.client;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientMapInputWrapper extends GenericInputWrapper{
    public static String REQUESTEDRANGE = "requestedrange";

    public GetPatientMapInputWrapper(JSONObject json) {
        super(json);
    }

    /**
     * Returns an empty array when "pacs" is missing or is not an array. Otherwise each element is
     * converted with toString, a slot that opt returns null for becomes "", and the result is as
     * long as the source array.
     */
    public String[] getPacs() {

        JSONArray pacs = json.optJSONArray("pacs");

        String[] result;
        if (pacs != null) {
            result = new String[pacs.length()];
            for (int i=0; i< pacs.length(); i++) {

                Object item = pacs.opt(i);
                if (item != null) {
                    result[i] = item.toString();
                } else {
                    result[i] = "";
                }
            }
        } else {
            result = new String[0];
        }

        return result;
    }
}
