/*
 * Wraps a URL as a calendars listing that holds exactly one calendar, a CalendarAdaptor for that
 * URL; the status fields return empty, zero or null values and validate does nothing.
 */
package cg.cz.integration.server.medevio;

import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.GetCalendarsOutput;

import java.util.stream.Stream;

import org.json.JSONObject;

public class GetCalendarsOutputAdaptor implements GetCalendarsOutput {

  private final String url;

  public GetCalendarsOutputAdaptor(String url) {
    this.url = url;
  }

  @Override
  public String getIntegrationSystem() {
    return null;
  }

  @Override
  public Stream<Calendar> getCalendarStream() {
    // A new CalendarAdaptor and stream are made on each call, so the calendar stream can be
    // consumed more than once and every calendar points at the same URL.
    Stream<Calendar> result = Stream.of(new CalendarAdaptor(url));
    return result;
  }

  @Override
  public String getStatus() {
    return "";
  }

  @Override
  public Boolean getIsError() {
    return null;
  }

  @Override
  public JSONObject getError() {
    return null;
  }

  @Override
  public Integer getStatusCode() {
    return 0;
  }

  @Override
  public String getPrac() {
    return "";
  }

  @Override
  public String getZam() {
    return "";
  }

  @Override
  public void validate() {

  }

  @Override
  public JSONObject toJson() {
    return null;
  }

}
