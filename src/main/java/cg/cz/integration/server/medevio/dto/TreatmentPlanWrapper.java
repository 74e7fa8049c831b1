/*
 * Reads a treatment plan item from a JSON object, with the title and patient details taken from
 * the nested "treatmentPlan" and "patient" objects. Missing nested objects give null, and the
 * flags are returned as the strings "true" or "false". The solver and integration system are
 * always null.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.dto.TreatmentPlan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Wrapper class for the TreatmentPlan entity
 */
public class TreatmentPlanWrapper extends GenericWrapper implements TreatmentPlan {

    public TreatmentPlanWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        // The null default makes a missing or JSON-null id come back as null instead of "".
        return json.optString("id", null);
    }

    @Override
    public String getTitle() {
        JSONObject treatmentPlan = json.optJSONObject("treatmentPlan");

        if (treatmentPlan == null) {
            return null;
        }

        return treatmentPlan.optString("name");
    }

    @Override
    public String getUrl() {
        return json.optString("url");
    }

    @Override
    public String isUnread() {
        // A missing or non-boolean value counts as false, so the result is always "true" or
        // "false" and never null.
        Boolean val = json.optBoolean("hasUnreadMessage", false);
        String result = val ? "true" : "false";
        return result;
    }

    @Override
    public String isMine() {
        return json.optBoolean("isMine", false) ? "true" : "false";
    }

    @Override
    public String getSolver() {
        return null;
    }

    @Override
    public String getCreatedAt() {
        return json.optString("createdAt");
    }

    @Override
    public String getStatus() {
        return json.optString("status");
    }

    @Override
    public String getPatientId() {
        JSONObject patient = json.optJSONObject("patient");

        if (patient == null) {
            return null;
        }

        return patient.optString("id");
    }

    /**
     * Joins surname, then name, with one space and skips any part that is missing or empty. For
     * example, surname "X" and name "Y" give "X Y", name "Y" alone gives "Y", and if both are
     * empty the result is null.
     */
    @Override
    public String getPatientName() {
        JSONObject patient = json.optJSONObject("patient");

        if (patient == null) {
            return null;
        }

        String surname = patient.optString("surname", null);
        String name = patient.optString("name", null);

        List<String> parts = new ArrayList<>();

        if (surname != null && ! "".equals(surname)) {
            parts.add(surname);
        }

        if (name != null && ! "".equals(name)) {
            parts.add(name);
        }

        return parts.isEmpty() ? null : String.join(" ", parts);
    }

    @Override
    public String getBirthNumber() {
        JSONObject patient = json.optJSONObject("patient");

        if (patient == null) {
            return null;
        }

        // The null default makes a missing or JSON-null number come back as null. The next line
        // also turns an empty string into null, so callers never get "".
        String identificationNumber = patient.optString("identificationNumber", null);

        return "".equals(identificationNumber) ? null : identificationNumber;
    }

    @Override
    public String getIntegrationSystem() {
        return null;
    }
}
