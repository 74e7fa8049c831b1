/*
 * Wraps an Event so that getPrilohy reports an attachment flag fixed at construction. All other
 * methods, validate and toJson among them, forward to the inner event.
 * GetEventsOutputAttachmentsAdaptor builds one for each event as its stream is consumed.
 */
package cg.cz.integration.server;

import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.PatientUser;

import java.util.stream.Stream;

import org.json.JSONObject;

public class EventAttachementAdaptor implements Event {
    /**
     * Must not be null, because every method except getPrilohy dereferences it.
     */
    private final Event inner;
    private final boolean hasAttachment;

    /**
     * Returns the constructor's flag instead of asking the inner event, which is the only
     * behaviour this wrapper adds.
     */
    @Override
    public boolean getPrilohy() {
        return hasAttachment;
    }

    /**
     * GetEventsOutputAttachmentsAdaptor computes the flag from the event's patientRequestId and
     * not from getId.
     */
    public EventAttachementAdaptor(Event inner, boolean hasAttachment) {
        this.inner = inner;
        this.hasAttachment = hasAttachment;
    }

    @Override
    public String getId() {
        return inner.getId();
    }

    @Override
    public String getCaseId() {
        return inner.getCaseId();
    }

    @Override
    public String getCalendarId() {
        return inner.getCalendarId();
    }

    @Override
    public String getTitle() {
        return inner.getTitle();
    }

    @Override
    public String getType() {
        return inner.getType();
    }

    @Override
    public String getDescription() {
        return inner.getDescription();
    }

    @Override
    public String getStart() {
        return inner.getStart();
    }

    @Override
    public String getEnd() {
        return inner.getEnd();
    }

    @Override
    public Stream<Link> getLinksStream() {
        return inner.getLinksStream();
    }

    @Override
    public Stream<PatientUser> getEventMembersStream() {
        return inner.getEventMembersStream();
    }

    @Override
    public String getIntegrationSystem() {
        return inner.getIntegrationSystem();
    }

    @Override
    public String isUnread() {
        return inner.isUnread();
    }

    @Override
    public String isMine() {
        return inner.isMine();
    }

    @Override
    public String getDone() {
        return inner.getDone();
    }

    @Override
    public String getVideoCallDoctorUrl() {
        return inner.getVideoCallDoctorUrl();
    }

    @Override
    public String getCalendarName() {
        return inner.getCalendarName();
    }

    @Override
    public String getInternalNotes() {
        return inner.getInternalNotes();
    }

    @Override
    public String getPatientName() {
        return inner.getPatientName();
    }

    @Override
    public String getBirthNumber() {
        return inner.getBirthNumber();
    }

    /**
     * Delegated unchanged, so the JSON is built by the inner event and does not reflect the flag
     * held here.
     */
    @Override
    public JSONObject toJson() {
        return inner.toJson();
    }

    @Override
    public String getPrac() {
        return inner.getPrac();
    }

    @Override
    public String getZam() {
        return inner.getZam();
    }

    /**
     * Checks the inner event only; the flag adds nothing to check.
     */
    @Override
    public void validate() {
        inner.validate();
    }
}
