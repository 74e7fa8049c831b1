/*
 * Result of listing members, streaming Member items alongside the common call-result fields.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface GetMembersOutput extends JsonApiCallResult {
    Stream<Member> getMemberStream();
}
