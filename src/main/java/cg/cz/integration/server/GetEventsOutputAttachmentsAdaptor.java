/*
 * Wraps an events output so that each streamed event reports whether its patientRequestId is in a
 * given set, by wrapping it in EventAttachementAdaptor. Status, error, prac, zam, integration
 * system and validate are forwarded to the inner output unchanged.
 */
package cg.cz.integration.server;

import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.GetEventsOutput;

import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;

public class GetEventsOutputAttachmentsAdaptor implements GetEventsOutput {
    private final GetEventsOutput inner;
    /**
     * May be null, in which case every event is reported as having no attachment.
     */
    private final Set<String> ids;

    public GetEventsOutputAttachmentsAdaptor(GetEventsOutput inner, Set<String> ids) {
        this.inner = inner;
        this.ids = ids;
    }

    @Override
    public String getIntegrationSystem() {
        return inner.getIntegrationSystem();
    }

    /**
     * Matches on the patientRequestId field of the event's JSON and not on getId. optString
     * returns a default instead of throwing when that field is missing.
     */
    private static boolean hasEventAttachement(Set<String> ids, Event e) {
        boolean result = false;

        if (ids != null) {
            String patientRequestId = e.toJson().optString("patientRequestId");
            result = ids.contains(patientRequestId);
        }

        return result;
    }

    @Override
    public Stream<Event> getEventStream() {
        // The mapping is lazy, so toJson and the set lookup run for each event only as the stream
        // is consumed, once per event read.
        Stream<Event> result = inner.getEventStream().map(e -> new EventAttachementAdaptor(e, hasEventAttachement(ids, e)));
        return result;
    }

    @Override
    public String getStatus() {
        return inner.getStatus();
    }

    @Override
    public Boolean getIsError() {
        return inner.getIsError();
    }

    @Override
    public JSONObject getError() {
        return inner.getError();
    }

    @Override
    public Integer getStatusCode() {
        return inner.getStatusCode();
    }

    @Override
    public String getPrac() {
        return inner.getPrac();
    }

    @Override
    public String getZam() {
        return inner.getZam();
    }

    @Override
    public void validate() {
        inner.validate();
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
