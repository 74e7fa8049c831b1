/*
 * Reads a calendar JSON object on demand through the Calendar interface. Id, name and type come
 * from keys of the same name and are "" when absent. Links become a lazy LinkWrapper stream, and
 * the integration system is a fixed value.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.Link;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarWrapper extends GenericInputWrapper implements Calendar {

    public CalendarWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getIntegrationSystem() {
        return "meddi";
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getName() {
        return json.optString("name");
    }

    @Override
    public String getType() {
        return json.optString("type");
    }

    @Override
    public Stream<Link> getLinksStream() {
        // A missing "links" value, or one that is not an array, gives an empty stream.
        JSONArray jsonArray = json.optJSONArray("links");
        Stream<Link> result;
        if (jsonArray!=null) {
           result = JSONArrays.JSONObjectStream(jsonArray).map(LinkWrapper::new);
        } else {
            result=Stream.<Link>empty();
        }
        return result;
    }
}
