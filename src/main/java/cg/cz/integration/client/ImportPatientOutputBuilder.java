/*
 * Extends the single-patient response with conflict data. It stores the AIS patient whose import
 * conflicted under originalpatient, and collects conflicting patients in a conflictpatient array.
 */
package cg.cz.integration.client;

import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientUserWrapper;

import org.json.JSONArray;

public class ImportPatientOutputBuilder extends GetPatientOutputBuilder {

    /**
     * Pacient z AIS, jehož import skončil konfliktem (409).
     */
    public void setOriginalPatient(GetPacsIVItemOutputWrapper g2Patient) {
        // The AIS record is first turned into a MEDDI patient input document and then wrapped as a
        // PatientUserWrapper, the shape that importFromMeddiPatientUser takes.
        final PatientInputBuilder input = new PatientInputBuilder();
        input.importPatientInputMeddiDocument(g2Patient);
        final ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
        conflictPatientBuilder.importFromMeddiPatientUser(new PatientUserWrapper(input.build()));

        // A second call replaces the previous originalpatient.
        json.put("originalpatient", conflictPatientBuilder.build());
    }

    public void addConflictPatient(ConflictPatientBuilder conflictPatient) {
        // The array is created on the first add and put into json once. Later calls append to that
        // same array, so entries keep their call order.
        JSONArray jsonArray = json.optJSONArray("conflictpatient");

        if (jsonArray == null) {
            jsonArray = new JSONArray();
            json.put("conflictpatient", jsonArray);
        }

        jsonArray.put(conflictPatient.build());
    }
}
