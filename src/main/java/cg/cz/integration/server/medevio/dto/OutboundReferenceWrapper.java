/*
 * Read-only view of one outbound reference JSON object. Most values are read from nested objects
 * (userECRF, targetClinic, patient, state, substate, visibility, reservations). An absent nested
 * object gives null instead of throwing. Strings are returned as they are, including dates, flags
 * as "true"/"false", and a patient name made from two parts.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.dto.OutboundReference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutboundReferenceWrapper extends GenericWrapper implements OutboundReference {
    public OutboundReferenceWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        // The null default makes a missing id return null; url and status below give "" instead.
        return json.optString("id", null);
    }

    @Override
    public String getTitle() {
        final JSONObject userECRF = json.optJSONObject("userECRF");
        if (userECRF == null) {
            return null;
        }
        return userECRF.optString("name");
    }

    @Override
    public String getUrl() {
        return json.optString("url");
    }

    @Override
    public String isUnread() {
        // A missing flag counts as read, so it gives "false".
        final Boolean val = json.optBoolean("hasUnreadMessage", false);
        final String result = val ? "true" : "false";
        return result;
    }

    @Override
    public String getSolver() {
        final JSONObject targetClinic = json.optJSONObject("targetClinic");
        if (targetClinic == null) {
            return null;
        }
        return targetClinic.optString("name");
    }

    @Override
    public String getCreatedAt() {
        final String createdAt = json.optString("createdAt");
        return createdAt;
    }

    @Override
    public String getStatus() {
        return json.optString("status");
    }

    @Override
    public String getPatientId() {
        final JSONObject patient = json.optJSONObject("patient");
        if (patient == null) {
            return null;
        }
        return patient.optString("id");
    }

    @Override
    public String getIntegrationSystem() {
        return null;
    }

    @Override
    public String getVisitStart() {
        // Only the first reservation is read; an absent or empty array gives null.
        final JSONArray reservations = json.optJSONArray("reservations");
        if (reservations == null || reservations.length() == 0) {
            return null;
        }
        final JSONObject item = reservations.optJSONObject(0);
        return item == null ? null : item.optString("start", null);
    }

    @Override
    public String getStateValue() {
        final JSONObject state = json.optJSONObject("state");
        return state == null ? null : state.optString("value", null);
    }

    @Override
    public String getStateLabel() {
        final JSONObject state = json.optJSONObject("state");
        return state == null ? null : state.optString("label", null);
    }

    @Override
    public String getSubstateName() {
        final JSONObject substate = json.optJSONObject("substate");
        return substate == null ? null : substate.optString("name", null);
    }

    @Override
    public String getVisibilityLabel() {
        final JSONObject visibility = json.optJSONObject("visibility");
        return visibility == null ? null : visibility.optString("label", null);
    }

    @Override
    public String getPatientName() {
        final JSONObject patient = json.optJSONObject("patient");
        if (patient == null) {
            return null;
        }
        // The surname goes first. For example, surname "Smith" and name "Anna" give "Smith Anna".
        // If one part is empty, only the other is returned.
        final String surname = patient.optString("surname", null);
        final String firstName = patient.optString("name", null);
        final List<String> parts = new ArrayList<>();
        if (surname != null && !"".equals(surname)) {
            parts.add(surname);
        }
        if (firstName != null && !"".equals(firstName)) {
            parts.add(firstName);
        }
        // Null rather than "" when neither part is present.
        return parts.isEmpty() ? null : String.join(" ", parts);
    }

    @Override
    public String getBirthNumber() {
        final JSONObject patient = json.optJSONObject("patient");
        if (patient == null) {
            return null;
        }
        final String identificationNumber = patient.optString("identificationNumber", null);
        // An empty identificationNumber is returned as null, the same as a missing one.
        return "".equals(identificationNumber) ? null : identificationNumber;
    }

}
