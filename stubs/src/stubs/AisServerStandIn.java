package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.StandInServer.Call;
import stubs.StandInServer.Reply;

/**
 * Stands in for the practice's AIS server (e.g. PC DOKTOR's), which cg.cz.integration.CgmserverCaller calls as
 * POST &lt;aisUrl&gt;/&lt;Function&gt; with the JSON of the g2ais input builders and which answers {"result":[...]}
 * (or {"error":"..."}). An HTTP server on localhost; its data (users and patients) come from a JSON file
 * (stubs/ais-data.json: {"users":[...],"patients":[...]}) and stay in memory.
 * <ul>
 * <li>GetUsers: all users ({"userId","role","fullName","icp","odbornost"}).</li>
 * <li>GetPacs: the patient list ordered by the key "&lt;lastName&gt; &lt;firstName&gt;|&lt;pac&gt;", the first
 * {@code num} patients whose key is strictly greater than {@code lastPat}; each item is {"pacId":pac,
 * "result":"&lt;name&gt;|&lt;pac&gt;"}, where the name carries the patient's academic title in front when it has one
 * (as PC DOKTOR lists it; the client strips leading titles for aisType PCDOKTOR). Only the forward listing of the
 * whole list is served, as the client asks for it (direct "1", nameFrg "").</li>
 * <li>GetPacsIV: one item per requested pac, in request order: {"pac":pac,"paci":{patient fields}}, with an empty
 * "paci" for an unknown pac; "paci" only when {@code query} asks for it.</li>
 * <li>GetUpdatedPacs: {"pacId":pac} of the patients whose "modified" (yyyyMMddHHmmss, local time) is at or after
 * {@code refDt}.</li>
 * </ul>
 * userId, authUserId, g2ExtendedInfo and prac are not checked (one practice).
 */
public final class AisServerStandIn {

    /**
     * The patient fields that GetPacsIV returns in "paci" (those of cg.cz.integration.g2ais.dto.PatientWrapper).
     */
    private static final String[] PATIENT_FIELDS = {"firstName", "lastName", "street", "city", "postCode",
            "houseNumber", "guideNumber", "birthNumber", "birthDate", "insuranceNumber", "contactPhone",
            "contactEmail", "zp", "excluded"};

    private static final String MODIFIED_FORMAT = "yyyyMMddHHmmss";

    private final StandInServer server;

    private final JSONArray users;

    /**
     * Patients by pac, in the order of the data file.
     */
    private final Map<String, JSONObject> patients = new LinkedHashMap<>();

    private AisServerStandIn(JSONObject data) throws IOException {
        this.users = data.getJSONArray("users");
        final JSONArray patientArray = data.getJSONArray("patients");
        for (int i = 0; i < patientArray.length(); i++) {
            final JSONObject patient = patientArray.getJSONObject(i);
            patients.put(patient.getString("pac"), patient);
        }
        server = StandInServer.startHttp(this, this::answer);
    }

    public static AisServerStandIn start(Path dataFile) throws IOException {
        return new AisServerStandIn(new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8)));
    }

    /**
     * "http://localhost:&lt;port&gt;", the aisUrl of the AIS database.
     */
    public String getUrl() {
        return "http://" + server.getHostname();
    }

    public void stop() {
        server.stop();
    }

    /**
     * Sets a field of an AIS patient (a "paci" field, or "title") and sets its modification time to now.
     */
    public synchronized void changePatient(String pac, String key, Object value) {
        final JSONObject patient = patients.get(pac);
        if (patient == null) {
            throw new IllegalArgumentException("No AIS patient with pac " + pac);
        }
        patient.put(key, value);
        patient.put("modified", new SimpleDateFormat(MODIFIED_FORMAT).format(new Date()));
    }

    private Reply answer(Call call) {
        int status = 200;
        JSONObject answer;
        try {
            final JSONObject input = call.json();
            final String function = call.segments[call.segments.length - 1];
            switch (function) {
                case "GetUsers":
                    answer = getUsers();
                    break;
                case "GetPacs":
                    answer = getPacs(input);
                    break;
                case "GetPacsIV":
                    answer = getPacsIV(input);
                    break;
                case "GetUpdatedPacs":
                    answer = getUpdatedPacs(input);
                    break;
                default:
                    status = 404;
                    answer = new JSONObject().put("error", "Neznámá funkce AIS: " + function);
                    break;
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            answer = new JSONObject().put("error", "Chybný vstup: " + e.getMessage());
        }
        return new Reply(status, answer);
    }

    private JSONObject getUsers() {
        return new JSONObject().put("result", new JSONArray(users.toString()));
    }

    private JSONObject getPacs(JSONObject input) {
        final String lastPat = input.optString("lastPat");
        final String num = input.optString("num");
        final int limit = num.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(num);
        final List<JSONObject> ordered = new ArrayList<>(patients.values());
        ordered.sort(Comparator.comparing(AisServerStandIn::sortKey));
        final JSONArray result = new JSONArray();
        for (JSONObject patient : ordered) {
            if (result.length() < limit && sortKey(patient).compareTo(lastPat) > 0) {
                final String pac = patient.getString("pac");
                final String title = patient.optString("title");
                final String name = (title.isEmpty() ? "" : title + " ") + patientName(patient);
                result.put(new JSONObject().put("pacId", pac).put("result", name + "|" + pac));
            }
        }
        return new JSONObject().put("result", result);
    }

    private JSONObject getPacsIV(JSONObject input) {
        final JSONArray query = input.optJSONArray("query", new JSONArray());
        final JSONArray pacs = input.optJSONArray("pacs", new JSONArray());
        final JSONArray result = new JSONArray();
        for (int i = 0; i < pacs.length(); i++) {
            final String pac = pacs.getString(i);
            final JSONObject item = new JSONObject().put("pac", pac);
            if (query.toList().contains("paci")) {
                final JSONObject paci = new JSONObject();
                final JSONObject patient = patients.get(pac);
                if (patient != null) {
                    for (String field : PATIENT_FIELDS) {
                        paci.put(field, patient.optString(field));
                    }
                }
                item.put("paci", paci);
            }
            result.put(item);
        }
        return new JSONObject().put("result", result);
    }

    private JSONObject getUpdatedPacs(JSONObject input) {
        final String refDt = input.optString("refDt");
        final JSONArray result = new JSONArray();
        for (JSONObject patient : patients.values()) {
            if (patient.optString("modified").compareTo(refDt) >= 0) {
                result.put(new JSONObject().put("pacId", patient.getString("pac")));
            }
        }
        return new JSONObject().put("result", result);
    }

    private static String patientName(JSONObject patient) {
        return patient.optString("lastName") + " " + patient.optString("firstName");
    }

    /**
     * The list order and the paging key: the name without titles and the pac, as the client derives lastPat.
     */
    private static String sortKey(JSONObject patient) {
        return patientName(patient) + "|" + patient.getString("pac");
    }
}
