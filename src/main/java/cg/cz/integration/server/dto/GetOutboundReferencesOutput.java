/*
 * Result of listing outbound references, streaming OutboundReference items with the common result
 * fields.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface GetOutboundReferencesOutput extends JsonApiCallResult {
    Stream<OutboundReference> getOutboundReferenceStream();
}
