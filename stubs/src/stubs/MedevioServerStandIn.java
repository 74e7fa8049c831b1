/*
 * Serves an HTTPS JSON API from a mutable in-memory JSON document that is read from a data file at
 * start, and routes each call by its method and path segments. route resolves the user from the
 * bearer token, then the clinic from the path; when the path names a patient, it hands the call to
 * routePatient after the deleted and merged checks. Writes change the shared state object in
 * place, so later calls and readers of state() see them. A single patient import and each bulk job
 * item both go through importOne, which chooses between update, create, conflict and not-found
 * using the id and the birth number. A bulk job is only recorded on submit: its first status poll
 * moves it from CREATED to IN_PROGRESS, and the next poll runs every item in order and marks it
 * FINISHED, after which the job path without /status returns the results. Replies are built from
 * stored objects, with URLs based on the server's hostname, and searches collect every match
 * before slicing it by offset and limit.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.StandInServer.Call;
import stubs.StandInServer.Reply;

/**
 * Stands in for the Medevio external API (https://api.medevio.cz/external/v1/...) that MedevioCallerLimitOffsetImpl
 * calls (through MedevioCallerImpl and PatientRedirectCaller), including the Meddi-style /workplaces/:slug/... paths
 * that caller also sends to the Medevio host. HTTPS on a localhost port with the certificate of SelfSignedCertificate.
 * Clinics (with members), users (by token), calendars, patients, patient requests, reservations, treatment plans,
 * outbound references, prescriptions, documentation files and bulk import jobs live in memory, seeded from
 * stubs/medevio-data.json. Every request needs "Authorization: Bearer &lt;user token&gt;" (401 otherwise), and the user
 * must be a member of the clinic in the path (403). Searches honour pagination.limit/offset. A merged patient (one
 * with "mergedInto") is answered, on every patient-scoped call and on searches filtered by its id, with
 * 200 {"code":"PATIENT_MERGED","mergedInto":"&lt;id&gt;"}. See {@link #state()} for tests.
 */
public final class MedevioServerStandIn {

    private static final Logger logger = LoggerFactory.getLogger(MedevioServerStandIn.class);
    private static final String[] PATIENT_FIELDS = {"name", "surname", "identificationNumber", "dob", "phone", "email"};
    private static final Set<String> NOT_PATIENT_IDS = Set.of("import", "import-bulk");
    private static final Map<String, String> STATE_LABELS = Map.of("ACTIVE", "Aktivní", "DONE", "Vyřešeno");
    private static final int DEFAULT_LIMIT = 100;
    private static final String X = "/external/v1/clinics/:s";
    private static final String W = "/workplaces/:s";

    private final JSONObject state;
    private final StandInServer server;

    private MedevioServerStandIn(JSONObject state) throws Exception {
        this.state = state;
        server = StandInServer.startHttps(this, this::route);
    }

    public static MedevioServerStandIn start(Path dataFile) throws Exception {
        final MedevioServerStandIn result = new MedevioServerStandIn(new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8)));
        logger.info(String.format("-start|%s|%s", dataFile, result.getHostname()));
        return result;
    }

    /** The medevioHostname setting: callers build https://&lt;hostname&gt;&lt;path&gt;. */
    public String getHostname() {
        return server.getHostname();
    }

    public void stop() {
        server.stop();
    }

    /**
     * The live in-memory state (not a copy), shaped as stubs/medevio-data.json; a test may read it and change it
     * between calls (requests are served under this object's lock, so change it inside {@code synchronized (standIn)}
     * when calls may run). Arrays: "users", "clinics" ({slug, name, type, members[{userId, roleIds}]}), "calendars",
     * "patients" ({id, clinicSlug, name, surname, identificationNumber, dob, insuranceCompanyCode, phone, email, street,
     * city, postalCode, houseNumber, landRegistryNumber, userId?, invitedAt?, deletedAt?, mergedInto?}),
     * "patientRequests" ({id, clinicSlug, patientId, title, state "ACTIVE"/"DONE", doctorId, createdAt, ...}),
     * "reservations" ({id, clinicSlug, calendarId, patientId, patientRequestId, start, end, ...}), "treatmentPlans",
     * "outboundReferences", "prescriptions" ({id, patientId, sukl}), "files" ({id, patientId, folderId, name, size,
     * content base64}) and "jobs" ({id, clinicSlug, operation, items, status, polls, results}).
     */
    public synchronized JSONObject state() {
        return state;
    }

    private Reply route(Call c) {
        final JSONObject user = find("users", "token", c.bearerToken());
        if (user == null) {
            return error(401, "Missing or unknown user token.");
        }
        final String userId = user.getString("id");
        if (c.is("POST", "/external/v1/clinics/search")) {
            return page(c.json(), all("clinics").filter(k -> member(k, userId) != null).map(k -> copy(k, "slug", "name", "type")));
        }
        if (c.is("GET", "/external/v1/user/me")) {
            return ok(new JSONObject().put("data", renderUser(user)));
        }
        final String[] s = c.segments;
        final boolean external = s.length > 4 && "external".equals(s[0]) && "v1".equals(s[1]) && "clinics".equals(s[2]);
        final boolean workplaces = s.length > 2 && "workplaces".equals(s[0]);
        final JSONObject clinic = external || workplaces ? find("clinics", "slug", external ? s[3] : s[1]) : null;
        if (clinic == null) {
            return error(404, "Not found.");
        }
        if (member(clinic, userId) == null) {
            return error(403, "The user is not a member of the clinic.");
        }
        final String slug = clinic.getString("slug");
        String patientId = null;
        if (external && s.length > 5 && "patients".equals(s[4]) && !NOT_PATIENT_IDS.contains(s[5])) {
            patientId = s[5];
        } else if (workplaces && s.length > 3 && "patient".equals(s[2])) {
            patientId = "restore".equals(s[3]) && s.length > 4 ? s[4] : s[3];
        }
        if (patientId != null) {
            final JSONObject patient = patient(slug, patientId);
            if (patient == null || patient.has("deletedAt") && !c.is("POST", W + "/patient/restore/:p")) {
                return error(404, "Patient not found.");
            }
            if (patient.has("mergedInto")) {
                return merged(patient);
            }
            return routePatient(c, patient);
        }
        if (c.is("POST", X + "/users/search")) {
            return page(c.json(), objects(clinic.getJSONArray("members")).map(this::renderMember));
        }
        if (c.is("POST", X + "/patientRequests/search")) {
            final JSONObject body = c.json();
            final JSONObject filter = body.optJSONObject("filter") != null ? body.getJSONObject("filter") : new JSONObject();
            final String pid = filter.optString("patientId", null);
            final String wanted = filter.optString("state", null);
            final boolean medical = filter.optBoolean("hasMedicalRecord", false);
            final Reply redirect = mergedFilter(slug, pid);
            return redirect != null ? redirect : page(body, inClinic("patientRequests", slug)
                .filter(r -> (pid == null || pid.equals(r.optString("patientId")))
                    && (wanted == null || ("ACTIVE".equals(wanted) ? !"DONE".equals(r.optString("state")) : wanted.equals(r.optString("state"))))
                    && (!medical || r.optJSONArray("medicalRecords") != null && !r.getJSONArray("medicalRecords").isEmpty()))
                .map(r -> renderRequest(r, userId)));
        }
        if (c.is("GET", X + "/patientRequests/:r") || c.is("PUT", X + "/patientRequests/:r/resolve")) {
            final JSONObject r = find("patientRequests", "id", c.param("r"));
            if (r == null || !slug.equals(r.optString("clinicSlug"))) {
                return error(404, "Patient request not found.");
            }
            if ("PUT".equals(c.method)) {
                r.put("state", "DONE").put("doneAt", now());
                return ok(new JSONObject().put("data", renderRequest(r, userId)));
            }
            final JSONObject detail = renderRequest(r, userId).put("medicalRecords", new JSONArray(objects(r.optJSONArray("medicalRecords"))
                .map(m -> new JSONObject(m.toString()).put("downloadUrl", baseUrl() + m.optString("downloadUrl"))).collect(Collectors.toList())));
            if ("true".equals(c.query.get("includeSummary"))) {
                detail.put("summary", r.has("summary") ? r.get("summary") : JSONObject.NULL);
            }
            return ok(new JSONObject().put("data", detail));
        }
        if (c.is("POST", X + "/calendar/reservations/search")) {
            final JSONObject body = c.json();
            final JSONObject filter = body.optJSONObject("filter") != null ? body.getJSONObject("filter") : new JSONObject();
            final JSONObject requestFilter = filter.optJSONObject("patientRequestFilter");
            final String pid = requestFilter == null ? null : requestFilter.optString("patientId", null);
            final Instant since = filter.has("since") ? Instant.parse(filter.getString("since")) : Instant.MIN;
            final Instant until = filter.has("until") ? Instant.parse(filter.getString("until")) : Instant.MAX;
            final Reply redirect = mergedFilter(slug, pid);
            return redirect != null ? redirect : page(body, inClinic("reservations", slug)
                .filter(v -> (pid == null || pid.equals(v.optString("patientId")))
                    && !Instant.parse(v.getString("start")).isBefore(since) && !Instant.parse(v.getString("start")).isAfter(until))
                .map(v -> renderReservation(v, userId)));
        }
        if (c.is("POST", X + "/treatmentPlans/search") || c.is("POST", X + "/outboundReferences/search")) {
            final JSONObject body = c.json();
            final JSONObject filter = body.optJSONObject("filter") != null ? body.getJSONObject("filter") : new JSONObject();
            final String pid = filter.optString("patientId", null);
            final Reply redirect = mergedFilter(slug, pid);
            final boolean plans = "treatmentPlans".equals(s[4]);
            return redirect != null ? redirect : page(body, inClinic(s[4], slug)
                .filter(t -> pid == null || pid.equals(t.optString("patientId")))
                .map(t -> renderPatientItem(t, userId, plans ? "planyPece" : "zadanky")));
        }
        if (c.is("POST", X + "/patients/import")) {
            final JSONObject result = importOne(slug, c.json(), "CREATE_UPDATE");
            final int status = result.getInt("status");
            if (status == 200) {
                return ok(new JSONObject().put("data", renderPatient(result.getJSONObject("patient"))));
            }
            return new Reply(status, new JSONObject().put("message", result.getString("details"))
                .put("data", status == 409 ? result.getJSONArray("conflicts") : JSONObject.NULL));
        }
        if (c.is("POST", X + "/patients/import-bulk")) {
            final JSONObject body = c.json();
            if (body.optJSONArray("data") == null) {
                return error(400, "The body has no data array.");
            }
            final JSONObject job = new JSONObject().put("id", newId()).put("clinicSlug", slug)
                .put("operation", body.optString("operation", "CREATE_UPDATE")).put("items", body.getJSONArray("data"))
                .put("status", "CREATED").put("polls", 0).put("createdAt", now());
            state.getJSONArray("jobs").put(job);
            return ok(new JSONObject().put("data", new JSONObject().put("jobId", job.getString("id"))));
        }
        if (c.is("GET", X + "/patients/import-bulk/:job/status") || c.is("GET", X + "/patients/import-bulk/:job")) {
            final JSONObject job = find("jobs", "id", c.param("job"));
            if (job == null || !slug.equals(job.optString("clinicSlug"))) {
                return error(404, "Job not found.");
            }
            final JSONObject data = new JSONObject().put("jobId", job.getString("id"));
            if ("status".equals(s[s.length - 1])) {
                job.increment("polls");
                if ("CREATED".equals(job.getString("status"))) {
                    job.put("status", "IN_PROGRESS");
                } else if ("IN_PROGRESS".equals(job.getString("status"))) {
                    runJob(job);
                }
            } else {
                data.put("results", job.has("results") ? job.get("results") : JSONObject.NULL);
            }
            return ok(new JSONObject().put("data", data.put("status", job.getString("status"))));
        }
        if (c.is("POST", W + "/members/invitation")) {
            return inviteUser(clinic, c.json(), userId);
        }
        return error(404, "Not found.");
    }

    /** Every call on one patient of the clinic (not merged; deleted only for restore). */
    private Reply routePatient(Call c, JSONObject patient) {
        final String pid = patient.getString("id");
        if (c.is("GET", X + "/patients/:p")) {
            return ok(new JSONObject().put("data", renderPatient(patient)));
        }
        if (c.is("PATCH", X + "/patients/:p")) {
            final JSONObject in = c.json();
            final List<String> missing = missing(in, false);
            if (!missing.isEmpty()) {
                return error(400, "Required: " + missing);
            }
            apply(patient, in);
            return ok(new JSONObject().put("data", renderPatient(patient)));
        }
        if (c.is("DELETE", X + "/patients/:p")) {
            patient.put("deletedAt", now());
            return ok(new JSONObject().put("data", renderPatient(patient)));
        }
        if (c.is("POST", W + "/patient/restore/:p")) {
            patient.remove("deletedAt");
            return ok(new JSONObject().put("data", renderPatient(patient)));
        }
        if (c.is("POST", X + "/patients/:p/invitation")) {
            if (patient.optString("email").isBlank()) {
                return error(400, "The patient has no e-mail to send the invitation to.");
            }
            if (patient.has("userId")) {
                return error(400, "The patient already uses the application.");
            }
            patient.put("invitedAt", now()).put("invitationChannel", c.json().optString("channel", "EMAIL"));
            return ok(new JSONObject().put("data", renderPatient(patient)));
        }
        if (c.is("POST", W + "/patient/:p/prescription/sukl")) {
            final JSONObject erecept = c.json();
            if (erecept.isEmpty()) {
                return error(400, "The prescription is empty.");
            }
            final JSONObject prescription = new JSONObject().put("id", newId()).put("patientId", pid).put("createdAt", now())
                .put("sukl", erecept);
            state.getJSONArray("prescriptions").put(prescription);
            return ok(new JSONObject().put("id", prescription.getString("id")));
        }
        if (c.is("DELETE", W + "/patient/:p/prescription/:rx")) {
            final JSONObject prescription = find("prescriptions", "id", c.param("rx"));
            if (prescription == null || !pid.equals(prescription.optString("patientId"))) {
                return error(404, "Prescription not found.");
            }
            remove(state.getJSONArray("prescriptions"), prescription);
            return ok(new JSONObject());
        }
        // .../documentation/:f/files[/:file]; the client's URI normalisation drops the empty folder segment of Medevio
        final String[] s = c.segments;
        final int at = s.length > 5 && "documentation".equals(s[4]) ? ("files".equals(s[5]) ? 5 : 6) : -1;
        if (at < 0 || s.length <= at || !"files".equals(s[at]) || s.length > at + 2) {
            return error(404, "Not found.");
        }
        final String folderId = at == 5 ? "" : s[5];
        if (s.length == at + 1 && "GET".equals(c.method)) {
            return list(c, all("files").filter(f -> pid.equals(f.optString("patientId")) && folderId.equals(f.optString("folderId")))
                .map(this::renderFile));
        }
        if (s.length == at + 1 && "POST".equals(c.method)) {
            final String name = c.json().optString("name");
            if (name.isBlank()) {
                return error(400, "The file has no name.");
            }
            final JSONObject file = new JSONObject().put("id", newId()).put("patientId", pid).put("folderId", folderId)
                .put("name", name).put("createdAt", now()).put("size", 0);
            state.getJSONArray("files").put(file);
            return ok(renderFile(file));
        }
        if (s.length == at + 2 && "POST".equals(c.method)) {
            final JSONObject file = find("files", "id", s[at + 1]);
            if (file == null || !pid.equals(file.optString("patientId")) || !folderId.equals(file.optString("folderId"))) {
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

    /**
     * One patient of an import (single, or one bulk item): {status, details, patient | conflicts}. CREATE_UPDATE
     * updates the patient named by "id", else creates one, unless a live patient of the clinic has the same birth
     * number (409 with those patients); ONLY_UPDATE updates the patient named by "id" or by the birth number (404 if none).
     */
    private JSONObject importOne(String slug, JSONObject in, String operation) {
        final String birthNumber = in.optString("identificationNumber").trim();
        final String id = in.optString("id", null);
        JSONObject existing = id == null ? null : patient(slug, id);
        if (existing != null && (existing.has("deletedAt") || existing.has("mergedInto"))) {
            existing = null;
        }
        final List<JSONObject> sameBirthNumber = birthNumber.isEmpty() ? List.of() : livePatients(slug)
            .filter(p -> birthNumber.equals(p.optString("identificationNumber"))).collect(Collectors.toList());
        if (existing == null && "ONLY_UPDATE".equals(operation)) {
            existing = sameBirthNumber.isEmpty() ? null : sameBirthNumber.get(0);
            if (existing == null) {
                return new JSONObject().put("status", 404).put("reason", "PATIENT_NOT_FOUND").put("details", "No patient to update.");
            }
        }
        final List<String> missing = missing(in, existing == null);
        if (!missing.isEmpty()) {
            return new JSONObject().put("status", 400).put("reason", "VALIDATION_ERROR").put("details", "Required: " + missing);
        }
        if (existing == null && !sameBirthNumber.isEmpty()) {
            return new JSONObject().put("status", 409).put("reason", "PATIENT_CONFLICT")
                .put("details", String.format("A patient with identification number %s exists: %s", birthNumber,
                    sameBirthNumber.stream().map(p -> p.getString("id")).collect(Collectors.joining(", "))))
                .put("conflicts", new JSONArray(sameBirthNumber.stream().map(this::renderPatient).collect(Collectors.toList())));
        }
        final JSONObject patient = existing != null ? existing
            : new JSONObject().put("id", newId()).put("clinicSlug", slug).put("createdAt", now());
        if (existing == null) {
            state.getJSONArray("patients").put(patient);
        }
        apply(patient, in);
        return new JSONObject().put("status", 200).put("patient", patient);
    }

    /** Runs a bulk job's items in order and files each result by its import_id. */
    private void runJob(JSONObject job) {
        final JSONObject results = new JSONObject().put("successfulImports", new JSONArray())
            .put("skippedImports", new JSONArray()).put("failedImports", new JSONArray());
        final JSONArray items = job.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            final JSONObject result = importOne(job.getString("clinicSlug"), item, job.getString("operation"));
            final JSONObject entry = new JSONObject().put("import_id", item.optString("import_id", String.valueOf(i)));
            final int status = result.getInt("status");
            if (status == 200) {
                results.getJSONArray("successfulImports").put(entry.put("patientId", result.getJSONObject("patient").getString("id")));
            } else {
                results.getJSONArray(status == 409 ? "skippedImports" : "failedImports")
                    .put(entry.put("reason", result.getString("reason")).put("details", result.getString("details")));
            }
        }
        job.put("results", results).put("status", "FINISHED").put("finishedAt", now());
    }

    private Reply inviteUser(JSONObject clinic, JSONObject in, String invitedBy) {
        final String email = in.optString("email").trim();
        if (email.isEmpty()) {
            return error(400, "The e-mail is required.");
        }
        final JSONArray wanted = in.optJSONArray("roleIds") != null ? in.getJSONArray("roleIds") : new JSONArray();
        final JSONArray roleIds = new JSONArray(all("roles")
            .filter(r -> wanted.toList().contains(r.getString("id")) || wanted.toList().contains(r.getString("key")))
            .map(r -> r.getString("id")).collect(Collectors.toList()));
        if (roleIds.isEmpty()) {
            return error(400, "No known role was given.");
        }
        JSONObject invited = find("users", "email", email);
        if (invited != null && member(clinic, invited.getString("id")) != null) {
            return error(400, "The user is already a member of the clinic.");
        }
        if (invited == null) {
            invited = new JSONObject().put("id", newId()).put("email", email).put("name", in.optString("firstName"))
                .put("surname", in.optString("lastName")).put("phone", "")
                .put("isNurse", roles(roleIds).anyMatch(r -> "nurse".equals(r.optString("key"))));
            state.getJSONArray("users").put(invited);
        }
        final JSONObject member = new JSONObject().put("id", newId()).put("userId", invited.getString("id"))
            .put("roleIds", roleIds).put("invitedBy", invitedBy).put("invitedAt", now());
        clinic.getJSONArray("members").put(member);
        return ok(new JSONObject().put("id", member.getString("id")).put("workplaceId", clinic.getString("slug"))
            .put("userId", invited.getString("id")).put("email", email));
    }

    private static Reply merged(JSONObject patient) {
        return ok(new JSONObject().put("code", "PATIENT_MERGED").put("mergedInto", patient.getString("mergedInto"))
            .put("message", String.format("The patient %s was merged into %s.", patient.getString("id"), patient.getString("mergedInto"))));
    }

    /** The merge answer when a search names a merged patient of the clinic, else null. */
    private Reply mergedFilter(String slug, String patientId) {
        final JSONObject patient = patientId == null ? null : patient(slug, patientId);
        return patient != null && patient.has("mergedInto") ? merged(patient) : null;
    }

    /** name and surname must not be blank: on create always, on update when sent. */
    private static List<String> missing(JSONObject in, boolean always) {
        return Stream.of("name", "surname").filter(k -> (always || in.has(k)) && in.optString(k).isBlank()).collect(Collectors.toList());
    }

    /** Copies the fields sent (import: address in patientData with postCode; update: flat with postalCode); null clears. */
    private static void apply(JSONObject patient, JSONObject in) {
        for (String k : PATIENT_FIELDS) {
            put(patient, k, in, k);
        }
        if (in.has("insuranceCompanyId")) {
            patient.put("insuranceCompanyCode", in.isNull("insuranceCompanyId") ? null : in.get("insuranceCompanyId").toString().replaceFirst("^CZ", ""));
        }
        final JSONObject address = in.optJSONObject("patientData") != null ? in.getJSONObject("patientData") : in;
        put(patient, "street", address, "street");
        put(patient, "city", address, "city");
        put(patient, "postalCode", address, address.has("postCode") ? "postCode" : "postalCode");
        put(patient, "houseNumber", address, "houseNumber");
        put(patient, "landRegistryNumber", address, "landRegistryNumber");
    }

    private JSONObject renderPatient(JSONObject p) {
        final String status = p.has("deletedAt") ? "DELETED" : p.has("userId") ? "REGISTERED" : p.has("invitedAt") ? "INVITED" : "NOT_REGISTERED";
        return copy(p, "id", "name", "surname", "identificationNumber", "dob", "phone", "email", "street", "city",
                "postalCode", "houseNumber", "landRegistryNumber")
            .put("status", status)
            .put("url", clinicUrl(p, "/klinika/pacienti/" + p.getString("id")))
            .put("urlCreateEvent", clinicUrl(p, "/klinika/kalendar/?patientId=" + p.getString("id")))
            .put("insuranceCompanyObject", p.has("insuranceCompanyCode")
                ? new JSONObject().put("code", p.getString("insuranceCompanyCode")) : JSONObject.NULL)
            .put("user", p.has("userId") ? new JSONObject().put("id", p.getString("userId")) : JSONObject.NULL);
    }

    private JSONObject renderRequest(JSONObject r, String userId) {
        final String value = r.optString("state", "ACTIVE");
        final JSONObject patient = find("patients", "id", r.optString("patientId", null));
        return without(r, "clinicSlug", "summary", "medicalRecords")
            .put("state", new JSONObject().put("value", value).put("label", STATE_LABELS.getOrDefault(value, value)))
            .put("url", clinicUrl(r, "/klinika/pozadavky/" + r.getString("id")))
            .put("patient", patient == null ? JSONObject.NULL : renderPatient(patient))
            .put("isMine", userId.equals(r.optString("doctorId")))
            .put("hasUnreadMessage", r.optBoolean("hasUnreadMessage"))
            .put("reservations", new JSONArray(all("reservations").filter(v -> r.getString("id").equals(v.optString("patientRequestId")))
                .map(v -> copy(v, "id", "start", "end", "canceledAt").put("calendar", calendar(v))).collect(Collectors.toList())));
    }

    private JSONObject renderReservation(JSONObject v, String userId) {
        final JSONObject request = find("patientRequests", "id", v.optString("patientRequestId", null));
        final JSONObject patient = find("patients", "id", v.optString("patientId", null));
        return copy(v, "id", "calendarId", "patientRequestId", "title", "note", "start", "end", "done", "videoCallDoctorUrl", "canceledAt")
            .put("hasUnreadMessage", v.optBoolean("hasUnreadMessage")).put("isMine", userId.equals(v.optString("doctorId")))
            .put("calendar", calendar(v))
            .put("patientRequest", new JSONObject().put("id", request == null ? JSONObject.NULL : request.getString("id"))
                .put("eventType", v.optString("eventType"))
                .put("patient", patient == null ? JSONObject.NULL : renderPatient(patient))
                .put("internalNotes", request != null && request.has("internalNotes") ? request.get("internalNotes") : new JSONArray()));
    }

    /** A treatment plan or outbound reference: stored keys plus url, isMine and the patient's summary. */
    private JSONObject renderPatientItem(JSONObject t, String userId, String area) {
        final JSONObject patient = find("patients", "id", t.optString("patientId", null));
        return without(t, "clinicSlug", "patientId", "doctorId")
            .put("url", clinicUrl(t, "/klinika/" + area + "/" + t.getString("id")))
            .put("isMine", userId.equals(t.optString("doctorId")))
            .put("hasUnreadMessage", t.optBoolean("hasUnreadMessage"))
            .put("patient", patient == null ? JSONObject.NULL : copy(patient, "id", "name", "surname", "identificationNumber"));
    }

    private JSONObject renderUser(JSONObject u) {
        return copy(u, "id", "email", "name", "surname", "phone", "isNurse");
    }

    private JSONObject renderMember(JSONObject m) {
        return renderUser(find("users", "id", m.getString("userId"))).put("roles", new JSONArray(roles(m.getJSONArray("roleIds")).collect(Collectors.toList())));
    }

    private JSONObject renderFile(JSONObject f) {
        return copy(f, "id", "name", "createdAt", "size").put("links", new JSONArray().put(new JSONObject().put("rel", "self")
            .put("href", baseUrl() + "/files/" + f.getString("id")).put("method", "GET")));
    }

    private Object calendar(JSONObject v) {
        final JSONObject calendar = find("calendars", "id", v.optString("calendarId", null));
        return calendar == null ? JSONObject.NULL : copy(calendar, "id", "name");
    }

    private Stream<JSONObject> roles(JSONArray roleIds) {
        return all("roles").filter(r -> roleIds.toList().contains(r.getString("id")));
    }

    private static JSONObject member(JSONObject clinic, String userId) {
        return objects(clinic.optJSONArray("members")).filter(m -> userId.equals(m.optString("userId"))).findFirst().orElse(null);
    }

    private JSONObject patient(String slug, String id) {
        final JSONObject result = find("patients", "id", id);
        return result != null && slug.equals(result.optString("clinicSlug")) ? result : null;
    }

    /** Patients of the clinic that are neither deleted nor merged. */
    private Stream<JSONObject> livePatients(String slug) {
        return inClinic("patients", slug).filter(p -> !p.has("deletedAt") && !p.has("mergedInto"));
    }

    private Stream<JSONObject> inClinic(String collection, String slug) {
        return all(collection).filter(o -> slug.equals(o.optString("clinicSlug")));
    }

    private Stream<JSONObject> all(String collection) {
        return objects(state.getJSONArray(collection));
    }

    private JSONObject find(String collection, String key, String value) {
        return value == null ? null : all(collection).filter(o -> value.equals(o.optString(key, null))).findFirst().orElse(null);
    }

    private static JSONObject without(JSONObject source, String... keys) {
        final JSONObject result = new JSONObject(source.toString());
        for (String key : keys) {
            result.remove(key);
        }
        return result;
    }

    private String baseUrl() {
        return "https://" + getHostname();
    }

    private String clinicUrl(JSONObject o, String path) {
        return baseUrl() + "/" + o.optString("clinicSlug") + path;
    }

    /** {"data": items[offset, offset+limit)} by the body's pagination (limit 100, offset 0 when absent). */
    private static Reply page(JSONObject body, Stream<JSONObject> items) {
        final JSONObject pagination = body.optJSONObject("pagination") != null ? body.getJSONObject("pagination") : new JSONObject();
        final int limit = pagination.optInt("limit", DEFAULT_LIMIT);
        final int offset = pagination.optInt("offset", 0);
        final List<JSONObject> list = items.collect(Collectors.toList());
        return ok(new JSONObject().put("data", new JSONArray(list.stream().skip(offset).limit(limit).collect(Collectors.toList())))
            .put("pagination", new JSONObject().put("limit", limit).put("offset", offset).put("total", list.size())));
    }
}
