/*
 * Merges several events outputs into one. The events of all outputs are streamed in list order,
 * status-type calls go to the last output in the list, and the integration system is reported as a
 * fixed name instead of being read from the wrapped outputs.
 */
package cg.cz.integration.server;

import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.GetEventsOutput;

import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;

public class GetEventsOutputListAdaptor implements GetEventsOutput {

    private final List<GetEventsOutput> eventsOutputs;

    public GetEventsOutputListAdaptor(List<GetEventsOutput> eventsOutputs) {
        this.eventsOutputs = eventsOutputs;
    }

    /**
     * Picks the last element, so the list must not be empty; every status, error, prac, zam,
     * validate and toJson call is answered by that element.
     */
    private GetEventsOutput inner() {
        return eventsOutputs.get(eventsOutputs.size() - 1);
    }

    @Override
    public String getIntegrationSystem() {
        // Fixed value for every instance, whatever the wrapped outputs report for themselves.
        return "medevio";
    }

    @Override
    public Stream<Event> getEventStream() {
        // Each output's getEventStream is called right away in this loop and joined with
        // Stream.concat. For outputs A and B, A's events come first, then B's.
        Stream<Event> result = Stream.empty();
        for (GetEventsOutput getEventsOutput : eventsOutputs) {
            result = Stream.concat(result, getEventsOutput.getEventStream());
        }
        return result;
    }

    @Override
    public String getStatus() {
        return inner().getStatus();
    }

    @Override
    public Boolean getIsError() {
        return inner().getIsError();
    }

    @Override
    public JSONObject getError() {
        return inner().getError();
    }

    @Override
    public Integer getStatusCode() {
        return inner().getStatusCode();
    }

    @Override
    public String getPrac() {
        return inner().getPrac();
    }

    @Override
    public String getZam() {
        return inner().getZam();
    }

    @Override
    public void validate() {
        inner().validate();
    }

    @Override
    public JSONObject toJson() {
        return inner().toJson();
    }
}
