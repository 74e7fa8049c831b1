/*
 * Result of listing calendars, streaming Calendar items tagged with their integration system.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

public interface GetCalendarsOutput extends JsonApiCallResult {

    String getIntegrationSystem();
    Stream<Calendar> getCalendarStream();
}
