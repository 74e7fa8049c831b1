/*
 * Upload response builder that embeds the prescription result's JSON under the meddiprescription
 * key.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.dto.CreatePrescriptionOutputWrapper;

public class UploadFileOutputBuilder extends GenericOutputBuilder {

    public void setMeddiPrescription(CreatePrescriptionOutputWrapper prescription) {
        json.put("meddiprescription", prescription.toJson());
    }
}
