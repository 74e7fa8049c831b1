/*
 * Assembles the JSON answer for one patient in the inherited json object. setPatientDetail fills
 * the patient block and, when a G2 record is given, its difference against that record. Each
 * append method adds one entry to a list keyed by its kind, and each list is created on its first
 * append. Calls of one kind therefore accumulate in call order, and a kind that is never appended
 * is absent from the output. Cases and events go through Helper with no patient or doctor data, so
 * their entries carry no patient, zam or doctorName fields.
 */
package cg.cz.integration.client;

import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.GetPatientOutput;
import cg.cz.integration.server.dto.OutboundReference;
import cg.cz.integration.server.dto.TreatmentPlan;
import cg.cz.integration.server.meddi.dto.DocumentWrapper;
import cg.cz.integration.server.meddi.dto.PrescriptionWrapper;
import cg.cz.integration.server.meddi.dto.QuestionnaireWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientOutputBuilder extends GenericOutputBuilder {

    public void setStatus(String status) {
        json.put("status", status);
    }

    public void appendCase(Case caseWrapper) {

        Helper.appendCase(json, caseWrapper, null, null, null, null, null);
    }


    /**
     * Combines the cloud patient's user, its self and createEvent links, its status and the
     * optional G2 record into one ConflictPatientBuilder result, stored under "patient".
     * patientdiff is written only when a G2 record is given. It compares the built object with its
     * own "g2patient" member, and optJSONObject yields null if the builder added no such member.
     */
    public void setPatientDetail(GetPatientOutput patient, GetPacsIVItemOutputWrapper g2Patient) {

        ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
        conflictPatientBuilder.importFromMeddiPatientUser(patient.getUser());
        conflictPatientBuilder.setUrl(Helper.urlFromLinkStream(patient.getLinksStream(), "self"));
        conflictPatientBuilder.setLinks(patient.getLinks());
        conflictPatientBuilder.setUrlCreateEvent(Helper.urlFromLinkStream(patient.getLinksStream(), "createEvent"));
        if (g2Patient != null) {
            conflictPatientBuilder.setG2PatientDetail(g2Patient);
        }
        conflictPatientBuilder.setCloudPatientStatus(patient.getStatus());

        JSONObject patientJson = conflictPatientBuilder.build();
        json.put("patient", patientJson);
        // False when the patient has no user; otherwise it takes the user's own flag.
        json.put("cloudPatientExists", patient.getUser() != null && patient.getUser().getCloudPatientExists());
        if ( g2Patient != null) {
            json.put("patientdiff",
                     PatientDiffBuilder.build(patientJson,  patientJson.optJSONObject("g2patient")));
        }
    }

    /**
     * The calendar may be null, in which case Helper falls back to the calendar name stored on the
     * event.
     */
    public void appendEvent(Event event, Calendar calendar) {

        Helper.appendEvent(json, event, calendar, null, null, null);
    }

    public void appendDocument(DocumentWrapper document) {

        // optJSONArray returns null when the key is absent, so the first call creates the array
        // and attaches it. Because json keeps the same reference, later puts into documentArray
        // appear in the output without putting the array again.
        JSONArray documentArray = json.optJSONArray("document");
        if (documentArray == null) {
            documentArray = new JSONArray();
            json.put("document", documentArray);
        }

        JSONObject jsonObject = new JSONObject();

        // When the document names an integration system, its full JSON is nested under that system
        // name as the key, next to the flattened fields below.
        if (document.getIntegrationSystem() != null) {
            jsonObject.put(document.getIntegrationSystem(), document.toJson());
        }

        jsonObject.put("dat", JSONHelper.utcToLocalDateTime(document.getCreatedAt()));
        jsonObject.put("title", JSONHelper.NormalizeNull(document.getTitle()));
        // Looks for the "pdf" link instead of self, so the entry also gets urlrel set to "pdf".
        Helper.addUrlToObject(jsonObject, document.getLinksStream(), "pdf");
        jsonObject.put("type", JSONHelper.NormalizeNull(document.getType()));

        documentArray.put(jsonObject);
    }

    /**
     * Same list pattern as documents, but an entry holds only the nested system JSON and the URL.
     */
    public void appendPrescription(PrescriptionWrapper prescription) {

        JSONArray documentArray = json.optJSONArray("prescription");
        if (documentArray == null) {
            documentArray = new JSONArray();
            json.put("prescription", documentArray);
        }

        JSONObject jsonObject = new JSONObject();

        if (prescription.getIntegrationSystem() != null) {
            jsonObject.put(prescription.getIntegrationSystem(), prescription.toJson());
        }

        // A null rel makes Helper search for the self link and write no urlrel.
        Helper.addUrlToObject(jsonObject, prescription.getLinksStream(), null);

        documentArray.put(jsonObject);
    }


    /**
     * Like prescriptions, but the entry also records the creation time and the title.
     */
    public void appendQuestionnaire(QuestionnaireWrapper questionnaire) {

        JSONArray documentArray = json.optJSONArray("questionnaire");
        if (documentArray == null) {
            documentArray = new JSONArray();
            json.put("questionnaire", documentArray);
        }

        JSONObject jsonObject = new JSONObject();

        if (questionnaire.getIntegrationSystem() != null) {
            jsonObject.put(questionnaire.getIntegrationSystem(), questionnaire.toJson());
        }

        Helper.addUrlToObject(jsonObject, questionnaire.getLinksStream(), null);

        jsonObject.put("dat", JSONHelper.utcToLocalDateTime(questionnaire.getCreatedAt()));
        jsonObject.put("title", JSONHelper.NormalizeNull(questionnaire.getTitle()));

        documentArray.put(jsonObject);
    }



    /**
     * Flattens a treatment plan into the list fields. createdAt is written twice (dat and
     * datumspusteni) and the title twice (name and lecebnyplan), so each pair carries the same
     * source value.
     */
    public void appendTreatmentPlan(TreatmentPlan treatmentPlan) {
        JSONArray array = json.optJSONArray("treatmentplan");
        if (array == null) {
            array = new JSONArray();
            json.put("treatmentplan", array);
        }

        JSONObject jsonObject = new JSONObject();

        if (treatmentPlan.getIntegrationSystem() != null) {
            jsonObject.put(treatmentPlan.getIntegrationSystem(), treatmentPlan.toJson());
        }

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

        array.put(jsonObject);
    }




    /**
     * Follows the treatment plan pattern. zprava carries the unread flag, and udalost carries the
     * visit start converted to local time.
     */
    public void appendOutboundReference(OutboundReference outboundReference) {
        JSONArray array = json.optJSONArray("outboundreference");
        if (array == null) {
            array = new JSONArray();
            json.put("outboundreference", array);
        }

        JSONObject jsonObject = new JSONObject();

        if (outboundReference.getIntegrationSystem() != null) {
            jsonObject.put(outboundReference.getIntegrationSystem(), outboundReference.toJson());
        }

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

        array.put(jsonObject);
    }


    public void appendDocumentationFile(DocumentationFileBuilder file) {
        JSONArray documentArray = json.optJSONArray("documentationfile");
        if (documentArray == null) {
            documentArray = new JSONArray();
            json.put("documentationfile", documentArray);
        }

        // build() runs here, once per append, and its result is added as the list entry.
        documentArray.put(file.build());

    }


}
