package cg.cz.integration.g2ais.dto;

/**
 * Pacient z AIS urceny k importu spolu s id pacienta v cloudu (null pro noveho pacienta).
 */
public class PatientForImport {

    private final GetPacsIVItemOutputWrapper g2PatientObject;

    private final String patientId;

    public PatientForImport(GetPacsIVItemOutputWrapper g2PatientObject, String patientId) {
        this.g2PatientObject = g2PatientObject;
        this.patientId = patientId;
    }

    public GetPacsIVItemOutputWrapper getG2PatientObject() {
        return g2PatientObject;
    }

    public String getPac() {
        return g2PatientObject.getPac();
    }

    public String getPatientId() {
        return patientId;
    }
}
