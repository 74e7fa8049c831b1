package cg.cz.integration.server.dto;

import java.util.stream.Stream;

/**
 * Membership record joining a MemberUser to a Role stream, with its own ids.
 */
public interface Member extends GenericInput {
    MemberUser getUser();
    String getId();
    String getUserId();
    Stream<Role> getRoleStream();
}
