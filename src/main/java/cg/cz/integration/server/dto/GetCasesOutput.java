/*
 * Result of listing cases, streaming Case items alongside the common call-result fields.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface GetCasesOutput extends JsonApiCallResult {
    Stream<Case> getCaseStream();
}
