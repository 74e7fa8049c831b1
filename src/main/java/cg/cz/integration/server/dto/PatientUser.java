/*
 * Read view of a patient's identity, insurance, contact, address and archive data, plus a flag
 * telling whether a cloud patient exists.
 */
package cg.cz.integration.server.dto;

public interface PatientUser extends Generic {
    String getId();
    String getUserId();
    String getFirstName();
    String getBirthNumber();
    String getBirthDate();
    String getInsuranceNumber();
    String getInsuranceCompanyCode();
    String getLastName();
    String getContactPhone();
    String getContactEmail();
    /**
     * Role flags are real booleans here, unlike the string flags on MemberUser.
     */
    boolean isDoctor();
    boolean isPatient();
    String getArchivedAt();
    String getStreet();
    String getCity();
    String getPostCode();
    String getGuideNumber();
    String getDescriptiveNumber();
    boolean getCloudPatientExists();
}
