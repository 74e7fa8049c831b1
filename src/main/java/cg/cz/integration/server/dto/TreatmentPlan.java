package cg.cz.integration.server.dto;

/**
 * Read-only view of one treatment plan, with status, solver, patient identity and integration
 * system.
 */
public interface TreatmentPlan extends Generic {
    String getId();
    String getTitle();
    String getUrl();
    /**
     * The unread and mine flags are returned as String values.
     */
    String isUnread();
    String isMine();
    String getSolver();
    String getCreatedAt();
    String getStatus();
    String getPatientId();
    String getPatientName();
    String getBirthNumber();
	String getIntegrationSystem();
}
