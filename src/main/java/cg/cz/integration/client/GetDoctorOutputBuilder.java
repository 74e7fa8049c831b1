/*
 * Assembles the doctor oriented output JSON: detail objects from nested builders, cases and events
 * through Helper, and arrays of calendars, treatment plans and outbound references, each created
 * on its first append and extended afterwards. setCollisionPacs maintains a single
 * patientsImportStatus object describing a patient import run. Values pass through
 * JSONHelper.NormalizeNull, and UTC times through JSONHelper.utcToLocalDateTime, before being
 * stored.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.Link;
import cg.cz.integration.server.dto.Member;
import cg.cz.integration.server.dto.OutboundReference;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.integration.server.dto.TreatmentPlan;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;
import cg.cz.support.JSONHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDoctorOutputBuilder
    extends GenericOutputBuilder
{
    public void setUserDetail(UserDetailOutputBuilder builder)
    {
        json.put("userdetail", JSONHelper.NormalizeNull(builder.build()));
    }

    public void setStatus(String status)
    {
        // Stored without NormalizeNull, so with org.json a null status removes the key.
        json.put("status", status);
    }

    /**
     * Helper writes into this builder's json, the same object the other appenders fill.
     */
    public void appendCase(Case caseWrapper, JSONObject aisPatient, PatientUser patient, JSONObject aisDoctor, String patientId, Member doctorDetail)
    {
        Helper.appendCase(this.json, caseWrapper, aisPatient, patient, aisDoctor, patientId, doctorDetail);
    }
    
    public void appendEvent(Event event, Calendar calendar, JSONObject aisPatient, PatientUser patient, JSONObject aisDoctor)
    {
        Helper.appendEvent(this.json, event, calendar, aisPatient, patient, aisDoctor);
    }

    public void setWorkplaceDetail(WorkplaceDetailOutputBuilder builder)
    {
        json.put("workplacedetail", JSONHelper.NormalizeNull(builder.build()));
    }

    public void appendCalendar(Calendar calendar)
    {
        JSONArray jsonArray = json.optJSONArray("calendar");

        if (jsonArray == null)
        {
            jsonArray = new JSONArray();
            json.put("calendar", jsonArray);
        }

        JSONObject calendarObject = new JSONObject();
        // Each link becomes a key "url" plus its trimmed, lowercased rel, so a rel of " Self "
        // gives "urlself"; two links with the same rel keep only the last href.
        Link[] links = calendar.getLinksStream().toArray(Link[]::new);
        for (Link link : links)
        {
            String attrName = "url" + link.getRel().trim().toLowerCase();
            calendarObject.put(attrName, link.getHref());
        }

        calendarObject.put("type", calendar.getType());
        calendarObject.put("name", calendar.getName());
        if (calendar.getIntegrationSystem() != null)
        {
            // The calendar's own JSON is added under a key named after its integration system only
            // when that system is set.
            calendarObject.put(calendar.getIntegrationSystem(), calendar.toJson());
        }
        jsonArray.put(calendarObject);
    }

    public void setCollisionPacs(IPatientImportProblem[] patientImportProblems, Exception ex, Long countNotImportedJobs, LocalDateTime dateLastImportedJobs, String progressMessage)
    {
        // An existing status object is reused, so repeated calls update its fields in place; an
        // earlier patientCollisions list stays when a later call has no problems.
        JSONObject patientsImportStatus = json.optJSONObject("patientsImportStatus");
        if (patientsImportStatus == null)
        {
            patientsImportStatus = new JSONObject();
        }

        // error is true exactly when an exception is passed, and message then carries its text.
        patientsImportStatus.put("error", ex != null);
        patientsImportStatus.put("message", JSONHelper.NormalizeNull(ex != null ? ex.getMessage(): null));

        if (patientImportProblems != null && patientImportProblems.length > 0)
        {
            JSONArray collisionPacsArray = new JSONArray();

            for (IPatientImportProblem problem: patientImportProblems)
            {
                JSONObject obj = new JSONObject();
                obj.put("pac", problem.getPacId());
                obj.put("type", problem.getType());
                // Conflict details are written only when a conflict count exists, and
                // getConflictPatientIds must then return a non-null collection to iterate.
                if (problem.getConflictCount() != null)
                {
                    obj.put("conflictCount", problem.getConflictCount());
                    JSONArray patientIds = new JSONArray();
                    for (String id: problem.getConflictPatientIds())
                    {
                        patientIds.put(id);
                    }
                    obj.put("conflictPatientIds", patientIds);
                }
                if (problem.getProblem() != null)
                {
                    obj.put("problem", problem.getProblem());
                }

                collisionPacsArray.put(obj);
            }

            patientsImportStatus.put("patientCollisions", collisionPacsArray);
        }

        patientsImportStatus.put("countNotImportedJobs", JSONHelper.NormalizeNull(countNotImportedJobs));
        String dateLastImportedJobsText = null;
        if (dateLastImportedJobs != null)
        {
            // The last import time is written in the same yyyy-MM-dd'T'HH:mm:ss form used for
            // licence dates; a null time stays null before NormalizeNull.
            DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            dateLastImportedJobsText = formater.format(dateLastImportedJobs);
        }
        patientsImportStatus.put("dateLastImportedJobs", JSONHelper.NormalizeNull(dateLastImportedJobsText));
        // Stored raw, so a null progress message leaves the key out.
        patientsImportStatus.put("progressMessage", progressMessage);

        // Put back under the same key so a newly created status object gets attached; a reused one
        // simply replaces itself.
        json.put("patientsImportStatus", patientsImportStatus);
    }

    public void appendTreatmentPlan(TreatmentPlan treatmentPlan, JSONObject aisPatient)
    {
        JSONArray array = json.optJSONArray("treatmentplan");

        if (array == null)
        {
            array = new JSONArray();
            json.put("treatmentplan", array);
        }

        // Some keys repeat a source value: name and lecebnyplan both hold the title, and dat and
        // datumspusteni both come from the creation time.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", JSONHelper.NormalizeNull(treatmentPlan.getId()));
        jsonObject.put("name", JSONHelper.NormalizeNull(treatmentPlan.getTitle()));
        jsonObject.put("url", JSONHelper.NormalizeNull(treatmentPlan.getUrl()));
        jsonObject.put("unread", JSONHelper.NormalizeNull(treatmentPlan.isUnread()));
        jsonObject.put("ismine", JSONHelper.NormalizeNull(treatmentPlan.isMine()));
        jsonObject.put("solver", JSONHelper.NormalizeNull(treatmentPlan.getSolver()));
        jsonObject.put("dat", JSONHelper.utcToLocalDateTime(treatmentPlan.getCreatedAt()));
        jsonObject.put("status", JSONHelper.NormalizeNull(treatmentPlan.getStatus()));
        jsonObject.put("patientid", JSONHelper.NormalizeNull(treatmentPlan.getPatientId()));
        jsonObject.put("jmeno", JSONHelper.NormalizeNull(treatmentPlan.getPatientName()));
        jsonObject.put("rodnecislo", JSONHelper.NormalizeNull(treatmentPlan.getBirthNumber()));
        jsonObject.put("datumspusteni", JSONHelper.NormalizeNull(JSONHelper.utcToLocalDateTime(treatmentPlan.getCreatedAt())));
        jsonObject.put("lecebnyplan", JSONHelper.NormalizeNull(treatmentPlan.getTitle()));
        // pac comes from the AIS patient when given; a null aisPatient gives a null pac.
        jsonObject.put("pac", JSONHelper.NormalizeNull(aisPatient != null ? aisPatient.optString("pac") : null));

        array.put(jsonObject);
    }

    public void appendOutboundReference(OutboundReference outboundReference, JSONObject aisPatient)
    {
        JSONArray array = json.optJSONArray("outboundreference");

        if (array == null)
        {
            array = new JSONArray();
            json.put("outboundreference", array);
        }

        JSONObject jsonObject = new JSONObject();

        // The reference maps its title to typreference, its unread flag to zprava and its solver
        // to cilovaklinika; udalost holds the visit start converted from UTC.
        jsonObject.put("id", JSONHelper.NormalizeNull(outboundReference.getId()));
        jsonObject.put("typreference", JSONHelper.NormalizeNull(outboundReference.getTitle()));
        jsonObject.put("url", JSONHelper.NormalizeNull(outboundReference.getUrl()));
        jsonObject.put("zprava", JSONHelper.NormalizeNull(outboundReference.isUnread()));
        jsonObject.put("cilovaklinika", JSONHelper.NormalizeNull(outboundReference.getSolver()));
        jsonObject.put("dat", JSONHelper.utcToLocalDateTime(outboundReference.getCreatedAt()));
        jsonObject.put("status", JSONHelper.NormalizeNull(outboundReference.getStatus()));
        jsonObject.put("patientid", JSONHelper.NormalizeNull(outboundReference.getPatientId()));
        jsonObject.put("jmeno", JSONHelper.NormalizeNull(outboundReference.getPatientName()));
        jsonObject.put("rodnecislo", JSONHelper.NormalizeNull(outboundReference.getBirthNumber()));
        jsonObject.put("udalost", JSONHelper.NormalizeNull(JSONHelper.utcToLocalDateTime(outboundReference.getVisitStart())));
        jsonObject.put("stav", JSONHelper.NormalizeNull(outboundReference.getStateLabel()));
        jsonObject.put("stavvalue", JSONHelper.NormalizeNull(outboundReference.getStateValue()));
        jsonObject.put("podstav", JSONHelper.NormalizeNull(outboundReference.getSubstateName()));
        jsonObject.put("viditelnost", JSONHelper.NormalizeNull(outboundReference.getVisibilityLabel()));
        jsonObject.put("pac", JSONHelper.NormalizeNull(aisPatient != null ? aisPatient.optString("pac") : null));

        array.put(jsonObject);
    }
}
