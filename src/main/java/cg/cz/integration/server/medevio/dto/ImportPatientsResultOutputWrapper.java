/*
 * Turns the result of a batch patient import into one item per import position. The skipped,
 * successful and failed lists are each converted to a common shape of status plus data. The items
 * are then ordered by their numeric import id, and empty positions are filled with placeholders,
 * so each caller sees a dense list starting at zero.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.ImportPatientsResultOutput;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportPatientsResultOutputWrapper extends JsonApiCallResultWrapper implements ImportPatientsResultOutput {

    public ImportPatientsResultOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    /**
     * The base wrapper receives 202 as the status code this response accepts.
     */
    @Override
    protected int[] getAcceptableStatusCodes() {
        return new int[]{202};
    }

    @Override
    public Stream<PatientImportItemOutputWrapper> getResultStream() {

        // A TreeMap keeps the positions sorted, so lastKey below is the highest import id. The
        // three lists are read in the order skipped, successful, failed. An id that appears in
        // more than one list therefore keeps the entry from the last list read: failed beats
        // successful, and successful beats skipped.
        final TreeMap<Integer, JSONObject> resultMap = new TreeMap<>();
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj != null) {
            final JSONObject resultsObj = dataObj.optJSONObject("results");
            if (resultsObj != null) {
                final JSONArray skippedImports = resultsObj.optJSONArray("skippedImports");
                if (skippedImports != null) {
                    for (int i = 0; i < skippedImports.length(); i++) {
                        final JSONObject importJson = skippedImports.getJSONObject(i);
                        final String externalId = importJson.getString("import_id");
                        // import_id must be a decimal integer string. A missing id throws
                        // JSONException and a non-numeric one throws NumberFormatException, which
                        // ends the whole stream build.
                        final int pos = Integer.parseInt(externalId);
                        final JSONObject mImportJson = skippedImportsConvert(importJson);
                        resultMap.put(pos, mImportJson);
                    }
                }
                final JSONArray successfulImports = resultsObj.optJSONArray("successfulImports");
                if (successfulImports != null) {
                    for (int i = 0; i < successfulImports.length(); i++) {
                        final JSONObject importJson = successfulImports.getJSONObject(i);
                        final String externalId = importJson.getString("import_id");
                        final int pos = Integer.parseInt(externalId);
                        final JSONObject mImportJson = successfulImportsConvert(importJson);
                        resultMap.put(pos, mImportJson);
                    }
                }
                final JSONArray failedImports = resultsObj.optJSONArray("failedImports");
                if (failedImports != null) {
                    for (int i = 0; i < failedImports.length(); i++) {
                        final JSONObject importJson = failedImports.getJSONObject(i);
                        final String externalId = importJson.getString("import_id");
                        final int pos = Integer.parseInt(externalId);
                        final JSONObject mImportJson = failedImportsConvert(importJson);
                        resultMap.put(pos, mImportJson);
                    }
                }
            }
        }

        final List<JSONObject> resultArray;

        // An empty map, for example when "data" or "results" is absent, leads to an empty list
        // rather than a lookup on a missing last key.
        final Integer lastKey = resultMap.isEmpty() ? null : resultMap.lastKey();
        if (lastKey != null) {
            resultArray = new ArrayList<>(lastKey + 1);
            // Every index from 0 to lastKey gets exactly one item, so add(i, …) always appends.
            // For example, ids "0" and "2" give three items, and index 1 is a status-500
            // placeholder.
            for (int i = 0; i <= lastKey; i++) {
                final JSONObject jsonObject = resultMap.get(i);
                if (jsonObject != null) {
                    resultArray.add(i, jsonObject);
                } else {
                    resultArray.add(i, generateMissingResult());
                }
            }
        } else {
            resultArray = new ArrayList<>();
        }

        // Each merged JSON object is wrapped lazily as the stream is consumed.
        final Stream<PatientImportItemOutputWrapper> result = resultArray.stream().map((j) -> new PatientImportItemOutputWrapper(j));
        return result;
    }

    /**
     * Builds a status-400 item whose data.errors holds one entry, with path set from reason and
     * message set from details. A missing reason or details becomes "".
     */
    public static JSONObject skippedImportsConvert(JSONObject importJson) {
        final JSONObject result;

        final String reason = importJson.optString("reason");
        final String details = importJson.optString("details");

        final JSONObject error = new JSONObject();
        error.put("path", reason);
        error.put("message", details);
        final JSONArray errors = new JSONArray();
        errors.put(error);
        final JSONObject data = new JSONObject();
        data.put("errors", errors);
        result = new JSONObject();
        result.put("status", 400);
        result.put("data", data);

        return result;
    }

    /**
     * Placeholder for a position that no list reported: status 500 with an empty data object.
     */
    public static JSONObject generateMissingResult() {
        final JSONObject result;
        final JSONObject data = new JSONObject();
        result = new JSONObject();
        result.put("status", 500);
        result.put("data", data);
        return result;
    }

    /**
     * Builds a status-200 item carrying data.user.id. It throws JSONException if the import entry
     * has no "patientId" string.
     */
    public static JSONObject successfulImportsConvert(JSONObject importJson) {
        final JSONObject result;
        final String patientId = importJson.getString("patientId");
        final JSONObject user = new JSONObject();
        user.put("id", patientId);
        final JSONObject data = new JSONObject();
        data.put("user", user);
        result = new JSONObject();
        result.put("status", 200);
        result.put("data", data);

        return result;
    }

    /**
     * Gives failed imports the same status-400 error shape that skippedImportsConvert builds for
     * skipped ones.
     */
    public static JSONObject failedImportsConvert(JSONObject importJson) {
        final JSONObject result;

        final String reason = importJson.optString("reason");
        final String details = importJson.optString("details");

        final JSONObject error = new JSONObject();
        error.put("path", reason);
        error.put("message", details);
        final JSONArray errors = new JSONArray();
        errors.put(error);
        final JSONObject data = new JSONObject();
        data.put("errors", errors);
        result = new JSONObject();
        result.put("status", 400);
        result.put("data", data);

        return result;
    }
}
