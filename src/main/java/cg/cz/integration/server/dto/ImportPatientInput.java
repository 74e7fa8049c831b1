package cg.cz.integration.server.dto;

/**
 * Polymorfní interface pro vytvoření těla požadavku pro API endpoint pro import pacienta podle tagu reprezentovaném discriminator v factory třídě ImportPatientInputFactory
 */
public interface ImportPatientInput extends Builder {
    void setSendEmailInvitation(boolean value);

    void setIgnoreConflict(boolean val);

    /**
     * Copies fields from a PatientInput. It is declared for every implementation, whichever
     * discriminator created it.
     */
    void importPatientInputMeddiDocument(PatientInput patientInput);
}
