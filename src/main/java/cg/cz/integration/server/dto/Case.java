/*
 * Read-only view of one case, covering identifiers, solver, state, queue, timing and links, with
 * the nested patient as a PatientUser and toJson inherited from Generic.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface Case extends Generic {
    String getId();
    String getTitle();
    String getSolved();
    String getPatientId();
    String getDoctorId();
    Stream<Link> getLinksStream();
    String getUrl();
    /**
     * Returns the whole patient object, while getPatientId gives only the identifier.
     */
    PatientUser getPatient();
    String getCreatedAt();
    String getLastCaseEntryTime();
    String getIntegrationSystem();
    String getSolver();
    /**
     * Flags such as unread and mine come back as String values, not booleans, so callers must
     * parse them.
     */
    String isUnread();
    String isMine();
    String getPriority();
    String getPriorityLabel();
    String getDueDate();
    String getDoneAt();
    String getStateValue();
    String getStateLabel();
    String getSubstateName();
    String getQueueName();
    String getPayment();
    String getTags();
    String getInternalNotes();
    String getReservation();
    boolean getPrilohy();
}
