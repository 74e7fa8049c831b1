/*
 * Shared helpers that turn case and event objects into entries of the "case" and "event" arrays of
 * an output object, and that pick URLs out of link streams. appendCase and appendEvent create
 * their array on first use, flatten the object's fields, optionally embed a patient built by
 * ConflictPatientBuilder and the AIS doctor code, and append one entry. urlFromLinkStream selects
 * the first GET link with a given rel, and addUrlToObject writes that link into an entry.
 * appendEvent uses them here, and the output builders use them for their own entries.
 */
package cg.cz.integration.client;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.Member;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.support.JSONHelper;

import java.util.Optional;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {
    private final static Logger logger = LoggerFactory.getLogger(Helper.class);

    /**
     * Returns the tenant's integration system name unchanged.
     */
    public static String resolveIntegrationName(IExtendedTenant tenant) {
        String integrationName = tenant.getIntegrationSystem();

        return  integrationName;
    }


    public static void  appendCase(JSONObject json, Case caseWrapper, JSONObject aisPatient, PatientUser patient, JSONObject aisDoctor,
                                   String patientId, Member doctorDetail) {
        // A patient counts as archived only when archivedAt is set and is not an empty string.
        boolean isPatientArchived = (patient !=null
                && patient.getArchivedAt() != null
                && !"".equals(patient.getArchivedAt()));

        JSONArray jsonArray = json.optJSONArray("case");
        if (jsonArray == null) {
            jsonArray = new JSONArray();
            json.put("case", jsonArray);
        }


        JSONObject caseObject = new JSONObject();

        caseObject.put("id", JSONHelper.NormalizeNull(caseWrapper.getId()));
        caseObject.put("ismine", JSONHelper.NormalizeNull(caseWrapper.isMine()));

        // These values are put without NormalizeNull. org.json's put with a null value removes the
        // key, so a null title, url or similar field is left out instead of being written as null.
        caseObject.put("title", caseWrapper.getTitle());
        caseObject.put("solved", caseWrapper.getSolved());
        caseObject.put("url", caseWrapper.getUrl());
        caseObject.put("zprava", caseWrapper.isUnread());
        caseObject.put("solver", caseWrapper.getSolver());
        caseObject.put("dat", JSONHelper.utcToLocalDateTime(caseWrapper.getCreatedAt()));
        caseObject.put("lastCaseEntryTime", JSONHelper.utcToLocalDateTime(caseWrapper.getLastCaseEntryTime()));
        caseObject.put("priorita", JSONHelper.NormalizeNull(caseWrapper.getPriorityLabel()));
        caseObject.put("prioritavalue", JSONHelper.NormalizeNull(caseWrapper.getPriority()));
        caseObject.put("datum", JSONHelper.NormalizeNull(JSONHelper.utcToLocalDateTime(caseWrapper.getDueDate())));
        caseObject.put("vyrizeno", JSONHelper.NormalizeNull(JSONHelper.utcToLocalDateTime(caseWrapper.getDoneAt())));
        caseObject.put("stav", JSONHelper.NormalizeNull(caseWrapper.getStateLabel()));
        caseObject.put("stavvalue", JSONHelper.NormalizeNull(caseWrapper.getStateValue()));
        caseObject.put("podstav", JSONHelper.NormalizeNull(caseWrapper.getSubstateName()));
        caseObject.put("fronta", JSONHelper.NormalizeNull(caseWrapper.getQueueName()));
        caseObject.put("platba", JSONHelper.NormalizeNull(caseWrapper.getPayment()));
        caseObject.put("stitky", JSONHelper.NormalizeNull(caseWrapper.getTags()));
        caseObject.put("internipoznamky", JSONHelper.NormalizeNull(caseWrapper.getInternalNotes()));
        caseObject.put("udalost", JSONHelper.NormalizeNull(caseWrapper.getReservation()));
        caseObject.put("prilohy", caseWrapper.getPrilohy());

        // The patient block is built only when a cloud patient is passed. aisPatient becomes its
        // pac, and a non-empty patientId replaces the id imported from the user.
        if (patient != null) {
            ConflictPatientBuilder cpb = new ConflictPatientBuilder();
            cpb.importFromMeddiPatientUser(patient);
            cpb.setIsArchived(isPatientArchived);
            cpb.setPac(aisPatient);

            if (patientId != null && !"".equals(patientId)) {
                cpb.setId(patientId);
            }

            JSONObject cloudPatientObject = cpb.build();
            caseObject.put("patient",  JSONHelper.NormalizeNull(cloudPatientObject));
        }
        if (aisDoctor != null) {
            caseObject.put("zam", JSONHelper.NormalizeNull( aisDoctor.optString("zam")));
        }

        // Needs a last name. With a first name the result is "First Last", otherwise the last name
        // alone.
        if (doctorDetail != null && doctorDetail.getUser() != null && doctorDetail.getUser().getLastName() != null) {
            String doctorName;
            if (doctorDetail.getUser().getFirstName() != null) {
                doctorName = String.format("%s %s", doctorDetail.getUser().getFirstName(), doctorDetail.getUser().getLastName());
            } else {
                doctorName =doctorDetail.getUser().getLastName();
            }
            caseObject.put("doctorName", JSONHelper.NormalizeNull(doctorName));
        }

        // Written last, so an integration system name equal to a field key above would replace
        // that field.
        if (caseWrapper.getIntegrationSystem() != null) {
            caseObject.put(caseWrapper.getIntegrationSystem(), caseWrapper.toJson());
        }

        jsonArray.put(caseObject);
    }

    public static void appendEvent(JSONObject json, Event event, Calendar calendar, JSONObject aisPatient, PatientUser patient, JSONObject aisDoctor) {
        boolean isPatientArchived = (patient !=null
                && patient.getArchivedAt() != null
                && !"".equals(patient.getArchivedAt()));

        JSONArray jsonArray = json.optJSONArray("event");
        if (jsonArray == null) {
            jsonArray = new JSONArray();
            json.put("event", jsonArray);
        }

        JSONObject eventObject = new JSONObject();


        // The entry id is the id of the event's case, not a separate event id.
        eventObject.put("id", JSONHelper.NormalizeNull(event.getCaseId()));
        eventObject.put("zprava", JSONHelper.NormalizeNull(event.isUnread()));
        eventObject.put("ismine", JSONHelper.NormalizeNull(event.isMine()));
        eventObject.put("title", JSONHelper.NormalizeNull(event.getTitle()));
        eventObject.put("type", JSONHelper.NormalizeNull(event.getType()));
        eventObject.put("description", JSONHelper.NormalizeNull(event.getDescription()));
        eventObject.put("end", JSONHelper.utcToLocalDateTime(event.getEnd()));
        eventObject.put("start", JSONHelper.utcToLocalDateTime(event.getStart()));
        eventObject.put("stav", JSONHelper.NormalizeNull(event.getDone()));
        String videoCallDoctorUrl = event.getVideoCallDoctorUrl();
        // True only for a non-null, non-empty doctor video URL; the URL itself is not put into the
        // output.
        eventObject.put("videohovor", videoCallDoctorUrl != null && !"".equals(videoCallDoctorUrl));
        eventObject.put("internipoznamky", JSONHelper.NormalizeNull(event.getInternalNotes()));
        addUrlToObject(eventObject, event.getLinksStream(), "self");

        // An explicitly passed calendar takes precedence over the name stored on the event.
        String calendarName = calendar != null ? calendar.getName() : event.getCalendarName();

        eventObject.put("kalendar", JSONHelper.NormalizeNull(calendarName));

        eventObject.put("jmeno", JSONHelper.NormalizeNull(event.getPatientName()));
        eventObject.put("rodnecislo", JSONHelper.NormalizeNull(event.getBirthNumber()));

        // Unlike appendCase, no patientId override is applied here.
        if (patient != null) {
            ConflictPatientBuilder cpb = new ConflictPatientBuilder();
            cpb.importFromMeddiPatientUser(patient);
            cpb.setIsArchived(isPatientArchived);
            cpb.setPac(aisPatient);


            JSONObject cloudPatientObject = cpb.build();
            eventObject.put("patient",  JSONHelper.NormalizeNull(cloudPatientObject));
        }
        if (aisDoctor != null) {
            eventObject.put("zam", JSONHelper.NormalizeNull( aisDoctor.optString("zam")));
        }

        eventObject.put("prilohy", JSONHelper.NormalizeNull( event.getPrilohy()));

        jsonArray.put(eventObject);

    }


    /**
     * url is always written, even when no link matched. urlrel is added only for a rel other than
     * null, empty or self: "pdf" gives urlrel "pdf", while null gives none.
     */
    public static void addUrlToObject(JSONObject jsonObject, Stream<Link> linkStream, String rel) {
        String url = urlFromLinkStream(linkStream, rel);
        jsonObject.put("url", JSONHelper.NormalizeNull(url));
        if (  null != rel && !"".equals(rel) && !"self".equals(rel) ) {
            jsonObject.put("urlrel", rel);
        }
    }

    public static String urlFromLinkStream(Stream<Link> linkStream, String rel) {
        String url = null;


        // A null rel means the self link. An empty rel is not defaulted and matches only links
        // whose rel is empty.
        if (rel == null) {
            rel = "self";
        }
        // Copied into a final local because rel is reassigned above and the lambda can capture
        // only effectively final variables.
        final String relForFind = rel;


        // findFirst consumes the stream, so each call needs a fresh stream. Links with another
        // method or an empty href are skipped, and the first qualifying link in stream order wins.
        Optional<Link> firstLink = linkStream.filter(l->relForFind.equals(l.getRel()) && "GET".equals(l.getMethod()) && (null != l.getHref() && !"".equals(l.getHref()))
        ).findFirst();


        if (firstLink.isPresent()) {
            String href =  firstLink.get().getHref();

            if (href != null) {
                // Surrounding whitespace is removed, so " /x " becomes "/x", and a whitespace-only
                // href yields an empty string.
                url = href.trim();
            }
        }

        return url;
    }

}
