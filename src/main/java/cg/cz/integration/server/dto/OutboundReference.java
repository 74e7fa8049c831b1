/*
 * Read-only view of one outbound reference, carrying state, visibility, visit start and patient
 * identity fields.
 */
package cg.cz.integration.server.dto;

public interface OutboundReference extends Generic {
    String getId();
    String getTitle();
    String getUrl();
    /**
     * Returns a String rather than a boolean, like the flags on Case.
     */
    String isUnread();
    String getSolver();
    String getCreatedAt();
    String getStatus();
    String getPatientId();
    String getIntegrationSystem();
    String getVisitStart();
    String getStateValue();
    String getStateLabel();
    String getSubstateName();
    String getVisibilityLabel();
    String getPatientName();
    String getBirthNumber();
}
