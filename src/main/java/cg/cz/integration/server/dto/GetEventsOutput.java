/*
 * Result of listing events, streaming Event items tagged with their integration system.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface GetEventsOutput extends JsonApiCallResult {
    String getIntegrationSystem();
    Stream<Event> getEventStream();
}
