/*
 * Presents one calendar event JSON object as an Event and reports the integration system as
 * "medevio". Several values come from the nested patientRequest object: the case id, the event
 * type, the patient and the internal notes. The private getPatient builds a new wrapper each time,
 * and both getPatientName and getBirthNumber start from it.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.PatientUser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventWrapper extends GenericInputWrapper implements Event {

	public EventWrapper(JSONObject json) {
		super(json);
	}
	
	
	@Override
	public String getIntegrationSystem() {
		return "medevio";
	}
	
	@Override
	public String getId() {
		return json.optString("id");
	}
	
	/**
	 * The case id comes from the nested patientRequest; a missing patientRequest or a missing id
	 * both give "".
	 */
	@Override
	public String getCaseId() {
		JSONObject patientRequest = json.optJSONObject("patientRequest");
		return patientRequest == null ? "" : patientRequest.optString("id");
	}
	
	@Override
	public String getCalendarId() {
		return json.optString("calendarId");
	}

	@Override
	public String getTitle() {
		return json.optString("title");
	}

	/**
	 * Also read from patientRequest, as eventType, with "" when either the object or the key is
	 * missing.
	 */
	@Override
	public String getType() {
		JSONObject patientRequest = json.optJSONObject("patientRequest");		
		return patientRequest == null ? "" : patientRequest.optString("eventType");
	}

	@Override
	public String getDescription() {
		return json.optString("note");
	}

	@Override
	public String getStart() {
		return json.optString("start");
	}

	@Override
	public String getEnd() {
		return json.optString("end");
	}

	/**
	 * The single link wraps the whole event object.
	 */
	public Stream<Link> getLinksStream() {
		return Stream.of(new LinkWrapper(this.json));
	}

	/**
	 * Yields zero or one member: the patient of the nested patientRequest, present only when both
	 * objects exist.
	 */
	public Stream<PatientUser> getEventMembersStream() {
		JSONObject patientRequest = json.optJSONObject("patientRequest");
		if (patientRequest != null) {
			JSONObject patient = patientRequest.optJSONObject("patient");
			if (patient != null) {
				return Stream.of(new PatientUserWrapper(patient));
			}

		}
		return Stream.empty();
	}

	@Override
	public String isUnread() {
		Boolean val = json.optBoolean("hasUnreadMessage", false);
		return val ? "true" : "false";
	}

	@Override
	public String isMine() {
		return json.optBoolean("isMine", false) ? "true" : "false";
	}

	/**
	 * Null when done is absent or JSON null; otherwise its text form, so a boolean true becomes
	 * "true".
	 */
	@Override
	public String getDone() {
		if (json.has("done") && !json.isNull("done")) {
			return json.optString("done");
		}
		return null;
	}

	@Override
	public String getVideoCallDoctorUrl() {
		if (json.has("videoCallDoctorUrl") && !json.isNull("videoCallDoctorUrl")) {
			return json.optString("videoCallDoctorUrl");
		}
		return null;
	}

	@Override
	public String getCalendarName() {
		JSONObject calendar = json.optJSONObject("calendar");
		return calendar == null ? null : calendar.optString("name", null);
	}

	/**
	 * Notes are read from patientRequest, not from the event root, and joined with ", ".
	 * Non-object entries and empty texts are skipped, and the result is null when nothing remains.
	 */
	@Override
	public String getInternalNotes() {
		JSONObject patientRequest = json.optJSONObject("patientRequest");
		if (patientRequest == null) {
			return null;
		}

		JSONArray notes = patientRequest.optJSONArray("internalNotes");
		if (notes == null || notes.length() == 0) {
			return null;
		}

		List<String> texts = new ArrayList<>();
		for (int i = 0; i < notes.length(); i++) {
			JSONObject note = notes.optJSONObject(i);
			if (note == null) {
				continue;
			}

			String text = note.optString("text", null);
			if (text != null && !"".equals(text)) {
				texts.add(text);
			}
		}

		return texts.isEmpty() ? null : String.join(", ", texts);
	}

	/**
	 * The last name comes before the first name, separated by a space. A null or empty part is
	 * left out, and the result is null when both are.
	 */
	@Override
	public String getPatientName() {
		PatientUser patient = getPatient();
		if (patient == null) {
			return null;
		}

		String firstName = patient.getFirstName();
		String lastName = patient.getLastName();

		List<String> parts = new ArrayList<>();
		if (lastName != null && !"".equals(lastName)) {
			parts.add(lastName);
		}
		if (firstName != null && !"".equals(firstName)) {
			parts.add(firstName);
		}
		return parts.isEmpty() ? null : String.join(" ", parts);
	}

	@Override
	public String getBirthNumber() {
		PatientUser patient = getPatient();
		if (patient == null) {
			return null;
		}

		// An empty birth number becomes null; a null from the wrapper passes through unchanged.
		String birthNumber = patient.getBirthNumber();
		return "".equals(birthNumber) ? null : birthNumber;
	}

	@Override
	public boolean getPrilohy() {
		return false;
	}

	/**
	 * Null unless both patientRequest and its patient are objects; each call wraps them again.
	 */
	private PatientUser getPatient() {
		JSONObject patientRequest = json.optJSONObject("patientRequest");
		if (patientRequest != null) {
			JSONObject patient = patientRequest.optJSONObject("patient");
			if (patient != null) {
				return new PatientUserWrapper(patient);
			}
		}
		return null;
	}
}
