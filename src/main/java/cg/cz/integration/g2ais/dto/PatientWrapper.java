/*
 * Read-only view over one patient JSON object, giving each field as a string.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

/**
 * Udaje pacienta z AIS (sekce "paci" funkce GetPacsIV).
 */
public class PatientWrapper extends GenericWrapper {

    public PatientWrapper(JSONObject json) {
        super(json);
    }

    public String getFirstName() {
        // Every getter here uses optString, so an absent key yields an empty string rather than
        // null or an exception, and callers must treat empty as unknown.
        return json.optString("firstName");
    }

    public String getLastName() {
        return json.optString("lastName");
    }

    public String getStreet() {
        return json.optString("street");
    }

    public String getCity() {
        return json.optString("city");
    }

    public String getPostCode() {
        return json.optString("postCode");
    }

    public String getHouseNumber() {
        return json.optString("houseNumber");
    }

    public String getGuideNumber() {
        return json.optString("guideNumber");
    }

    public String getBirthNumber() {
        return json.optString("birthNumber");
    }

    /**
     * Datum narozeni ve tvaru yyyyMMdd.
     */
    public String getBirthDate() {
        // The text is returned as stored and is not parsed here, so a malformed date passes
        // through unchanged.
        return json.optString("birthDate");
    }

    public String getInsuranceNumber() {
        return json.optString("insuranceNumber");
    }

    public String getContactPhone() {
        return json.optString("contactPhone");
    }

    public String getContactEmail() {
        return json.optString("contactEmail");
    }

    /**
     * Kod zdravotni pojistovny, napr. "111"; "?" neznama.
     */
    public String getZp() {
        // No mapping of codes happens here, and the "?" marker comes back as it is.
        return json.optString("zp");
    }

    /**
     * "1" = pacient se neimportuje.
     */
    public String getExcluded() {
        // The raw flag text is returned unparsed, so comparing it with "1" is left to the caller.
        return json.optString("excluded");
    }
}
