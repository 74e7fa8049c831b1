package stubs;

import static stubs.StandInServer.copy;
import static stubs.StandInServer.error;
import static stubs.StandInServer.list;
import static stubs.StandInServer.newId;
import static stubs.StandInServer.now;
import static stubs.StandInServer.objects;
import static stubs.StandInServer.ok;
import static stubs.StandInServer.put;
import static stubs.StandInServer.remove;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.StandInServer.Call;
import stubs.StandInServer.Reply;

/**
 * Stands in for the Meddi partner API (https://partner.api.meddiapp.cz) that MeddiCallerImpl calls: HTTPS on a
 * localhost port with a self-signed certificate. It keeps users (by token), workplaces and their members, calendars,
 * cases, events, patients, documents, questionnaires, prescriptions, documentation folders and files and bulk jobs in
 * memory, seeded from stubs/meddi-data.json. Every request needs "Authorization: Bearer &lt;user token&gt;" (401
 * otherwise), and the user must be a member of the workplace in the path (403). See {@link #snapshot()} for tests.
 */
public final class MeddiServerStandIn {

    private static final Logger logger = LoggerFactory.getLogger(MeddiServerStandIn.class);
    private static final String[] PATIENT_FIELDS = {"firstName", "lastName", "birthNumber", "birthDate",
        "insuranceNumber", "insuranceCompanyCode", "contactPhone", "contactEmail"};
    private static final Set<String> NOT_PATIENT_IDS = Set.of("import", "import-bulk", "update-bulk", "restore");

    private final JSONObject state;
    private final StandInServer server;

    private MeddiServerStandIn(JSONObject state) throws Exception {
        this.state = state;
        server = StandInServer.startHttps(this, this::route);
    }

    public static MeddiServerStandIn start(Path dataFile) throws Exception {
        final MeddiServerStandIn result = new MeddiServerStandIn(new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8)));
        logger.info(String.format("-start|%s|%s", dataFile, result.getHostname()));
        return result;
    }

    /** The meddiHostname setting: callers build https://&lt;hostname&gt;&lt;path&gt;. */
    public String getHostname() {
        return server.getHostname();
    }

    public void stop() {
        server.stop();
    }

    /**
     * A copy of the whole in-memory state, shaped as stubs/meddi-data.json: arrays "users", "workplaces" (with
     * "members"), "calendars", "patients" (plus "archivedAt", "invited", "createdAt"), "cases", "events", "documents",
     * "questionnaires", "prescriptions" ({id, patientId, ereceptId, sukl}), "folders" ({.., original}), "files"
     * ({.., size, content base64}) and "jobs" ({id, kind import/update, items, polls, result}).
     */
    public synchronized JSONObject snapshot() {
        return new JSONObject(state.toString());
    }

    private Reply route(Call c) {
        final JSONObject user = find("users", "token", c.bearerToken());
        if (user == null) {
            return error(401, "Missing or unknown user token.");
        }
        final String userId = user.getString("id");
        if (c.is("GET", "/workplaces")) {
            return list(c, all("workplaces").filter(w -> member(w, userId) != null).map(this::renderWorkplace));
        }
        if (c.is("GET", "/user/me")) {
            return ok(renderUser(user));
        }
        final JSONObject w = c.segments.length > 1 && "workplaces".equals(c.segments[0]) ? find("workplaces", "id", c.segments[1]) : null;
        if (w == null) {
            return error(404, "Not found.");
        }
        if (member(w, userId) == null) {
            return error(403, "The user is not a member of the workplace.");
        }
        final String wid = w.getString("id");
        if (c.segments.length >= 4 && "patient".equals(c.segments[2]) && !NOT_PATIENT_IDS.contains(c.segments[3])) {
            final JSONObject patient = find("patients", "id", c.segments[3]);
            if (patient == null || !wid.equals(patient.optString("workplaceId"))) {
                return error(404, "Patient not found.");
            }
            return routePatient(c, wid, patient);
        }
        if (c.is("GET", "/workplaces/:w/members")) {
            return list(c, members(w).map(this::renderMember));
        }
        if (c.is("POST", "/workplaces/:w/members/invitation")) {
            return inviteUser(w, c.json(), userId);
        }
        if (c.is("GET", "/workplaces/:w/calendar")) {
            return list(c, all("calendars").filter(k -> wid.equals(k.optString("workplaceId")))
                .map(k -> copy(k, "id", "name", "type").put("links", links("self", "/app/workplaces/" + wid + "/calendar/" + k.getString("id")))));
        }
        if (c.is("GET", "/workplaces/:w/cases")) {
            final String patientId = c.query.get("patientId");
            final String doctorId = c.query.get("doctorId");
            final String solved = c.query.get("solved");
            return list(c, all("cases").filter(k -> wid.equals(k.optString("workplaceId"))
                    && (patientId == null || patientId.equals(k.optString("patientId")))
                    && (doctorId == null || doctorId.equals(k.optString("doctorId")))
                    && (solved == null || solved.equals(String.valueOf(k.optBoolean("solved")))))
                .map(k -> renderCase(k, userId)));
        }
        if (c.is("GET", "/workplaces/:w/cases/:case") || c.is("PUT", "/workplaces/:w/cases/:case/solve")) {
            final JSONObject k = find("cases", "id", c.param("case"));
            if (k == null || !wid.equals(k.optString("workplaceId"))) {
                return error(404, "Case not found.");
            }
            if ("PUT".equals(c.method)) {
                k.put("solved", true).put("lastCaseEntryTime", now());
            }
            final JSONObject detail = renderCase(k, userId).put("summary", k.opt("summary"))
                .put("medicalRecords", new JSONArray(objects(k.optJSONArray("medicalRecords"))
                    .map(r -> new JSONObject(r.toString()).put("downloadUrl", baseUrl() + r.optString("downloadUrl"))).toArray()));
            return ok(new JSONObject().put("data", detail));
        }
        if (c.is("GET", "/workplaces/:w/calendar/event")) {
            final String patientId = c.query.get("patientId");
            final String doctorId = c.query.get("doctorId");
            final Instant start = c.query.containsKey("start") ? Instant.parse(c.query.get("start")) : Instant.MIN;
            return list(c, all("events").filter(e -> wid.equals(e.optString("workplaceId"))
                    && (patientId == null || patientId.equals(e.optString("patientId")))
                    && (doctorId == null || doctorId.equals(e.optString("doctorId")))
                    && !Instant.parse(e.getString("start")).isBefore(start))
                .map(e -> renderEvent(e, userId)));
        }
        if (c.is("POST", "/workplaces/:w/patient/import")) {
            final JSONObject item = importPatient(wid, c.json());
            return new Reply(item.getInt("status"), item.get("data"));
        }
        if (c.is("POST", "/workplaces/:w/patient/restore/:p")) {
            final JSONObject patient = find("patients", "id", c.param("p"));
            if (patient == null || !wid.equals(patient.optString("workplaceId"))) {
                return error(404, "Patient not found.");
            }
            patient.remove("archivedAt");
            return ok(new JSONObject().put("user", renderPatient(patient)));
        }
        if (c.is("GET", "/workplaces/:w/patients/:p")) {
            final JSONObject patient = find("patients", "id", c.param("p"));
            if (patient == null || !wid.equals(patient.optString("workplaceId"))) {
                return error(404, "Patient not found.");
            }
            final String status = patient.has("archivedAt") ? "archived" : patient.optBoolean("invited") ? "invited" : "active";
            return ok(new JSONObject().put("status", status).put("user", renderPatient(patient))
                .put("links", patientLinks(patient).put(link("createEvent", "/app/workplaces/" + wid + "/calendar/new?patientId=" + patient.getString("id")))));
        }
        if (c.is("POST", "/workplaces/:w/patient/import-bulk") || c.is("POST", "/workplaces/:w/patient/update-bulk")) {
            final JSONObject job = new JSONObject().put("id", newId()).put("workplaceId", wid)
                .put("kind", c.segments[3].startsWith("import") ? "import" : "update")
                .put("items", c.json().getJSONArray("data")).put("polls", 0);
            state.getJSONArray("jobs").put(job);
            return ok(new JSONObject().put("jobId", job.getString("id")));
        }
        if (c.is("GET", "/workplaces/:w/patient/import-bulk/:job")) {
            final JSONObject job = find("jobs", "id", c.param("job"));
            if (job == null || !wid.equals(job.optString("workplaceId"))) {
                return error(404, "Job not found.");
            }
            job.increment("polls");
            if (job.getInt("polls") == 1) {
                return new Reply(202, new JSONObject().put("jobId", job.getString("id")).put("status", "processing"));
            }
            if (!job.has("result")) {
                final boolean isImport = "import".equals(job.getString("kind"));
                job.put("result", new JSONArray(objects(job.getJSONArray("items"))
                    .map(i -> isImport ? importPatient(wid, i) : updatePatient(wid, i.optString("id"), i, 422)).toArray()));
            }
            return ok(new JSONObject().put("result", job.getJSONArray("result")));
        }
        return error(404, "Not found.");
    }

    /** Everything under /workplaces/:w/patient/:p (the patient exists in the workplace). */
    private Reply routePatient(Call c, String wid, JSONObject patient) {
        final String pid = patient.getString("id");
        final String base = "/workplaces/:w/patient/:p";
        if (c.is("PATCH", base)) {
            final JSONObject item = updatePatient(wid, pid, c.json(), 404);
            return new Reply(item.getInt("status"), item.get("data"));
        }
        if (c.is("DELETE", base)) {
            patient.put("archivedAt", now());
            return ok(new JSONObject().put("user", renderPatient(patient)));
        }
        if (c.is("POST", base + "/invitation")) {
            if (patient.optString("contactEmail").isBlank()) {
                return error(400, "The patient has no e-mail to send the invitation to.");
            }
            patient.put("invited", true);
            return ok(new JSONObject().put("user", renderPatient(patient)));
        }
        if (c.is("GET", base + "/document")) {
            return list(c, byPatient("documents", pid).map(d -> copy(d, "id", "createdAt", "type", "title", "items")
                .put("links", links("pdf", "/app/documents/" + d.getString("id") + ".pdf"))));
        }
        if (c.is("GET", base + "/questionnaire/result")) {
            return list(c, byPatient("questionnaires", pid).map(q -> copy(q, "id", "createdAt", "questionnaire")
                .put("links", links("self", "/app/questionnaires/" + q.getString("id")))));
        }
        if (c.is("GET", base + "/prescription")) {
            return list(c, byPatient("prescriptions", pid).map(r -> copy(r, "id", "createdAt", "ereceptId")
                .put("links", links("self", "/app/prescriptions/" + r.getString("id")))));
        }
        if (c.is("POST", base + "/prescription/sukl")) {
            final JSONObject erecept = c.json();
            final JSONObject doklad = erecept.optJSONObject("Doklad");
            if (doklad == null) {
                return error(400, "The prescription has no Doklad.");
            }
            final JSONObject prescription = new JSONObject().put("id", newId()).put("patientId", pid).put("createdAt", now())
                .put("ereceptId", doklad.optString("ID_Dokladu")).put("sukl", erecept);
            state.getJSONArray("prescriptions").put(prescription);
            return ok(new JSONObject().put("id", prescription.getString("id")));
        }
        if (c.is("DELETE", base + "/prescription/:rx")) {
            final JSONObject prescription = byPatient("prescriptions", pid).filter(r -> c.param("rx").equals(r.getString("id"))).findFirst().orElse(null);
            if (prescription == null) {
                return error(404, "Prescription not found.");
            }
            remove(state.getJSONArray("prescriptions"), prescription);
            return ok(new JSONObject());
        }
        final boolean original = "true".equals(c.query.get("original"));
        if (c.is("GET", base + "/documentation")) {
            return list(c, byPatient("folders", pid).filter(f -> f.optBoolean("original") == original).map(this::renderFolder));
        }
        if (c.is("POST", base + "/documentation")) {
            final JSONObject in = c.json();
            if (in.optString("name").isBlank()) {
                return error(400, "The folder has no name.");
            }
            final JSONObject folder = new JSONObject().put("id", newId()).put("patientId", pid).put("name", in.getString("name"))
                .put("type", in.optString("type", null)).put("original", original)
                .put("parentDocumentationFolderId", in.optString("parentDocumentationFolderId", null));
            state.getJSONArray("folders").put(folder);
            return ok(renderFolder(folder));
        }
        if (c.segments.length < 7 || !"documentation".equals(c.segments[4]) || !"files".equals(c.segments[6])) {
            return error(404, "Not found.");
        }
        final String folderId = c.segments[5];
        if (byPatient("folders", pid).noneMatch(f -> folderId.equals(f.getString("id")))) {
            return error(404, "Folder not found.");
        }
        if (c.is("GET", base + "/documentation/:f/files")) {
            return list(c, all("files").filter(f -> folderId.equals(f.optString("folderId"))).map(this::renderFile));
        }
        if (c.is("POST", base + "/documentation/:f/files")) {
            final JSONObject in = c.json();
            if (in.optString("name").isBlank()) {
                return error(400, "The file has no name.");
            }
            final JSONObject file = new JSONObject().put("id", newId()).put("folderId", folderId)
                .put("name", in.getString("name")).put("createdAt", now()).put("size", 0);
            state.getJSONArray("files").put(file);
            return ok(renderFile(file));
        }
        if (c.is("POST", base + "/documentation/:f/files/:file")) {
            final JSONObject file = find("files", "id", c.param("file"));
            if (file == null || !folderId.equals(file.optString("folderId"))) {
                return error(404, "File not found.");
            }
            final byte[] content = c.filePart();
            if (content == null) {
                return error(400, "The multipart body has no part \"file\".");
            }
            file.put("size", content.length).put("content", Base64.getEncoder().encodeToString(content)).put("uploadedAt", now());
            return ok(renderFile(file));
        }
        return error(404, "Not found.");
    }

    private Reply inviteUser(JSONObject w, JSONObject in, String invitedBy) {
        final String email = in.optString("email").trim();
        if (email.isEmpty()) {
            return error(400, "The e-mail is required.");
        }
        final JSONArray roleIds = new JSONArray(all("roles").filter(r -> containsRole(in.optJSONArray("roleIds"), r))
            .map(r -> r.getString("id")).toArray());
        if (roleIds.isEmpty()) {
            return error(400, "No known role was given.");
        }
        JSONObject invited = find("users", "email", email);
        if (invited != null && member(w, invited.getString("id")) != null) {
            final String invitedId = invited.getString("id");
            return new Reply(400, new JSONObject().put("message", "The user is already a member of the workplace.")
                .put("data", new JSONArray(all("workplaces").filter(x -> member(x, invitedId) != null).map(this::renderWorkplace).toArray())));
        }
        if (invited == null) {
            invited = new JSONObject().put("id", newId()).put("email", email).put("firstName", in.optString("firstName"))
                .put("lastName", in.optString("lastName")).put("phone", "").put("approved", false)
                .put("isDoctor", roles(roleIds).anyMatch(r -> "doctor".equals(r.optString("key"))))
                .put("isNurse", roles(roleIds).anyMatch(r -> "nurse".equals(r.optString("key"))));
            state.getJSONArray("users").put(invited);
        }
        final JSONObject member = new JSONObject().put("id", newId()).put("userId", invited.getString("id"))
            .put("roleIds", roleIds).put("invitedBy", invitedBy).put("invitation", in);
        w.getJSONArray("members").put(member);
        return ok(new JSONObject().put("id", member.getString("id")).put("workplaceId", w.getString("id"))
            .put("userId", invited.getString("id")).put("email", email).put("roles", new JSONArray(roles(roleIds).toArray())));
    }

    /** One import (a single import's answer, or one bulk result item): {status, data}. */
    private JSONObject importPatient(String wid, JSONObject item) {
        final JSONObject in = item.optJSONObject("patient");
        final JSONArray errors = required(in == null ? new JSONObject() : in, true);
        if (!errors.isEmpty()) {
            return new JSONObject().put("status", 400).put("data", new JSONObject().put("errors", errors));
        }
        final String birthNumber = in.optString("birthNumber").trim();
        if (!item.optBoolean("ignoreConflict") && !birthNumber.isEmpty()) {
            final JSONArray conflicts = new JSONArray(all("patients")
                .filter(p -> wid.equals(p.optString("workplaceId")) && birthNumber.equals(p.optString("birthNumber")))
                .map(p -> new JSONObject().put("user", renderPatient(p)).put("links", patientLinks(p))).toArray());
            if (!conflicts.isEmpty()) {
                return new JSONObject().put("status", 409).put("data", new JSONObject().put("data", conflicts)
                    .put("meta", new JSONObject().put("count", conflicts.length())));
            }
        }
        final JSONObject patient = apply(new JSONObject().put("id", newId()).put("workplaceId", wid).put("createdAt", now()), in);
        if (item.optBoolean("sendEmailInvitation") && !patient.optString("contactEmail").isBlank()) {
            patient.put("invited", true);
        }
        state.getJSONArray("patients").put(patient);
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("user", renderPatient(patient)));
    }

    /** One update (PATCH, or one update-bulk item): {status, data}; an unknown patient gets notFoundStatus. */
    private JSONObject updatePatient(String wid, String patientId, JSONObject in, int notFoundStatus) {
        final JSONObject patient = find("patients", "id", patientId);
        if (patient == null || !wid.equals(patient.optString("workplaceId"))) {
            return new JSONObject().put("status", notFoundStatus).put("data", new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("path", "id").put("message", "Patient not found."))));
        }
        final JSONArray errors = required(in, false);
        if (!errors.isEmpty()) {
            return new JSONObject().put("status", 400).put("data", new JSONObject().put("errors", errors));
        }
        apply(patient, in);
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("user", renderPatient(patient)));
    }

    /** firstName and lastName must not be blank: on import always, on update when sent. */
    private static JSONArray required(JSONObject in, boolean always) {
        return new JSONArray(Stream.of("firstName", "lastName")
            .filter(k -> (always || in.has(k)) && in.optString(k).isBlank())
            .map(k -> new JSONObject().put("path", "patient." + k).put("message", k + " is required.")).toArray());
    }

    /** Copies the patient fields sent; a null value clears the field. */
    private static JSONObject apply(JSONObject patient, JSONObject in) {
        for (String k : PATIENT_FIELDS) {
            put(patient, k, in, k);
        }
        final JSONObject address = in.optJSONObject("address");
        if (address != null) {
            final JSONObject target = patient.optJSONObject("address") != null ? patient.getJSONObject("address") : new JSONObject();
            for (String k : address.keySet()) {
                put(target, k, address, k);
            }
            patient.put("address", target);
        }
        return patient;
    }

    private JSONObject renderPatient(JSONObject p) {
        return copy(p, "id", "firstName", "lastName", "birthNumber", "birthDate", "insuranceNumber", "insuranceCompanyCode",
            "contactPhone", "contactEmail", "address", "archivedAt")
            .put("userId", p.getString("id")).put("isDoctor", false).put("isPatient", true);
    }

    private JSONArray patientLinks(JSONObject p) {
        return links("self", "/app/workplaces/" + p.getString("workplaceId") + "/patients/" + p.getString("id"));
    }

    private JSONObject renderCase(JSONObject k, String userId) {
        final JSONObject patient = find("patients", "id", k.optString("patientId", null));
        return copy(k, "id", "title", "solved", "patientId", "doctorId", "createdAt", "lastCaseEntryTime")
            .put("patient", patient == null ? null : renderPatient(patient))
            .put("isMine", userId.equals(k.optString("doctorId")))
            .put("links", links("self", "/app/workplaces/" + k.getString("workplaceId") + "/cases/" + k.getString("id")));
    }

    private JSONObject renderEvent(JSONObject e, String userId) {
        final JSONArray members = new JSONArray();
        final JSONObject patient = find("patients", "id", e.optString("patientId", null));
        if (patient != null) {
            members.put(renderPatient(patient));
        }
        final JSONObject doctor = find("users", "id", e.optString("doctorId", null));
        if (doctor != null) {
            members.put(copy(doctor, "id", "firstName", "lastName").put("userId", doctor.getString("id"))
                .put("isDoctor", true).put("isPatient", false));
        }
        return copy(e, "id", "caseId", "calendarId", "title", "type", "description", "start", "end")
            .put("hasUnreadMessage", e.optBoolean("hasUnreadMessage")).put("isMine", userId.equals(e.optString("doctorId")))
            .put("eventMembers", members)
            .put("links", links("self", "/app/workplaces/" + e.getString("workplaceId") + "/calendar/event/" + e.getString("id")));
    }

    private JSONObject renderWorkplace(JSONObject w) {
        return copy(w, "id", "name", "type", "parentWorkplaceId");
    }

    private JSONObject renderUser(JSONObject u) {
        return copy(u, "id", "email", "firstName", "lastName", "phone", "isDoctor", "isNurse", "approved");
    }

    private JSONObject renderMember(JSONObject m) {
        return copy(m, "id", "userId").put("user", renderUser(find("users", "id", m.getString("userId"))))
            .put("roles", new JSONArray(roles(m.getJSONArray("roleIds")).toArray()));
    }

    private JSONObject renderFolder(JSONObject f) {
        return copy(f, "id", "name", "type", "parentDocumentationFolderId");
    }

    private JSONObject renderFile(JSONObject f) {
        return copy(f, "id", "name", "createdAt", "size").put("links", links("self", "/app/files/" + f.getString("id")));
    }

    private Stream<JSONObject> roles(JSONArray roleIds) {
        return all("roles").filter(r -> roleIds.toList().contains(r.getString("id")));
    }

    private static boolean containsRole(JSONArray wanted, JSONObject role) {
        return wanted != null && wanted.toList().stream().anyMatch(x -> x.equals(role.getString("id")) || x.equals(role.getString("key")));
    }

    private Stream<JSONObject> members(JSONObject w) {
        return objects(w.optJSONArray("members"));
    }

    private JSONObject member(JSONObject w, String userId) {
        return members(w).filter(m -> userId.equals(m.optString("userId"))).findFirst().orElse(null);
    }

    private Stream<JSONObject> byPatient(String collection, String patientId) {
        return all(collection).filter(o -> patientId.equals(o.optString("patientId")));
    }

    private Stream<JSONObject> all(String collection) {
        return objects(state.getJSONArray(collection));
    }

    private JSONObject find(String collection, String key, String value) {
        return value == null ? null : all(collection).filter(o -> value.equals(o.optString(key, null))).findFirst().orElse(null);
    }

    private String baseUrl() {
        return "https://" + getHostname();
    }

    private JSONObject link(String rel, String path) {
        return new JSONObject().put("rel", rel).put("href", baseUrl() + path).put("method", "GET");
    }

    private JSONArray links(String rel, String path) {
        return new JSONArray().put(link(rel, path));
    }
}
