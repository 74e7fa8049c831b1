/*
 * Declares the cloud API operations the integration needs, each taking as first argument the
 * IntegrationValues that carry the caller's token and context. The calls cover workplaces, the
 * current user, workplace members, patients and their cases, events, documents, prescriptions,
 * questionnaires, treatment plans, outbound references, documentation folders and files, and batch
 * patient import. Every method may throw IOException, and the case detail, case finish and
 * prescription delete calls may also throw SQLException. Only casesWithMedicalRecord has a default
 * body, so an implementation has to supply all the others.
 */
package cg.cz.integration.server.common;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.dto.GetCalendarsOutput;
import cg.cz.integration.server.dto.GetCasesOutput;
import cg.cz.integration.server.dto.GetEventsOutput;
import cg.cz.integration.server.dto.GetMembersOutput;
import cg.cz.integration.server.dto.GetOutboundReferencesOutput;
import cg.cz.integration.server.dto.GetPatientOutput;
import cg.cz.integration.server.dto.GetTreatmentPlansOutput;
import cg.cz.integration.server.dto.GetUserOutput;
import cg.cz.integration.server.dto.GetWorkplacesOutput;
import cg.cz.integration.server.dto.ImportPatientInput;
import cg.cz.integration.server.dto.ImportPatientOutput;
import cg.cz.integration.server.dto.ImportPatientsOutput;
import cg.cz.integration.server.dto.ImportPatientsResultOutput;
import cg.cz.integration.server.dto.PatientUpdate;
import cg.cz.integration.server.dto.PatientsInputBuilder;
import cg.cz.integration.server.dto.PatientsUpdateBuilder;
import cg.cz.integration.server.dto.UpdatePatientsOutput;
import cg.cz.integration.server.meddi.dto.CreateFileOutputWrapper;
import cg.cz.integration.server.meddi.dto.CreateFolderOutputWrapper;
import cg.cz.integration.server.meddi.dto.CreatePrescriptionOutputWrapper;
import cg.cz.integration.server.meddi.dto.DeletePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationFilesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPrescriptionsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetQuestionnairesOutputWrapper;
import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.InviteUserInputBuilder;
import cg.cz.integration.server.meddi.dto.InviteUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.UndeletePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UpdatePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UploadFileOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Volání cloudového API (Meddi, Medevio) jménem uživatele daného {@link IntegrationValues}.
 */
public interface IMeddiCaller {

    GetWorkplacesOutput workplaces(IntegrationValues integrationValues) throws IOException;

    /**
     * MeddiHelper treats only status code 200 in this result as success before it uses the user's
     * id and details.
     */
    GetUserOutput currentUser(IntegrationValues integrationValues) throws IOException;

    GetCalendarsOutput calendars(IntegrationValues integrationValues) throws IOException;

    /**
     * A null doctorId asks for cases of all doctors, while a RelatedDoctorId holding a null id
     * asks for unassigned cases.
     */
    GetCasesOutput casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException;

    GetCasesOutput cases(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * Požadavky pacienta, které mají přílohu (lékařský záznam).
     *
     * @return null, pokud to systém nepodporuje
     */
    default GetCasesOutput casesWithMedicalRecord(IntegrationValues integrationValues, String patientId) throws IOException {
        // Implementations without this capability inherit null, so callers must check for null
        // rather than expect an empty output.
        return null;
    }

    InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input) throws IOException;

    ImportPatientOutput importPatient(IntegrationValues integrationValues, ImportPatientInput input) throws IOException;

    GetPatientOutput patient(IntegrationValues integrationValues, String patientId) throws IOException;

    DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException;

    UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * Returns the generic call result wrapper instead of a typed output, as detailCase and
     * deleteErecept also do, and these three can also fail with SQLException.
     */
    JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException;

    JsonApiCallResultWrapper detailCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException;

    JsonApiCallResultWrapper deleteErecept(IntegrationValues integrationValues, String patientId, String prescriptionId) throws IOException, SQLException;

    UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientUpdate input) throws IOException;

    GetEventsOutput patientEvents(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * Follows the same RelatedDoctorId rule as casesDoctor: a null argument means all doctors, a
     * null id inside means unassigned.
     */
    GetEventsOutput eventsDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException;

    GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException;

    GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException;

    GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException;

    GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean originals) throws IOException;

    /**
     * Lists the files of one documentation folder of the patient, addressed by folderId.
     */
    GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String folderId) throws IOException;

    /**
     * MeddiHelper matches these members to users by comparing their user id, both for the current
     * user and for a list of doctors.
     */
    GetMembersOutput members(IntegrationValues integrationValues) throws IOException;

    InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * Starts a batch patient import from a PatientsInputBuilder; importPatientsResult is the call
     * that takes a jobId to fetch the outcome of such a job.
     */
    ImportPatientsOutput importPatients(IntegrationValues integrationValues, PatientsInputBuilder input) throws IOException;

    ImportPatientsResultOutput importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException;

    CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId, String fileName) throws IOException;

    /**
     * File content arrives here as a String, whereas IHttpsCaller.uploadFile sends a byte array,
     * and the target is named by patient, folder and file id together.
     */
    UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId, String fileId, String uploadfilecontent) throws IOException;

    /**
     * Takes a folder name and type, while the other folder calls address a folder by folderId.
     */
    CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName, String uploadFolderType) throws IOException;

    UpdatePatientsOutput updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder input) throws IOException;

    /**
     * The prescription comes in as a raw JSONObject rather than a builder, so its shape is not
     * checked by the types.
     */
    CreatePrescriptionOutputWrapper createPrescription(IntegrationValues integrationValues, String patientId, JSONObject input) throws IOException;

    GetTreatmentPlansOutput treatmentPlans(IntegrationValues integrationValues, String patientId) throws IOException;

    GetOutboundReferencesOutput outboundReferences(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * Unlike treatmentPlans it takes no patientId, so only the IntegrationValues set its scope, as
     * with outboundReferencesDoctor below.
     */
    GetTreatmentPlansOutput treatmentPlansDoctor(IntegrationValues integrationValues) throws IOException;

    GetOutboundReferencesOutput outboundReferencesDoctor(IntegrationValues integrationValues) throws IOException;
}
