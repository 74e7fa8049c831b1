/*
 * Input contract for one calendar event. It adds case, calendar, timing, patient and video-call
 * details to the GenericInput members, so it also carries validate.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface Event extends GenericInput {
    String getIntegrationSystem();
    String getId();
    String getCaseId();
    String getCalendarId();
    String getTitle();
    String getType();
    String getDescription();
    String getStart();
    String getEnd();
    Stream<Link> getLinksStream();
    /**
     * Event members are PatientUser objects exposed as a stream.
     */
    Stream<PatientUser> getEventMembersStream();
    String isUnread();
    String isMine();
    String getDone();
    String getVideoCallDoctorUrl();
    String getCalendarName();
    String getInternalNotes();
    String getPatientName();
    String getBirthNumber();
    boolean getPrilohy();
}
