/*
 * Builds the JSON for updating a patient from a patient record. Unlike the create builder, it
 * writes every field flat, address included, and uses "postalCode" in place of "postCode". The
 * import method sets the fields in a fixed order so that the insurance-number fallback sees the
 * birth number first.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.PatientWrapper;
import cg.cz.integration.server.common.MeddiHelper;
import cg.cz.integration.server.dto.PatientUpdate;
import cg.cz.support.JSONHelper;

public class PatientUpdateBuilder extends GenericBuilder implements PatientUpdate {

    @Override
    public void setFirstName(String value) {
        json.put("name", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setLastName(String value) {
        json.put("surname", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setStreet(String value) {
        // Address keys sit at the top level here, with no patientData object.
        json.put("street", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setCity(String value) {
        json.put("city", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setPostCode(String value) {
        if (value != null) {
            value = value.replace(" ", "");
        }
        // Spaces are removed as in the create builder, but the key is "postalCode".
        json.put("postalCode", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setGuideNumber(String value) {
        json.put("houseNumber", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setDescriptiveNumber(String value) {
        json.put("landRegistryNumber", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setBirthNumber(String value) {
        json.put("identificationNumber", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setBirthDate(String value) {
        json.put("dob", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setInsuranceNumber(String value) {
        // optString never returns null, so the insurance number is stored only while
        // identificationNumber is missing or blank. For example, with a stored birth number, a
        // later insurance number is ignored.
        String identificationNumber = json.optString("identificationNumber");
        if (identificationNumber == null || identificationNumber.trim().length() == 0
                || json.optString("insuranceNumber") == null) {
            json.put("identificationNumber", JSONHelper.NormalizeNull(value));
        }
    }

    @Override
    public void setContactPhone(String value) {
        json.put("phone", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void setContactEmail(String value) {
        json.put("email", JSONHelper.NormalizeNull(value));
    }

    @Override
    public void importPatientInputMeddiDocument(GetPacsIVItemOutputWrapper pacsIVItemWrapper) {
        // Nothing is written when the record carries no patient.
        PatientWrapper jsonWrapper = pacsIVItemWrapper.getPatient();
        if (jsonWrapper != null) {
            setFirstName(jsonWrapper.getFirstName());
            setLastName(jsonWrapper.getLastName());
            setStreet(jsonWrapper.getStreet());
            setCity(jsonWrapper.getCity());
            setPostCode(jsonWrapper.getPostCode());
            // House number and guide number are swapped between the source getters and the
            // setters, as in the create builder.
            setGuideNumber(jsonWrapper.getHouseNumber());
            setDescriptiveNumber(jsonWrapper.getGuideNumber());
            setBirthNumber(jsonWrapper.getBirthNumber());
            String birthDate = jsonWrapper.getBirthDate();
            String meddiBirthDate = MeddiHelper.transformMdateToMeddidate(birthDate);
            setBirthDate(meddiBirthDate);
            // Has to follow setBirthNumber for the fallback to leave an existing birth number in
            // place.
            setInsuranceNumber(jsonWrapper.getInsuranceNumber());
            setContactPhone(jsonWrapper.getContactPhone());
            setContactEmail(jsonWrapper.getContactEmail());
            setInsuranceCompanyCode(jsonWrapper.getZp());
        }
    }

    @Override
    public void setInsuranceCompanyCode(String value) {
        String zp = null;
        // "123" is stored as "CZ123". A null, empty or "?" code is stored as the normalized null.
        if ((value != null) && (value.length() > 0) && (!"?".equals(value))) {
            zp = "CZ" + value;
        }
        json.put("insuranceCompanyId", JSONHelper.NormalizeNull(zp));
    }

    @Override
    public void setId(String jsonId) {
        json.put("id", JSONHelper.NormalizeNull(jsonId));
    }

}
