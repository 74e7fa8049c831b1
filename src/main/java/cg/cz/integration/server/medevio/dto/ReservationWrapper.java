/*
 * Reads one reservation from a JSON object for the Reservation interface. The core fields (ids,
 * note, times, request id) use optString and give "" when a key is missing. The optional fields
 * (done, cancellation, color, video call links) first check that the key is present and not JSON
 * null, and give Java null in that case. This lets callers tell an absent value from an empty
 * string. The two counters fall back to 0, and the calendar name is read from a nested object.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Reservation;

import org.json.JSONObject;

/**
 * Wrapper for a JSONObject providing the Reservation entity
 *
 */
public class ReservationWrapper extends GenericInputWrapper implements Reservation {

    public ReservationWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getClinicId() {
        return json.optString("clinicId");
    }

    @Override
    public String getCalendarId() {
        return json.optString("calendarId");
    }

    @Override
    public String getNote() {
        return json.optString("note");
    }

    @Override
    public String getStart() {
        return json.optString("start");
    }

    @Override
    public String getEnd() {
        return json.optString("end");
    }

    @Override
    public String getCreatedAt() {
        return json.optString("createdAt");
    }

    @Override
    public String getUpdatedAt() {
        return json.optString("updatedAt");
    }

    @Override
    public String getDone() {
        // The has and isNull check comes first because optString alone would give "" here. A
        // non-string value such as true comes back as its text, "true". The same pattern is used
        // by each optional getter below.
        if (json.has("done") && !json.isNull("done")) {
            return json.optString("done");
        }

        return null;
    }

    @Override
    public String getCanceledAt() {
        if (json.has("canceledAt") && !json.isNull("canceledAt")) {
            return json.optString("canceledAt");
        }

        return null;
    }

    @Override
    public String getCanceledReason() {
        if (json.has("canceledReason") && !json.isNull("canceledReason")) {
            return json.optString("canceledReason");
        }

        return null;
    }

    @Override
    public String getCanceledReasonText() {
        if (json.has("canceledReasonText") && !json.isNull("canceledReasonText")) {
            return json.optString("canceledReasonText");
        }

        return null;
    }

    @Override
    public String getColor() {
        if (json.has("color") && !json.isNull("color")) {
            return json.optString("color");
        }

        return null;
    }

    @Override
    public String getVideoCallDoctorUrl() {
        if (json.has("videoCallDoctorUrl") && !json.isNull("videoCallDoctorUrl")) {
            return json.optString("videoCallDoctorUrl");
        }

        return null;
    }

    @Override
    public String getVideoCallPatientUrl() {
        if (json.has("videoCallPatientUrl") && !json.isNull("videoCallPatientUrl")) {
            return json.optString("videoCallPatientUrl");
        }

        return null;
    }

    @Override
    public int getRemindDaysBefore() {
        // Also gives 0 when the value is missing or cannot be read as a number.
        return json.optInt("remindDaysBefore", 0);
    }

    @Override
    public int getPatientChangeLimitInHours() {
        return json.optInt("patientChangeLimitInHours", 0);
    }

    @Override
    public String getPatientRequestId() {
        return json.optString("patientRequestId");
    }

    /**
     * Gives null when there is no "calendar" object, or when it has no "name" or its "name" is
     * JSON null; the default passed to optString is null.
     */
    public String getCalendarName() {
        JSONObject calendar = json.optJSONObject("calendar");

        return calendar == null ? null : calendar.optString("name", null);
    }
}
