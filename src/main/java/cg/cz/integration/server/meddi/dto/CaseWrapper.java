/*
 * Exposes a case JSON object through the Case interface, reading each value from the wrapped
 * object when asked. Text fields come from keys of the same name, while links and the nested
 * patient are wrapped lazily. The URL is the href of the first "self" link, and flag-like values
 * are returned as the strings "true" or "false". Getters with no counterpart in the JSON return
 * fixed nulls or false.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.support.JSONArrays;

import java.util.Optional;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseWrapper extends GenericWrapper implements Case {

    public CaseWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        // Unlike the other text getters, a missing id gives null rather than the empty string that
        // one-argument optString returns.
        return json.optString("id",null);
    }

    @Override
    public String getTitle() {
        return json.optString("title");
    }

    @Override
    public String getSolved() {
        String result=null;
        // Accepts any JSON type and turns it into text; for example, true becomes "true" and 3
        // becomes "3". A missing key gives null, while an explicit JSON null gives "null".
        Object val = json.opt("solved");
        if (val!=null) {
            result=val.toString();
        }
        return result;
    }

    @Override
    public String getPatientId() {
        return json.optString("patientId");
    }

    @Override
    public String getDoctorId() {
        return json.optString("doctorId");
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
    public String getUrl() {
        String result=null;
        // Rebuilds the link stream on each call. For example, links
        // [{rel:"next"},{rel:"self",href:"/c/1"}] give "/c/1", and a list with no self link gives
        // null.
        Optional<Link> foundLink = getLinksStream().filter(l -> "self".equals(l.getRel())).findFirst();
        if (foundLink.isPresent()) {
            result = foundLink.get().getHref();
        }
        return result;
    }

    @Override
    public PatientUser getPatient() {
        // A missing "patient" value, or one that is not an object, makes the method return null
        // rather than an empty wrapper.
        JSONObject patient = json.optJSONObject("patient");
        PatientUser result;
        if (patient==null) {
            result=null;
        } else {
            result=new PatientUserWrapper(patient);
        }
        return result;
    }

    @Override
    public String getCreatedAt() {
        return json.optString("createdAt");
    }

    @Override
    public String getLastCaseEntryTime() {
        return json.optString("lastCaseEntryTime");
    }

    @Override
    public String getIntegrationSystem() {
        return "meddi";
    }

    @Override
    public String getSolver() {
        // Reads the same "isMine" flag as isMine(), so both methods return the same string; a
        // missing key counts as false.
        Boolean val = json.optBoolean("isMine", false);
        String result= val.booleanValue()? "true" : "false";
        return result;
    }

    @Override
    public String isUnread() {
        // Always "false"; unread state is not read from the case JSON.
        return "false";
    }

    @Override
    public String isMine() {

        return json.optBoolean("isMine", false)?"true":"false";
    }

    /**
     * From here on, the getters have no source in the case JSON and return fixed values.
     */
    @Override
    public String getPriority() {
        return null;
    }

    @Override
    public String getPriorityLabel() {
        return null;
    }

    @Override
    public String getDueDate() {
        return null;
    }

    @Override
    public String getDoneAt() {
        return null;
    }

    @Override
    public String getStateValue() {
        return null;
    }

    @Override
    public String getStateLabel() {
        return null;
    }

    @Override
    public String getSubstateName() {
        return null;
    }

    @Override
    public String getQueueName() {
        return null;
    }

    @Override
    public String getPayment() {
        return null;
    }

    @Override
    public String getTags() {
        return null;
    }

    @Override
    public String getInternalNotes() {
        return null;
    }

    @Override
    public String getReservation() {
        return null;
    }

    @Override
    public boolean getPrilohy() {
        return false;
    }
}
