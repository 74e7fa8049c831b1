/*
 * Pairs a user output with that user's Member record so both can be queried together: getId reads
 * only the user output, while getIsNurse reads only the member's roles.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.server.dto.GetUserOutput;
import cg.cz.integration.server.dto.Member;
import cg.cz.integration.server.dto.MemberUser;
import cg.cz.integration.server.dto.Role;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolidatedUserOutput {
    private static final Logger logger = LoggerFactory.getLogger(ConsolidatedUserOutput.class);
    private final GetUserOutput me;
    private final Member member;

    public ConsolidatedUserOutput(GetUserOutput me, Member member) {
        this.me = me;
        this.member = member;
    }

    public String getId() {
        String result = this.me.getId();
        return result;
    }

    /**
     * Returns true only when a member with a non-null user holds a role keyed "nurse" and none
     * keyed "doctor"; a missing member or user gives false. For example, roles nurse and doctor
     * give false, while nurse alone gives true.
     */
    public boolean getIsNurse() {
        logger.info("+getIsNurse");
        boolean result = false;
        if (this.member != null) {
            MemberUser user = this.member.getUser();
            if (user != null) {
                // getRoleStream is called once per search, so each findAny runs on its own stream.
                Optional<Role> foundNurse = this.member.getRoleStream().filter((r) -> {
                    return "nurse".equals(r.getKey());
                }).findAny();
                Optional<Role> foundDoctor = this.member.getRoleStream().filter((r) -> {
                    return "doctor".equals(r.getKey());
                }).findAny();
                logger.info(String.format("foundNurse+foundDoctor|%s|%s", foundNurse, foundDoctor));
                result = foundNurse.isPresent() && !foundDoctor.isPresent();
            }
        }

        logger.info(String.format("-getIsNurse|%s", result));
        return result;
    }
}
