/*
 * Read contract for one calendar: id, name, type, integration system and its links as a stream.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface Calendar extends GenericInput {
    String getIntegrationSystem();
    String getId();
    String getName();
    String getType();
    Stream<Link> getLinksStream();
}
