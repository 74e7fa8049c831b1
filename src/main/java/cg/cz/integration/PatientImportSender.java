/*
 * Sends gathered patients to the remote server as two bulk jobs, one importing unlinked patients
 * and one updating linked ones, and records each job so its results can be matched later. Both
 * methods build a request through factories chosen by integrationSystem and collect each patient's
 * pac at the same index. They call IMeddiCaller, require a non-empty jobId, store the job in the
 * repository and register it with the shared BackgroundProcessState. Each method returns null
 * without any remote call when its list is empty, and the two can be called independently for the
 * same gathered data.
 */
package cg.cz.integration;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.PatientForImport;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.ImportPatientInput;
import cg.cz.integration.server.dto.ImportPatientInputFactory;
import cg.cz.integration.server.dto.PatientInput;
import cg.cz.integration.server.dto.PatientInputFactory;
import cg.cz.integration.server.dto.PatientsInputBuilder;
import cg.cz.integration.server.dto.PatientsInputBuilderFactory;
import cg.cz.integration.server.dto.PatientsUpdateBuilder;
import cg.cz.integration.server.dto.PatientsUpdateBuilderFactory;
import cg.cz.integration.server.meddi.PatientsImportRequest;

import cz.jalmenex.meddi.BackgroundProcessState;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fáze SENDING_TO_SERVER: odešle hromadný import (nepropojení pacienti) a hromadnou aktualizaci
 * (propojení pacienti) na vzdálený server a uloží zakázku do tabulky patientimport.
 *
 * Pořadí pac v uložené zakázce odpovídá pořadí pacientů v odeslaném požadavku,
 * výsledky se s nimi párují podle indexu.
 */
public class PatientImportSender
{
    private static final Logger logger = LoggerFactory.getLogger(PatientImportSender.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final String integrationSystem;
    private final BackgroundProcessState backgroundProcessState;

    public PatientImportSender(final IRepository repository, final IMeddiCaller meddiCaller, final String integrationSystem, final BackgroundProcessState backgroundProcessState)
    {
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.integrationSystem = integrationSystem;
        this.backgroundProcessState = backgroundProcessState;
    }

    /**
     * Odešle import dosud nepropojených pacientů (mode I).
     *
     * @return jobId importu, nebo null pokud nebylo co odesílat
     */
    public String sendImport(final PatientsImportRequest pir, final IExtendedTenant tenant, final GatheredPatientData data) throws SQLException, IOException
    {
        final PatientForImport[] patients = data.getPatientsToImport();
        // An empty list skips the remote call and stores nothing, so no pending import is counted.
        if (patients.length == 0)
            return null;

        logger.info("[SENDING_TO_SERVER] +sendImport prac:{} zam:{} patients:{} {}", pir.getPrac(), pir.getZam(), patients.length, CgmserverHelper.tenantInfo(tenant));
        final IntegrationValues integrationValues = data.getIntegrationValues();
        final boolean sendEmailInvitation = pir.getSendEmailInvitation();

        final PatientsInputBuilder builder = PatientsInputBuilderFactory.create(integrationSystem);
        // pacs[i] mirrors patients[i]. The stored order is what PatientResultWriter later uses to
        // pair result i with pac i, so patients must be added to the builder in this same order.
        final String[] pacs = new String[patients.length];
        for (int i = 0; i < patients.length; i++)
        {
            final PatientInput patientInput = PatientInputFactory.create(integrationSystem);
            patientInput.importPatientInputMeddiDocument(patients[i].getG2PatientObject());

            final ImportPatientInput importPatientInput = ImportPatientInputFactory.create(integrationSystem);
            importPatientInput.setSendEmailInvitation(sendEmailInvitation);
            // Ignoring conflicts is switched off for every patient; only the email invitation flag
            // comes from the request.
            importPatientInput.setIgnoreConflict(false);
            importPatientInput.importPatientInputMeddiDocument(patientInput);

            // Every patient is added under the same workplace id taken from the integration
            // settings.
            builder.addPatient(importPatientInput, integrationValues.getWorkplaceId());
            pacs[i] = patients[i].getPac();
        }

        final String jobId = meddiCaller.importPatients(integrationValues, builder).getJobId();
        // checkJobId throws before anything is stored, so a missing jobId leaves no patientimport
        // row and no pending count.
        checkJobId(jobId, pir);

        // Mode "I" marks an import. The invitation flag is stored as 1 or 0 alongside the
        // request's patient range.
        repository.storePatientImport(integrationSystem, pir.getPrac(), pir.getZam(), integrationValues.getWorkplaceId(), pacs, jobId, "I", pir.getPatientRange(), sendEmailInvitation ? 1 : 0);
        // The job id is attached to the request, and the pending import count is raised once for
        // each job sent.
        backgroundProcessState.AssignImportJobId(pir, jobId);
        backgroundProcessState.addPendingImport();

        logger.info("[SENDING_TO_SERVER] -sendImport prac:{} zam:{} jobId:{}", pir.getPrac(), pir.getZam(), jobId);
        return jobId;
    }

    /**
     * Odešle aktualizaci již propojených pacientů (mode U, při synchronizaci mode S).
     *
     * @return jobId aktualizace, nebo null pokud nebylo co odesílat
     */
    public String sendUpdate(final PatientsImportRequest pir, final IExtendedTenant tenant, final GatheredPatientData data) throws SQLException, IOException
    {
        final PatientForImport[] patients = data.getPatientsToUpdate();
        if (patients.length == 0)
            return null;

        logger.info("[SENDING_TO_SERVER] +sendUpdate prac:{} zam:{} patients:{} {}", pir.getPrac(), pir.getZam(), patients.length, CgmserverHelper.tenantInfo(tenant));
        final IntegrationValues integrationValues = data.getIntegrationValues();
        final boolean sendEmailInvitation = pir.getSendEmailInvitation();

        final PatientsUpdateBuilder builder = PatientsUpdateBuilderFactory.create(integrationSystem);
        final String[] pacs = new String[patients.length];
        for (int i = 0; i < patients.length; i++)
        {
            final PatientInput patientInput = PatientInputFactory.create(integrationSystem);
            patientInput.importPatientInputMeddiDocument(patients[i].getG2PatientObject());
            // Unlike an import, each patient here carries its linked patient id, and no invitation
            // or conflict settings are built.
            patientInput.setId(patients[i].getPatientId());

            builder.addPatient(patientInput, integrationValues.getWorkplaceId());
            pacs[i] = patients[i].getPac();
        }

        final String jobId = meddiCaller.updatePatients(integrationValues, builder).getJobId();
        checkJobId(jobId, pir);

        // Mode "U" marks a full run without since, and "S" marks a synchronization from a given
        // time, such as the auto-update requests built with the last sync time.
        final String mode = pir.getSince() == null ? "U" : "S";
        repository.storePatientImport(integrationSystem, pir.getPrac(), pir.getZam(), integrationValues.getWorkplaceId(), pacs, jobId, mode, pir.getPatientRange(), sendEmailInvitation ? 1 : 0);
        backgroundProcessState.AssignUpdateJobId(pir, jobId);
        backgroundProcessState.addPendingImport();

        logger.info("[SENDING_TO_SERVER] -sendUpdate prac:{} zam:{} mode:{} jobId:{}", pir.getPrac(), pir.getZam(), mode, jobId);
        return jobId;
    }

    /**
     * A null or empty jobId aborts with IllegalStateException, which is unchecked and so is not
     * declared by the sending methods.
     */
    private static void checkJobId(final String jobId, final PatientsImportRequest pir)
    {
        if (jobId == null || "".equals(jobId))
            throw new IllegalStateException(String.format("Vzdálený server nevrátil jobId pro prac:%s zam:%s.", pir.getPrac(), pir.getZam()));
    }
}
