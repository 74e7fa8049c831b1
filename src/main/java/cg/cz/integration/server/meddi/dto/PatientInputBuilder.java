/*
 * Collects patient fields into the inherited json object in the shape the Meddi patient import and
 * update calls take. Personal, birth, insurance and contact values sit at the top level, while
 * street, city, post code and the two house numbers go into a nested address object. Each setter
 * passes its value through JSONHelper.NormalizeNull before storing it.
 * importPatientInputMeddiDocument fills all these fields in one pass from a PACS item's patient
 * wrapper. Calling a setter again overwrites the earlier value under the same key.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.PatientWrapper;
import cg.cz.integration.server.common.MeddiHelper;
import cg.cz.integration.server.dto.PatientInput;
import cg.cz.integration.server.dto.PatientUpdate;
import cg.cz.support.JSONHelper;

import org.json.JSONObject;

/**
 * Input DTO - Patient update, Patient import item  
 */
public class PatientInputBuilder extends GenericBuilder implements PatientInput,PatientUpdate {
		
    /**
     * Nested object that the address setters write to instead of json.
     */
    private final JSONObject address;
	
    public PatientInputBuilder() {
	   address = new JSONObject();
	   // The same instance is stored, so values put into address later still show up under json's
	   // "address" key. That key exists even if no address setter is ever called.
	   json.put("address", address);
	}
    	
    @Override
    public void setFirstName(String value) {
    	json.put("firstName", JSONHelper.NormalizeNull(value));
    }
    
    @Override
    public void setLastName(String value) {
    	json.put("lastName", JSONHelper.NormalizeNull(value));
    }
    
    @Override
    public void setStreet(String value) {
    	address.put("street", JSONHelper.NormalizeNull(value));
    }
    
    @Override
    public void setCity(String value) {
    	address.put("city", JSONHelper.NormalizeNull(value));
    }
    
    @Override
    public void setPostCode(String value) {
    	// Only plain spaces are stripped, so "110 00" is stored as "11000". The null check keeps a
    	// null value from throwing before NormalizeNull sees it.
    	if (value!=null) value = value.replace(" ", "");
    	address.put("postCode", JSONHelper.NormalizeNull(value));
    }
    
    @Override
    public void setGuideNumber(String value) {
    	address.put("guideNumber", JSONHelper.NormalizeNull(value));
    }
    
    @Override
    public void setDescriptiveNumber(String value) {
    	address.put("descriptiveNumber", JSONHelper.NormalizeNull(value));
    }    
    
    @Override
    public void setBirthNumber(String value) {
    	json.put("birthNumber", JSONHelper.NormalizeNull(value));
    }
    
    @Override
    public void setBirthDate(String value) {
    	json.put("birthDate", JSONHelper.NormalizeNull(value));    	
    }
    
    @Override
    public void setInsuranceNumber(String value) {
    	json.put("insuranceNumber", JSONHelper.NormalizeNull(value));
    }    
    
    @Override
    public void setContactPhone(String value) {
    	json.put("contactPhone", JSONHelper.NormalizeNull(value));    	
    }
    
    @Override
    public void setContactEmail(String value) {
    	json.put("contactEmail", JSONHelper.NormalizeNull(value));    	
    }
    
	/**
	 * Fill from Meddi document
	 */
	@Override
	public void importPatientInputMeddiDocument(GetPacsIVItemOutputWrapper pacsIVItemWrapper){		
	    PatientWrapper jsonWrapper = pacsIVItemWrapper.getPatient();
	    // With no patient in the item nothing is written, so the builder keeps only its empty
	    // address and any values set earlier. A null pacsIVItemWrapper throws NullPointerException
	    // on the line above.
	    if (jsonWrapper != null) {
			setFirstName(jsonWrapper.getFirstName());
			setLastName(jsonWrapper.getLastName());
			setStreet(jsonWrapper.getStreet());
			setCity(jsonWrapper.getCity());
			setPostCode(jsonWrapper.getPostCode());
			setGuideNumber(jsonWrapper.getHouseNumber());
			setDescriptiveNumber(jsonWrapper.getGuideNumber());
			setBirthNumber(jsonWrapper.getBirthNumber());
			//Convert birth date into Meddi format
			String birthDate = jsonWrapper.getBirthDate();
			// The raw date from the wrapper is never stored; only the result of MeddiHelper's
			// transform reaches birthDate.
			String meddiBirthDate = MeddiHelper.transformMdateToMeddidate(birthDate);
			setBirthDate(meddiBirthDate);
			setInsuranceNumber(jsonWrapper.getInsuranceNumber());
			setContactPhone(jsonWrapper.getContactPhone());
			setContactEmail(jsonWrapper.getContactEmail());
			setInsuranceCompanyCode(jsonWrapper.getZp());
	    }
	}
	@Override
	public void setInsuranceCompanyCode(String value) {
		json.put("insuranceCompanyCode", JSONHelper.NormalizeNull(value));
	}

	@Override
	public void setId(String jsonId) {
		json.put("id", JSONHelper.NormalizeNull(jsonId));
	}

}
