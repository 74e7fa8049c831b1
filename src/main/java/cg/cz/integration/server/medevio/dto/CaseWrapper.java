/*
 * Presents one case JSON object as a Case, with each getter reading the wrapped object again on
 * every call. Most getters turn missing fields into null or an empty string. Several getters
 * flatten nested objects or arrays into display text through joinNonNull. The reservation getters
 * pick one reservation relative to the current time from the injected NowGenerator, then format
 * its start in CET together with its calendar name. The static compare puts unsolved cases first
 * and then orders by creation time.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.integration.server.dto.Reservation;
import cg.cz.support.JSONArrays;
import cg.cz.support.JSONHelper;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseWrapper extends GenericWrapper implements Case {
	
	/**
	 * Source of the current time; only getFirstReservation reads it, to split reservations into
	 * upcoming and past ones.
	 */
	private final NowGenerator nowGenerator;
	
	public CaseWrapper(JSONObject json, NowGenerator nowGenerator) {
		super(json);
		this.nowGenerator = nowGenerator;
	}

	/**
	 * Puts unsolved before solved, then orders by createdAt compared as text, which is
	 * chronological only when all timestamps share one format and offset. Example: an unsolved
	 * case created later still sorts first, because "false" maps to 0 and 0 is less than 1.
	 */
	public static int compare(Case c1, Case c2) {
		int cs1 = "true".equals(c1.getSolved()) ? 1 : 0;
		int cs2 = "true".equals(c2.getSolved()) ? 1 : 0;
		
		int result = Integer.compare(cs1, cs2);
		if (result == 0) {
			result = c1.getCreatedAt().compareTo(c2.getCreatedAt());
		}
		return result;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getTitle() {
		return json.optString("title");
	}

	/**
	 * Gives "true" only when state.value equals DONE ignoring case; a missing or non-object state
	 * leaves val as false, so the result is "false" and never null.
	 */
	public String getSolved() {
		String result = null;
		
		JSONObject state = json.optJSONObject("state");
		
		Object val = false;
		if (state != null && !JSONObject.NULL.equals(state)) {
			String value = state.optString("value");
			val = "DONE".equalsIgnoreCase(value);
		}
		
		if (val != null) {
			result = val.toString();
		}
		
		return result;
	}
	
	public String getPatientId() {
		return json.optString("patientId");
	}
	
	public String getDoctorId() {
		return json.optString("doctorId");
	}
	
	/**
	 * The single link wraps the whole case object, not a nested field.
	 */
	public Stream<Link> getLinksStream() {
		Stream<Link> result = Stream.of(new LinkWrapper(json));
		return result;
	}
	
	public String getUrl() {
		String result = json.optString("url");
		return result;
	}
	
	/**
	 * Null when "patient" is absent or not an object; otherwise a new wrapper on every call.
	 */
	public PatientUser getPatient() {
		JSONObject patient = json.optJSONObject("patient");
		PatientUser result;
		if (patient == null) {
			result = null;
		} else {
			result = new PatientUserWrapper(patient);
		}
		return result;
	}

	public String getCreatedAt() {
		return json.optString("createdAt");
	}
	
	public String getLastCaseEntryTime() {
		return json.optString("lastCaseEntryTime");
	}
	
	@Override
	public String getIntegrationSystem() {
		return null;
	}


	/**
	 * Gives "my" when isMine is true, and otherwise an empty string rather than null.
	 */
	@Override
	public String getSolver() {
		Boolean isMine = json.optBoolean("isMine", false);
		String result = (isMine ? "my" : "");
		return result;
	}

	@Override
	public String isUnread() {
		Boolean val = json.optBoolean("hasUnreadMessage", false);
		String result = val ? "true" : "false";
		return result;
	}

	/**
	 * Builds a new stream on each call; getFirstReservation relies on this because it streams the
	 * reservations twice and a Java stream cannot be consumed again.
	 */
	public Stream<Reservation> getReservationStream() {
		JSONArray jsonArray = json.optJSONArray("reservations");
		Stream<Reservation> result;
		if (jsonArray != null) {
			result = JSONArrays.JSONObjectStream(jsonArray).map(ReservationWrapper::new);
		} else {
			result = Stream.empty();
		}

		return result;
	}

	@Override
	public String isMine() {
		return json.optBoolean("isMine", false) ? "true" : "false";
	}

	/**
	 * Turns whatever type priority holds into text, so a numeric 2 becomes "2"; an absent key
	 * gives null.
	 */
	@Override
	public String getPriority() {
		Object val = json.opt("priority");
		return val == null ? null : val.toString();
	}

	@Override
	public String getPriorityLabel() {
		return json.optString("priorityLabel", null);
	}

	@Override
	public String getDueDate() {
		return json.optString("dueDate", null);
	}

	@Override
	public String getDoneAt() {
		return json.optString("doneAt", null);
	}

	@Override
	public String getStateValue() {
		JSONObject state = json.optJSONObject("state");
		return state == null ? null : state.optString("value", null);
	}

	@Override
	public String getStateLabel() {
		JSONObject state = json.optJSONObject("state");
		return state == null ? null : state.optString("label", null);
	}

	@Override
	public String getSubstateName() {
		JSONObject substate = json.optJSONObject("substate");
		return substate == null ? null : substate.optString("name", null);
	}

	@Override
	public String getQueueName() {
		JSONObject queue = json.optJSONObject("queue");
		return queue == null ? null : queue.optString("name", null);
	}

	/**
	 * Has four outcomes. No payment key gives null. A payment value that is not an object, such as
	 * JSON null, gives the fixed label. An object without summary gives null. Otherwise it gives
	 * the joined summary text.
	 */
	@Override
	public String getPayment() {
		if (!json.has("payment")) {
			return null;
		}

		JSONObject payment = json.optJSONObject("payment");
		if (payment == null) {
			return "Bez platby";
		}

		JSONObject summary = payment.optJSONObject("summary");
		if (summary == null) {
			return null;
		}

		String label = summary.optString("label", null);
		String amount = summary.optString("amountLabel", null);
		// The label and amountLabel are joined by one space; if only one is non-empty it stands
		// alone, and if neither is, the result is null.
		return joinNonNull(" ", label, amount);
	}

	/**
	 * Joins tag names with ", ", skipping non-object entries and empty names;
	 * [{name:A},{},{name:B}] yields "A, B", and the result is null when no name remains.
	 */
	@Override
	public String getTags() {
		JSONArray tags = json.optJSONArray("tags");
		if (tags == null || tags.length() == 0) {
			return null;
		}

		List<String> names = new ArrayList<>();
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = tags.optJSONObject(i);
			if (tag == null) {
				continue;
			}

			String name = tag.optString("name", null);
			if (name != null && !"".equals(name)) {
				names.add(name);
			}
		}

		return names.isEmpty() ? null : String.join(", ", names);
	}

	/**
	 * Works like getTags but collects each note's text field, with the same skipping and
	 * null-on-nothing rules.
	 */
	@Override
	public String getInternalNotes() {
		JSONArray notes = json.optJSONArray("internalNotes");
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
	 * Picks the nearest upcoming uncanceled reservation, falling back to the latest past one.
	 * Starts are compared as strings against nowUtc, so they must share JSONHelper's format.
	 * Example with now at 10:00: starts 09:00, 11:00 and 12:00 give 11:00; only 08:00 and 09:00
	 * give 09:00. A start exactly equal to now fails both filters.
	 */
	private JSONObject getFirstReservation() {
		String nowUtc = JSONHelper.locatDateTimeToUtc(nowGenerator.now());

		Optional<Reservation> first = getReservationStream()
				.filter(r -> r.getCanceledAt() == null || "".equals(r.getCanceledAt()))
				.filter(r -> r.getStart() != null && !"".equals(r.getStart()))
				.filter(r -> nowUtc.compareTo(r.getStart()) < 0)
				.sorted((r1, r2) -> r1.getStart().compareTo(r2.getStart()))
				.findFirst()
				;
		// Fallback pass: sorting in descending order makes findFirst return the latest start that
		// is before now.
		if (!first.isPresent()) {
			first = getReservationStream()
					.filter(r -> r.getCanceledAt() == null || "".equals(r.getCanceledAt()))
					.filter(r -> r.getStart() != null && !"".equals(r.getStart()))
					.filter(r -> nowUtc.compareTo(r.getStart()) > 0)
					.sorted((r1, r2) -> r2.getStart().compareTo(r1.getStart()))
					.findFirst()
					;
		}
		JSONObject result;
		if (first.isPresent()) {
			result = first.get().toJson();
		} else {
			result = null;
		}
		return result;
	}

	@Override
	public String getReservation() {
		// Null when no reservation passes the filters in getFirstReservation.
		JSONObject reservation = getFirstReservation();
		if (reservation == null) {
			return null;
		}

		String start = reservation.optString("start", null);
		String reservationTime = "";
		// A missing start leaves reservationTime empty, and joinNonNull drops it, so only the
		// calendar name is returned.
		if (start != null && start.length() > 0) {
			// Needs an ISO-8601 timestamp with an offset; otherwise OffsetDateTime.parse throws
			// DateTimeParseException, which propagates to the caller.
			OffsetDateTime odtUtc = OffsetDateTime.parse(start);
			// Converts the same instant to the CET zone's local time; the pattern that follows
			// shows day, month, hours and minutes but no year.
			OffsetDateTime odt = odtUtc.atZoneSameInstant(ZoneId.of("CET")).toOffsetDateTime();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM HH:mm");
			reservationTime = odt.format(formatter);
		}

		JSONObject calendar = reservation.optJSONObject("calendar");
		String calendarName = calendar == null ? null : calendar.optString("name", null);

		return joinNonNull(", ", reservationTime, calendarName);
	}

	@Override
	public boolean getPrilohy() {
		return false;
	}

	/**
	 * Skips null and empty parts and returns null rather than "" when none remain; for example,
	 * joinNonNull(", ", "", "Room") gives "Room".
	 */
	private static String joinNonNull(String delimiter, String... parts) {
		List<String> present = new ArrayList<>();
		for (String part : parts) {
			if (part != null && !"".equals(part)) {
				present.add(part);
			}
		}
		return present.isEmpty() ? null : String.join(delimiter, present);
	}


}
