package cg.cz.integration.server.dto;

/**
 * Input contract for one reservation, covering timing, cancellation, color, video-call links and
 * patient-change settings.
 */
public interface Reservation extends GenericInput {
    String getId();
    String getClinicId();
    String getCalendarId();
    String getNote();
    String getStart();
    String getEnd();
    String getCreatedAt();
    String getUpdatedAt();
    String getDone();
    String getCanceledAt();
    String getCanceledReason();
    String getCanceledReasonText();
    String getColor();
    String getVideoCallDoctorUrl();
    String getVideoCallPatientUrl();
    /**
     * This value and the change limit are primitive ints, so they cannot be null.
     */
    int getRemindDaysBefore();
    int getPatientChangeLimitInHours();
    String getPatientRequestId();
}
