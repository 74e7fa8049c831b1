/*
 * Presents a patient record from a JSON object through the PatientUser getters and can turn it
 * back into builder JSON. Plain text getters use optString, so a missing key or a JSON null gives
 * an empty string, not null. Some values come from nested paths, and a few are fixed: the record
 * is always a patient, never a doctor, with no insurance number and no archive time. toJson reads
 * the values back through these same getters, so any change to a getter also changes the output.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;

import org.json.JSONObject;

public class PatientUserWrapper extends GenericWrapper implements PatientUser {
    public PatientUserWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    /**
     * Gives the top-level "id" when it is present and not empty, and otherwise the nested
     * "/user/id". For example, {"user":{"id":42}} with no top-level "id" gives "42", and with
     * neither present the result is "".
     */
    @Override
    public String getUserId() {
        // getId uses optString, so this is never null, and the null check only guards against a
        // different getId.
        String id = getId();
        String result;
        if (id != null && !"".equals(id)) {
            result = id;
        } else {
            // fall back to the id of the linked user
            Object obj = json.optQuery("/user/id");
            // The JSON pointer query gives Java null for a missing path and JSONObject.NULL for an
            // explicit null, so both cases must be checked before calling toString.
            if (obj != null && !JSONObject.NULL.equals(obj)) {
                result = obj.toString();
            } else {
                result = "";
            }
        }
        return result;
    }

    @Override
    public String getFirstName() {
        return json.optString("name");
    }

    @Override
    public String getBirthNumber() {
        return json.optString("identificationNumber");
    }

    @Override
    public String getBirthDate() {
        return json.optString("dob");
    }

    @Override
    public String getInsuranceNumber() {
        return "";
    }

    @Override
    public String getInsuranceCompanyCode() {
        // The code lives inside a nested object, so a JSON pointer reads it, and a missing object
        // or key gives an empty string.
        Object obj = json.optQuery("/insuranceCompanyObject/code");
        String result;
        if (obj != null && !JSONObject.NULL.equals(obj)) {
            result = obj.toString();
        } else {
            result = "";
        }
        return result;
    }

    @Override
    public String getLastName() {
        return json.optString("surname");
    }

    @Override
    public String getContactPhone() {
        return json.optString("phone");
    }

    @Override
    public String getContactEmail() {
        return json.optString("email");
    }

    @Override
    public boolean isDoctor() {
        return false;
    }

    @Override
    public boolean isPatient() {
        return true;
    }

    @Override
    public String getArchivedAt() {
        return "";
    }

    @Override
    public String getStreet() {
        String result = json.optString("street", "");
        return result;
    }

    @Override
    public String getCity() {
        String result = json.optString("city", "");
        return result;
    }

    @Override
    public String getPostCode() {
        String result = json.optString("postalCode", "");
        return result;
    }

    @Override
    public String getGuideNumber() {
        String result = json.optString("houseNumber","");
        return result;
    }

    @Override
    public String getDescriptiveNumber() {
        String result = json.optString("landRegistryNumber", "");
        return result;
    }

    /**
     * A patient counts as existing in the cloud only when a "user" key exists and does not hold
     * JSON null; its contents are not checked.
     */
    @Override
    public boolean getCloudPatientExists() {
        boolean result = json.has("user") && !json.isNull("user");
        return result;
    }

    /**
     * Builds the patient input from the getters above, so the output uses the top-level "id" and
     * not the fallback from getUserId. The doctor and patient flags, archive time and cloud flag
     * are not included.
     */
    @Override
    public JSONObject toJson() {
        PatientInputBuilder patientInputBuilder = new PatientInputBuilder();

        patientInputBuilder.setId(getId());
        patientInputBuilder.setFirstName(getFirstName());
        patientInputBuilder.setLastName(getLastName());
        patientInputBuilder.setBirthNumber(getBirthNumber());
        patientInputBuilder.setBirthDate(getBirthDate());
        patientInputBuilder.setInsuranceNumber(getInsuranceNumber());
        patientInputBuilder.setInsuranceCompanyCode(getInsuranceCompanyCode());
        patientInputBuilder.setContactPhone(getContactPhone());
        patientInputBuilder.setContactEmail(getContactEmail());
        patientInputBuilder.setStreet(getStreet());
        patientInputBuilder.setCity(getCity());
        patientInputBuilder.setPostCode(getPostCode());
        patientInputBuilder.setGuideNumber(getGuideNumber());
        patientInputBuilder.setDescriptiveNumber(getDescriptiveNumber());

        return patientInputBuilder.build();
    }
}
