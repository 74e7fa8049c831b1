/*
 * Update-side counterpart of PatientInput, with the same setters plus an insurance company code.
 * Fill it through setters or the wrapper import, then call build() for the JSON.
 */
package cg.cz.integration.server.dto;

import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;

public interface PatientUpdate extends Builder {
    void setFirstName(String val);
    void setLastName(String val);
    void setStreet(String val);

    void setCity(String val);

    void setPostCode(String val);
    void setGuideNumber(String val);
    void setDescriptiveNumber(String val);
    void setBirthNumber(String val);
    void setBirthDate(String val);
    void setInsuranceNumber(String val);
    void setContactPhone(String val);
    void setContactEmail(String val);
    /**
     * The only setter here without a counterpart in PatientInput.
     */
    void setInsuranceCompanyCode(String val);
    void importPatientInputMeddiDocument(GetPacsIVItemOutputWrapper fromRpcDoc);
    void setId(String val);

}
