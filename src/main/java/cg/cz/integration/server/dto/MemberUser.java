package cg.cz.integration.server.dto;

/**
 * User behind a member, with contact details; the doctor, nurse and approved flags are returned as
 * strings.
 */
public interface MemberUser extends GenericInput {
    String getEmail();

    String getId();

    String getFirstName();

    String getLastName();

    String getPhone();

    String getIsDoctor();

    String getIsNurse();

    String getApproved();
}
