/*
 * Turns a calendar-list response into a stream of calendars. The inherited wrapper parses the
 * response, and each object in the top-level "data" array is wrapped as a CalendarWrapper as the
 * stream is consumed.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.GetCalendarsOutput;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetCalendarsOutputWrapper extends JsonApiCallResultWrapper implements GetCalendarsOutput {

    public GetCalendarsOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    public String getIntegrationSystem() {
        return "meddi";
    }

    @Override
    public Stream<Calendar> getCalendarStream() {
        // A missing "data" value, or one that is not an array, gives an empty stream rather than
        // null.
        JSONArray jsonArray = json.optJSONArray("data");
        Stream<Calendar> result;
        if (jsonArray!=null) {
            result = JSONArrays.JSONObjectStream(jsonArray).map(CalendarWrapper::new);
        } else {
            result=Stream.<Calendar>empty();
        }
        return result;
    }

}
