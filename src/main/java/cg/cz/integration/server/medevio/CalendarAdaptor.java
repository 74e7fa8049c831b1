/*
 * Presents a fixed URL as a calendar: only the self link carries data, while id, name, prac and
 * zam are empty strings, the type is "default", and the integration system and JSON form are null.
 */
package cg.cz.integration.server.medevio;

import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.medevio.dto.LinkImpl;

import java.util.stream.Stream;

import org.json.JSONObject;

public class CalendarAdaptor implements Calendar {
  private final String url;

  public CalendarAdaptor(String url) {
    this.url = url;
  }

  @Override
  public String getIntegrationSystem() {
    return null;
  }

  @Override
  public String getId() {
    return "";
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public String getType() {
    return "default";
  }

  @Override
  public Stream<Link> getLinksStream() {
    // Each call builds a new one-element stream, so the link can be read again on later calls.
    Stream<Link> result = Stream.of(new LinkImpl(url, "GET", "self"));
    return result;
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
