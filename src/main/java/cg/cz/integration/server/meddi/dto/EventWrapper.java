/*
 * Presents an event JSON object through the Event interface, reading values from the wrapped
 * object when asked. Plain fields map to keys of the same name, and links and event members become
 * lazy wrapper streams. Two boolean keys are turned into "true"/"false" strings. Getters with no
 * source in the JSON return null or false.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventWrapper extends GenericInputWrapper implements Event {

    public EventWrapper(JSONObject json) {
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
    public String getCaseId() {
        // A missing caseId gives null, so callers can tell an event without a case from one with
        // an empty id; the other text getters return "" when their key is absent.
        return json.optString("caseId",null);
    }

    /**
     * Constant; the done state is not taken from the event JSON.
     */
    @Override
    public String getDone() {
        return null;
    }

    @Override
    public String getCalendarId() {
        return json.optString("calendarId");
    }

    @Override
    public String getTitle() {
        return json.optString("title");
    }

    @Override
    public String getType() {
        return json.optString("type");
    }

    @Override
    public String getDescription() {
        return json.optString("description");
    }

    @Override
    public String getVideoCallDoctorUrl() {
        return null;
    }

    @Override
    public String getCalendarName() {
        return null;
    }

    @Override
    public String getStart() {
        return json.optString("start");
    }

    @Override
    public String getEnd() {
        return json.optString("end");
    }

    @Override
    public String getInternalNotes() {
        return null;
    }


    @Override
    public Stream<Link> getLinksStream() {
        JSONArray jsonArray = json.optJSONArray("links");
        Stream<Link> result;
        if (jsonArray!=null) {
            result = JSONArrays.JSONObjectStream(jsonArray).map(LinkWrapper::new);
        } else {
            result=Stream.<Link>empty();
        }
        return result;
    }

    @Override
    public String getPatientName() {
        return null;
    }

    @Override
    public String getBirthNumber() {
        return null;
    }

    @Override
    public boolean getPrilohy() {
        return false;
    }

    @Override
    public Stream<PatientUser> getEventMembersStream() {
        JSONArray jsonArray = json.optJSONArray("eventMembers");
        Stream<PatientUser> result;
        if (jsonArray!=null) {
            // Each member object is wrapped as a PatientUserWrapper; a missing array gives an
            // empty stream.
            result = JSONArrays.JSONObjectStream(jsonArray).map(PatientUserWrapper::new);
        } else {
            result=Stream.<PatientUser>empty();
        }
        return result;
    }

    @Override
    public String isUnread() {
        // Unread state comes from "hasUnreadMessage" and defaults to false when absent; for
        // example, {"hasUnreadMessage":true} returns "true".
        Boolean val = json.optBoolean("hasUnreadMessage", false);
        String result= val.booleanValue()? "true" : "false";
        return result;
    }

    @Override
    public String isMine() {
        return json.optBoolean("isMine", false)?"true":"false";

    }

}
