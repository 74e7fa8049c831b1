/*
 * Fills the inherited json object with one patient's data for a conflict record:
 * importFromMeddiPatientUser copies a PatientUser's identity, insurance, address and contact
 * fields plus its full JSON, and the setters add URLs, links, AIS identifiers, archive and cloud
 * status. setG2PatientDetail nests a second patient converted from a G2 AIS item and built by a
 * fresh ConflictPatientBuilder. Every setter writes straight into the shared json, so a later
 * write to the same key overwrites an earlier one.
 */
package cg.cz.integration.client;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientUserWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConflictPatientBuilder
        extends GenericBuilder
{
    public void importFromMeddiPatientUser(PatientUser patient)
    {
        // A null patient adds nothing.
        if (patient != null)
        {
            String id = patient.getId();

            // A null or empty id falls back to getUserId, so a patient known only by user id still
            // gets an id key.
            if (id == null || "".equals(id))
            {
                id = patient.getUserId();
            }

            json.put("id", JSONHelper.NormalizeNull(id));
            json.put("firstName", JSONHelper.NormalizeNull(patient.getFirstName()));
            json.put("lastName", JSONHelper.NormalizeNull(patient.getLastName()));
            json.put("birthDate", JSONHelper.NormalizeNull(patient.getBirthDate()));
            json.put("birthNumber", JSONHelper.NormalizeNull(patient.getBirthNumber()));
            json.put("insuranceNumber", JSONHelper.NormalizeNull(patient.getInsuranceNumber()));
            json.put("insuranceCompanyCode", JSONHelper.NormalizeNull(patient.getInsuranceCompanyCode()));
            json.put("street", JSONHelper.NormalizeNull(patient.getStreet()));
            json.put("guideNumber", JSONHelper.NormalizeNull(patient.getGuideNumber()));
            json.put("descriptiveNumber", JSONHelper.NormalizeNull(patient.getDescriptiveNumber()));
            json.put("city", JSONHelper.NormalizeNull(patient.getCity()));
            json.put("postCode", JSONHelper.NormalizeNull(patient.getPostCode()));
            json.put("contactEmail", JSONHelper.NormalizeNull(patient.getContactEmail()));
            json.put("phone", JSONHelper.NormalizeNull(patient.getContactPhone()));
            json.put("user", patient.toJson());
        }
    }

    public void setUrl(String url)
    {
        json.put("url", url);
    }

    /**
     * Overwrites any id written by importFromMeddiPatientUser.
     */
    public void setId(String patientId)
    {
        json.put("id", JSONHelper.NormalizeNull(patientId));
    }

    public boolean getIsArchived()
    {
        // Reads back false when setIsArchived was never called.
        return json.optBoolean("isArchived", false);
    }

    public void setIsArchived(boolean isArchived)
    {
        json.put("isArchived", isArchived);
    }

    public void setPac(JSONObject aisPatient)
    {
        String pac = null;
        String prac = null;

        if (aisPatient != null)
        {
            // optString yields an empty string for a missing key; a null aisPatient leaves both
            // values null before NormalizeNull.
            pac = aisPatient.optString("pac");
            prac = aisPatient.optString("prac");
        }

        json.put("pac", JSONHelper.NormalizeNull(pac));
        json.put("prac", JSONHelper.NormalizeNull(prac));
    }

    public void setLinks(JSONArray links)
    {
        json.put("links", links);
    }

    public void setUrlCreateEvent(String url)
    {
        json.put("urlcreateevent", url);
    }

    /**
     * The G2 item goes through PatientInputBuilder and PatientUserWrapper so it can reuse
     * importFromMeddiPatientUser; the nested object carries only patient fields, with no pac,
     * links or URLs.
     */
    public void setG2PatientDetail(GetPacsIVItemOutputWrapper g2Patient)
    {
        PatientInputBuilder input = new PatientInputBuilder();
        input.importPatientInputMeddiDocument(g2Patient);
        ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
        PatientUserWrapper patientUser = new PatientUserWrapper(input.build());
        conflictPatientBuilder.importFromMeddiPatientUser(patientUser);

        json.put("g2patient", conflictPatientBuilder.build());
    }

    public void setCloudPatientStatus(String status)
    {
        json.put("cloudPatientStatus", JSONHelper.NormalizeNull(status));
    }
}
