package cg.cz.integration;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.PatientForImport;

/**
 * Data sestavená ve fázi GATHERING_DATA pro odeslání na vzdálený server.
 */
public class GatheredPatientData
{
    private final IntegrationValues integrationValues;
    //pacienti, kteri jeste nejsou propojeni s pacientem v cloudu
    private final PatientForImport[] patientsToImport;
    //pacienti, kteri uz jsou propojeni (patientId je znamo)
    private final PatientForImport[] patientsToUpdate;

    public GatheredPatientData(final IntegrationValues integrationValues, final PatientForImport[] patientsToImport, final PatientForImport[] patientsToUpdate)
    {
        this.integrationValues = integrationValues;
        this.patientsToImport = patientsToImport;
        this.patientsToUpdate = patientsToUpdate;
    }

    public IntegrationValues getIntegrationValues()
    {
        return integrationValues;
    }

    public PatientForImport[] getPatientsToImport()
    {
        return patientsToImport;
    }

    public PatientForImport[] getPatientsToUpdate()
    {
        return patientsToUpdate;
    }

    public boolean isEmpty()
    {
        return patientsToImport.length == 0 && patientsToUpdate.length == 0;
    }

    @Override
    public String toString()
    {
        return String.format("GatheredPatientData{%s, toImport:%d, toUpdate:%d}", integrationValues, patientsToImport.length, patientsToUpdate.length);
    }
}
