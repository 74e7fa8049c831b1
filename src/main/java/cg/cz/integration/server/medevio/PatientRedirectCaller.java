/*
 * Wraps another IMeddiCaller and forwards each call it implements to it, most of them logging the
 * arguments at debug level and the result at info level. Calls keyed by a patient id also follow
 * merge redirects. When the delegate's response, read as JSON, has the code PATIENT_MERGED, its
 * mergedInto value replaces the patient id and the same delegate call is made again, until a
 * response without that code comes back. Calls keyed by a workplace, doctor, case, job or batch
 * builder go to the delegate once. The only state is the delegate, fixed at construction.
 */
package cg.cz.integration.server.medevio;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.RelatedDoctorId;
import cg.cz.integration.server.dto.Generic;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator over IMeddiCaller: because it implements the same interface, it can stand in for the
 * delegate wherever an IMeddiCaller is expected, and merge redirects are resolved before the
 * result reaches the caller.
 */
public class PatientRedirectCaller implements IMeddiCaller {

	/**
	 * Shared by all instances; arguments go to debug and results to info, so results stay visible
	 * under a configuration that filters out debug lines.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PatientRedirectCaller.class);

	/**
	 * The single source of every response; a redirect loop calls it once per hop in the merge
	 * chain.
	 */
	private final IMeddiCaller delegate;

	/**
	 * The delegate is stored as given; a null one is not rejected here and would fail with a
	 * NullPointerException on the first forwarded call.
	 */
	public PatientRedirectCaller(IMeddiCaller delegate) {
		this.delegate = delegate;
	}

	/**
	 * Pass-through: no patient id is involved, so no redirect check is made and the delegate's
	 * result, null included, is returned as is.
	 */
	@Override
	public GetWorkplacesOutput workplaces(IntegrationValues integrationValues) throws IOException {
		logger.debug("workplaces called, integrationValues={}", integrationValues);
		GetWorkplacesOutput result = delegate.workplaces(integrationValues);
		logger.info("workplaces result: {}", result);
		return result;
	}

	/**
	 * Pass-through like workplaces; the input builder is handed on untouched.
	 */
	@Override
	public InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input) throws IOException {
		logger.debug("inviteUser called, integrationValues={}, input={}", integrationValues, input);
		InviteUserOutputWrapper result = delegate.inviteUser(integrationValues, input);
		logger.info("inviteUser result: {}", result);
		return result;
	}

	/**
	 * Single import call; the response is not checked for a merge code even though it concerns a
	 * patient.
	 */
	@Override
	public ImportPatientOutput importPatient(IntegrationValues integrationValues, ImportPatientInput input) throws IOException {
		logger.debug("importPatient called, integrationValues={}, input={}", integrationValues, input);
		ImportPatientOutput result = delegate.importPatient(integrationValues, input);
		logger.info("importPatient result: {}", result);
		return result;
	}

	@Override
	public GetCalendarsOutput calendars(IntegrationValues integrationValues) throws IOException {
		logger.debug("calendars called, integrationValues={}", integrationValues);
		GetCalendarsOutput result = delegate.calendars(integrationValues);
		logger.info("calendars result: {}", result);
		return result;
	}

	/**
	 * Keyed by a doctor id rather than a patient id, so a single delegate call is made.
	 */
	@Override
	public GetCasesOutput casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
		logger.debug("casesDoctor called, integrationValues={}, doctorId={}", integrationValues, doctorId);
		GetCasesOutput result = delegate.casesDoctor(integrationValues, doctorId);
		logger.info("casesDoctor result: {}", result);
		return result;
	}

	/**
	 * Follows merge redirects. Example: cases(v, "A") gets a response whose JSON has code
	 * PATIENT_MERGED and mergedInto "B", so the loop calls cases(v, "B"); that response has
	 * another code, the helper returns null, and the second response is returned.
	 */
	@Override
	public GetCasesOutput cases(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("cases called, integrationValues={}, patientId={}", integrationValues, patientId);
		// The initial null is always overwritten, since a do-while body runs at least once.
		GetCasesOutput result = null;
		// A do-while, so the first call uses the caller's id before any redirect check is made.
		do {
			result = delegate.cases(integrationValues, patientId);
			// The parameter doubles as the loop variable; the debug line shows only the id first
			// passed in, while the info line shows the response from the last hop.
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("cases result: {}", result);
		return result;
	}

	/**
	 * Same redirect loop as cases, but without debug or info logging.
	 */
	@Override
	public GetCasesOutput casesWithMedicalRecord(IntegrationValues integrationValues, String patientId) throws IOException {
		GetCasesOutput result = null;
		do {
			result = delegate.casesWithMedicalRecord(integrationValues, patientId);
			// This null check and the helper's own give the same outcome: a null response ends the
			// loop and is returned.
			patientId = result != null ? extractRedirectedPatientId(result) : null;
		} while (patientId != null);
		return result;
	}

	/**
	 * The current user has no patient id to redirect, so one delegate call is made.
	 */
	@Override
	public GetUserOutput currentUser(IntegrationValues integrationValues) throws IOException {
		logger.debug("currentUser called, integrationValues={}", integrationValues);
		GetUserOutput result = delegate.currentUser(integrationValues);
		logger.info("currentUser result: {}", result);
		return result;
	}

	/**
	 * Same redirect loop as cases; a null response from the delegate ends the loop and null is
	 * returned.
	 */
	@Override
	public GetPatientOutput patient(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("patient called, integrationValues={}, patientId={}", integrationValues, patientId);
		GetPatientOutput result = null;
		do {
			result = delegate.patient(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("patient result: {}", result);
		return result;
	}

	/**
	 * Overload picked at compile time for responses typed as Generic. A null response yields null,
	 * which ends any redirect loop; any other response is turned into JSON with toJson and
	 * inspected.
	 */
	private static String extractRedirectedPatientId(Generic functionResult) {
		return functionResult == null ? null : extractRedirectedPatientId(functionResult.toJson());
	}

	/**
	 * Counterpart for responses typed as GenericWrapper, with the same null handling. Which
	 * overload applies depends only on the declared return type of the delegate method.
	 */
	private static String extractRedirectedPatientId(GenericWrapper functionResult) {
		return functionResult == null ? null : extractRedirectedPatientId(functionResult.toJson());
	}

	// Returns the id of the patient this one was merged into, or null when the response is not a merge redirect
	private static String extractRedirectedPatientId(JSONObject json) {
		String result = null;
		// optString gives an empty string for a missing code, and the constant is on the left of
		// equals, so a response with no code counts as final.
		if (json != null && "PATIENT_MERGED".equals(json.optString("code"))) {
			// optString returns an empty string, not null, when the mergedInto key is absent.
			result = json.optString("mergedInto");
		}
		return result;
	}

	/**
	 * Delete follows redirects, so the deletion is sent for the last id in the merge chain rather
	 * than the one passed in.
	 */
	@Override
	public DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("deletePatient called, integrationValues={}, patientId={}", integrationValues, patientId);
		DeletePatientOutputWrapper result = null;
		do {
			result = delegate.deletePatient(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("deletePatient result: {}", result);
		return result;
	}

	/**
	 * Restore follows redirects the same way; the final id in the merge chain is the one the
	 * delegate acts on.
	 */
	@Override
	public UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("undeletePatient called, integrationValues={}, patientId={}", integrationValues, patientId);
		UndeletePatientOutputWrapper result = null;
		do {
			result = delegate.undeletePatient(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("undeletePatient result: {}", result);
		return result;
	}

	/**
	 * Keyed by case id; there is no redirect handling, and a SQLException from the delegate passes
	 * straight through alongside IOException.
	 */
	@Override
	public JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException {
		logger.debug("finishCase called, integrationValues={}, caseId={}", integrationValues, caseId);
		JsonApiCallResultWrapper result = delegate.finishCase(integrationValues, caseId);
		logger.info("finishCase result: {}", result);
		return result;
	}

	/**
	 * Same single-call pass-through as finishCase, with the same two checked exceptions.
	 */
	@Override
	public JsonApiCallResultWrapper detailCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException {
		logger.debug("detailCase called, integrationValues={}, caseId={}", integrationValues, caseId);
		JsonApiCallResultWrapper result = delegate.detailCase(integrationValues, caseId);
		logger.info("detailCase result: {}", result);
		return result;
	}

	/**
	 * Only the patient id is replaced on a redirect; prescriptionId is sent unchanged on every
	 * hop.
	 */
	@Override
	public JsonApiCallResultWrapper deleteErecept(IntegrationValues integrationValues, String patientId, String prescriptionId) throws IOException, SQLException {
		logger.debug("deleteErecept called, integrationValues={}, patientId={}, prescriptionId={}", integrationValues, patientId, prescriptionId);
		JsonApiCallResultWrapper result = null;
		do {
			result = delegate.deleteErecept(integrationValues, patientId, prescriptionId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("deleteErecept result: {}", result);
		return result;
	}

	/**
	 * The same PatientUpdate input is sent on each hop, so the update goes to whichever patient
	 * finally answers without a merge code.
	 */
	@Override
	public UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientUpdate input) throws IOException {
		logger.debug("updatePatient called, integrationValues={}, patientId={}, input={}", integrationValues, patientId, input);
		UpdatePatientOutputWrapper result = null;
		do {
			result = delegate.updatePatient(integrationValues, patientId, input);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("updatePatient result: {}", result);
		return result;
	}

	/**
	 * Event listing for one patient follows redirects like patient, so the events returned belong
	 * to the last id in the chain.
	 */
	@Override
	public GetEventsOutput patientEvents(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("patientEvents called, integrationValues={}, patientId={}", integrationValues, patientId);
		GetEventsOutput result = null;
		do {
			result = delegate.patientEvents(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("patientEvents result: {}", result);
		return result;
	}

	/**
	 * Events listed by doctor: a single call with no redirect.
	 */
	@Override
	public GetEventsOutput eventsDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
		logger.debug("eventsDoctor called, integrationValues={}, doctorId={}", integrationValues, doctorId);
		GetEventsOutput result = delegate.eventsDoctor(integrationValues, doctorId);
		logger.info("eventsDoctor result: {}", result);
		return result;
	}

	/**
	 * Redirect loop as in cases; the delegate is called again for each merge hop.
	 */
	@Override
	public GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("documents called, integrationValues={}, patientId={}", integrationValues, patientId);
		GetDocumentsOutputWrapper result = null;
		do {
			result = delegate.documents(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("documents result: {}", result);
		return result;
	}

	/**
	 * Same loop; prescriptions are fetched for the patient the original id finally resolves to.
	 */
	@Override
	public GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("prescriptions called, integrationValues={}, patientId={}", integrationValues, patientId);
		GetPrescriptionsOutputWrapper result = null;
		do {
			result = delegate.prescriptions(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("prescriptions result: {}", result);
		return result;
	}

	/**
	 * Same loop, applied to questionnaires.
	 */
	@Override
	public GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("questionnaires called, integrationValues={}, patientId={}", integrationValues, patientId);
		GetQuestionnairesOutputWrapper result = null;
		do {
			result = delegate.questionnaires(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("questionnaires result: {}", result);
		return result;
	}

	/**
	 * The originals flag stays fixed across redirect hops; only patientId changes.
	 */
	@Override
	public GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean originals) throws IOException {
		logger.debug("documentations called, integrationValues={}, patientId={}, originals={}", integrationValues, patientId, originals);
		GetDocumentationsOutputWrapper result = null;
		do {
			result = delegate.documentations(integrationValues, patientId, originals);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("documentations result: {}", result);
		return result;
	}

	/**
	 * folderId is resent unchanged on each hop even when the patient id is replaced.
	 */
	@Override
	public GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String folderId) throws IOException {
		logger.debug("documentationFiles called, integrationValues={}, patientId={}, folderId={}", integrationValues, patientId, folderId);
		GetDocumentationFilesOutputWrapper result = null;
		do {
			result = delegate.documentationFiles(integrationValues, patientId, folderId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("documentationFiles result: {}", result);
		return result;
	}

	/**
	 * Member listing has no patient id, so it is a single pass-through.
	 */
	@Override
	public GetMembersOutput members(IntegrationValues integrationValues) throws IOException {
		logger.debug("members called, integrationValues={}", integrationValues);
		GetMembersOutput result = delegate.members(integrationValues);
		logger.info("members result: {}", result);
		return result;
	}

	/**
	 * Invitation follows redirects, so it is sent for the patient the id was merged into.
	 */
	@Override
	public InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("invitePatient called, integrationValues={}, patientId={}", integrationValues, patientId);
		InvitePatientOutputWrapper result = null;
		do {
			result = delegate.invitePatient(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("invitePatient result: {}", result);
		return result;
	}

	/**
	 * Batch import takes a builder rather than a single patient id, so its result is not checked
	 * for merge codes.
	 */
	@Override
	public ImportPatientsOutput importPatients(IntegrationValues integrationValues, PatientsInputBuilder patientsInputBuilder) throws IOException {
		logger.debug("importPatients called, integrationValues={}, patientsInputBuilder={}", integrationValues, patientsInputBuilder);
		ImportPatientsOutput result = delegate.importPatients(integrationValues, patientsInputBuilder);
		logger.info("importPatients result: {}", result);
		return result;
	}

	/**
	 * Asks for the result by job id with one delegate call and no redirect.
	 */
	@Override
	public ImportPatientsResultOutput importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException {
		logger.debug("importPatientsResult called, integrationValues={}, jobId={}", integrationValues, jobId);
		ImportPatientsResultOutput result = delegate.importPatientsResult(integrationValues, jobId);
		logger.info("importPatientsResult result: {}", result);
		return result;
	}

	/**
	 * folderId and fileName are resent unchanged on each hop; only the patient id follows the
	 * redirect.
	 */
	@Override
	public CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId, String fileName) throws IOException {
		logger.debug("createFile called, integrationValues={}, patientId={}, folderId={}, fileName={}", integrationValues, patientId, folderId, fileName);
		CreateFileOutputWrapper result = null;
		do {
			result = delegate.createFile(integrationValues, patientId, folderId, fileName);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("createFile result: {}", result);
		return result;
	}

	@Override
	public UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId, String fileId, String uploadfilecontent) throws IOException {
		// Logs only the content length, 0 when it is null, rather than the content itself; the
		// full content is still passed to the delegate on every hop.
		logger.debug("uploadFile called, integrationValues={}, patientId={}, folderId={}, fileId={}, contentLength={}", integrationValues, patientId, folderId, fileId, uploadfilecontent == null ? 0 : uploadfilecontent.length());
		UploadFileOutputWrapper result = null;
		do {
			result = delegate.uploadFile(integrationValues, patientId, folderId, fileId, uploadfilecontent);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("uploadFile result: {}", result);
		return result;
	}

	/**
	 * Folder name and type stay fixed across hops; only the patient id is redirected.
	 */
	@Override
	public CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName, String uploadFolderType) throws IOException {
		logger.debug("createFolder called, integrationValues={}, patientId={}, uploadFolderName={}, uploadFolderType={}", integrationValues, patientId, uploadFolderName, uploadFolderType);
		CreateFolderOutputWrapper result = null;
		do {
			result = delegate.createFolder(integrationValues, patientId, uploadFolderName, uploadFolderType);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("createFolder result: {}", result);
		return result;
	}

	/**
	 * Batch update: one delegate call, with no merge check on its result.
	 */
	@Override
	public UpdatePatientsOutput updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder patientsUpdateBuilder) throws IOException {
		logger.debug("updatePatients called, integrationValues={}, patientsUpdateBuilder={}", integrationValues, patientsUpdateBuilder);
		UpdatePatientsOutput result = delegate.updatePatients(integrationValues, patientsUpdateBuilder);
		logger.info("updatePatients result: {}", result);
		return result;
	}

	/**
	 * The same JSONObject input is passed on each hop; this method does not change it between
	 * calls.
	 */
	@Override
	public CreatePrescriptionOutputWrapper createPrescription(IntegrationValues integrationValues, String patientId, JSONObject input) throws IOException {
		logger.debug("createPrescription called, integrationValues={}, patientId={}, input={}", integrationValues, patientId, input);
		CreatePrescriptionOutputWrapper result = null;
		do {
			result = delegate.createPrescription(integrationValues, patientId, input);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("createPrescription result: {}", result);
		return result;
	}

	/**
	 * Same redirect loop as patient, applied to treatment plans.
	 */
	@Override
	public GetTreatmentPlansOutput treatmentPlans(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("treatmentPlans called, integrationValues={}, patientId={}", integrationValues, patientId);
		GetTreatmentPlansOutput result = null;
		do {
			result = delegate.treatmentPlans(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("treatmentPlans result: {}", result);
		return result;
	}

	/**
	 * Same redirect loop, applied to outbound references.
	 */
	@Override
	public GetOutboundReferencesOutput outboundReferences(IntegrationValues integrationValues, String patientId) throws IOException {
		logger.debug("outboundReferences called, integrationValues={}, patientId={}", integrationValues, patientId);
		GetOutboundReferencesOutput result = null;
		do {
			result = delegate.outboundReferences(integrationValues, patientId);
			patientId = extractRedirectedPatientId(result);
		} while (patientId != null);
		logger.info("outboundReferences result: {}", result);
		return result;
	}

	/**
	 * Doctor-level listing with no patient id; a single pass-through call.
	 */
	@Override
	public GetTreatmentPlansOutput treatmentPlansDoctor(IntegrationValues integrationValues) throws IOException {
		logger.debug("treatmentPlansDoctor called, integrationValues={}", integrationValues);
		GetTreatmentPlansOutput result = delegate.treatmentPlansDoctor(integrationValues);
		logger.info("treatmentPlansDoctor result: {}", result);
		return result;
	}

	/**
	 * Doctor-level counterpart of outboundReferences; a single pass-through call with no redirect.
	 */
	@Override
	public GetOutboundReferencesOutput outboundReferencesDoctor(IntegrationValues integrationValues) throws IOException {
		logger.debug("outboundReferencesDoctor called, integrationValues={}", integrationValues);
		GetOutboundReferencesOutput result = delegate.outboundReferencesDoctor(integrationValues);
		logger.info("outboundReferencesDoctor result: {}", result);
		return result;
	}
}
