/*
 * Exposes the events of an API response through GetEventsOutput, turning each object in the
 * top-level "data" array into an EventWrapper and tagging the output with a fixed source-system
 * name.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.GetEventsOutput;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetEventsOutputWrapper extends JsonApiCallResultWrapper implements GetEventsOutput {

    public GetEventsOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    public String getIntegrationSystem() {
        // Constant tag, not read from the response, so it is the same for every instance.
        return "meddi";
    }

    @Override
    public Stream<Event> getEventStream() {
        JSONArray jsonArray = json.optJSONArray("data");
        // Absent or non-array "data" yields an empty stream; each call creates new EventWrapper
        // objects lazily.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(EventWrapper::new) : Stream.empty();
    }
}
