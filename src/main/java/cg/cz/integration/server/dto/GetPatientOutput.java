/*
 * Patient lookup result, whose links come both as a raw JSONArray and as a Link stream.
 */
package cg.cz.integration.server.dto;

import java.util.stream.Stream;

import org.json.JSONArray;

public interface GetPatientOutput extends JsonApiCallResult {
    String getStatus();
    PatientUser getUser();
    JSONArray getLinks();
    Stream<Link> getLinksStream();
}
