/*
 * Implements the caller interface on top of a limit/offset caller built from the given HTTPS
 * caller, clock source and hostname. Most operations pass straight through to that inner caller.
 * The case and event list operations instead loop over pages of at most MEDEVIO_PAGE_LIMIT items,
 * moving the offset by the number of items each page returned, and join the pages into one output.
 * A page shorter than the limit ends the loop, so page requests run one after another on the
 * calling thread and all pages are fetched before the method returns.
 */
package cg.cz.integration.server.medevio;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.GetCasesOutputListAdaptor;
import cg.cz.integration.server.GetEventsOutputListAdaptor;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.common.RelatedDoctorId;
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
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds no state beyond the inner caller; the paging loops keep their offsets in local variables,
 * so nothing carries over from one call to the next.
 */
public class MedevioCallerImpl implements IMeddiCaller {

  /**
   * Created once in the constructor and receives every call; paging arguments are supplied only by
   * the case and event list methods below.
   */
  private final MedevioCallerLimitOffsetImpl inner;

  /**
   * Limitace paginace na stranach Medevia.
   */
  final static int MEDEVIO_PAGE_LIMIT = 100;

  /**
   * Builds the inner caller from the same arguments, so the hostname and clock source given here
   * apply to every request made through this instance.
   */
  public MedevioCallerImpl(IHttpsCaller httpsCaller, NowGenerator nowGenerator, String hostname) {
    this.inner = new MedevioCallerLimitOffsetImpl(httpsCaller, nowGenerator, hostname);
  }

  @Override
  public GetWorkplacesOutput workplaces(IntegrationValues integrationValues) throws IOException {
    return inner.workplaces(integrationValues);
  }

  @Override
  public InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues,
      InviteUserInputBuilder input) throws IOException {
    return inner.inviteUser(integrationValues, input);
  }

  @Override
  public ImportPatientOutput importPatient(IntegrationValues integrationValues,
      ImportPatientInput input) throws IOException {
    return inner.importPatient(integrationValues, input);
  }

  @Override
  public GetCalendarsOutput calendars(IntegrationValues integrationValues) throws IOException {
    return inner.calendars(integrationValues);
  }

  @Override
  public GetCasesOutput casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
    ArrayList<GetCasesOutput> resultList = new ArrayList<GetCasesOutput>();
    long count = 0;
    long offset = 0;
    // The do-while makes at least one request, so even an empty result leaves one page in the
    // list.
    do {
      // The offset is kept as a long and narrowed here to the int the inner call takes.
      GetCasesOutput cs = inner.casesDoctor(integrationValues, doctorId, MEDEVIO_PAGE_LIMIT, (int) offset);
      // The number of cases actually returned, not the requested limit, drives the offset.
      count = cs.getCaseStream().count();
      resultList.add(cs);
      offset += count;
    } while (count >= MEDEVIO_PAGE_LIMIT);
    GetCasesOutput result;
    // A single page is returned as the inner output itself; two or more are wrapped in a
    // GetCasesOutputListAdaptor built from the pages in the order they were fetched.
    if (resultList.size() == 0) {
      result = null;
    } else if (resultList.size() == 1) {
      result = resultList.get(0);
    } else {
      result = new GetCasesOutputListAdaptor(resultList);
    }
    return result;
  }

  @Override
  public GetCasesOutput cases(IntegrationValues integrationValues, String patientId) throws IOException {
    ArrayList<GetCasesOutput> resultList = new ArrayList<GetCasesOutput>();
    long count = 0;
    long offset = 0;
    do {
      GetCasesOutput cs = inner.cases(integrationValues, patientId, MEDEVIO_PAGE_LIMIT, (int) offset);
      count = cs.getCaseStream().count();
      resultList.add(cs);
      offset += count;
    } while (count >= MEDEVIO_PAGE_LIMIT);
    GetCasesOutput result;
    if (resultList.size() == 0) {
      result = null;
    } else if (resultList.size() == 1) {
      result = resultList.get(0);
    } else {
      result = new GetCasesOutputListAdaptor(resultList);
    }
    return result;
  }

  @Override
  public GetCasesOutput casesWithMedicalRecord(IntegrationValues integrationValues, String patientId) throws IOException {
    ArrayList<GetCasesOutput> resultList = new ArrayList<GetCasesOutput>();
    long count = 0;
    long offset = 0;
    do {
      GetCasesOutput cs = inner.casesWithMedicalRecord(integrationValues, patientId, MEDEVIO_PAGE_LIMIT, (int) offset);
      count = cs.getCaseStream().count();
      resultList.add(cs);
      offset += count;
    } while (count >= MEDEVIO_PAGE_LIMIT);
    GetCasesOutput result;
    if (resultList.size() == 0) {
      result = null;
    } else if (resultList.size() == 1) {
      result = resultList.get(0);
    } else {
      result = new GetCasesOutputListAdaptor(resultList);
    }
    return result;
  }

  @Override
  public GetUserOutput currentUser(IntegrationValues integrationValues) throws IOException {
    return inner.currentUser(integrationValues);
  }

  @Override
  public GetPatientOutput patient(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.patient(integrationValues, patientId);
  }

  @Override
  public DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.deletePatient(integrationValues, patientId);
  }

  @Override
  public UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.undeletePatient(integrationValues, patientId);
  }

  @Override
  public JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException {
    return inner.finishCase(integrationValues, caseId);
  }

  @Override
  public JsonApiCallResultWrapper detailCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException {
    return inner.detailCase(integrationValues, caseId);
  }

  @Override
  public JsonApiCallResultWrapper deleteErecept(IntegrationValues integrationValues, String patientId, String prescriptionId) throws IOException, SQLException {
    return inner.deleteErecept(integrationValues, patientId, prescriptionId);
  }

  @Override
  public UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientUpdate input) throws IOException {
    return inner.updatePatient(integrationValues, patientId, input);
  }

  @Override
  public GetEventsOutput patientEvents(IntegrationValues integrationValues, String patientId) throws IOException {
    ArrayList<GetEventsOutput> resultList = new ArrayList<GetEventsOutput>();
    long count = 0;
    long offset = 0;
    do {
      GetEventsOutput cs = inner.patientEvents(integrationValues, patientId, MEDEVIO_PAGE_LIMIT, (int) offset);
      count = cs.getEventStream().count();
      resultList.add(cs);
      // As with cases, a short page of, say, 40 events ends the loop after the offset has moved to
      // the total seen so far.
      offset += count;
    } while (count >= MEDEVIO_PAGE_LIMIT);
    GetEventsOutput result;
    if (resultList.size() == 0) {
      result = null;
    } else if (resultList.size() == 1) {
      result = resultList.get(0);
    } else {
      result = new GetEventsOutputListAdaptor(resultList);
    }
    return result;
  }

  @Override
  public GetEventsOutput eventsDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
    ArrayList<GetEventsOutput> resultList = new ArrayList<GetEventsOutput>();
    long count = 0;
    long offset = 0;
    do {
      GetEventsOutput cs = inner.eventsDoctor(integrationValues, doctorId, MEDEVIO_PAGE_LIMIT, (int) offset);
      count = cs.getEventStream().count();
      resultList.add(cs);
      offset += count;
    } while (count >= MEDEVIO_PAGE_LIMIT);
    GetEventsOutput result;
    if (resultList.size() == 0) {
      result = null;
    } else if (resultList.size() == 1) {
      result = resultList.get(0);
    } else {
      // Several pages are joined in fetch order, so events from offset 0 come before those from
      // later offsets.
      result = new GetEventsOutputListAdaptor(resultList);
    }
    return result;
  }

  @Override
  public GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.documents(integrationValues, patientId);
  }

  @Override
  public GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.prescriptions(integrationValues, patientId);
  }

  @Override
  public GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.questionnaires(integrationValues, patientId);
  }

  @Override
  public GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean originals) throws IOException {
    return inner.documentations(integrationValues, patientId, originals);
  }

  @Override
  public GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String folderId) throws IOException {
    return inner.documentationFiles(integrationValues, patientId, folderId);
  }

  @Override
  public GetMembersOutput members(IntegrationValues integrationValues) throws IOException {
    return inner.members(integrationValues);
  }

  @Override
  public InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.invitePatient(integrationValues, patientId);
  }

  @Override
  public ImportPatientsOutput importPatients(IntegrationValues integrationValues, PatientsInputBuilder patientsInputBuilder) throws IOException {
    return inner.importPatients(integrationValues, patientsInputBuilder);
  }

  @Override
  public ImportPatientsResultOutput importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException {
    return inner.importPatientsResult(integrationValues, jobId);
  }

  @Override
  public CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId,
      String fileName) throws IOException {
    return inner.createFile(integrationValues, patientId, folderId, fileName);
  }

  @Override
  public UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId,
      String fileId, String uploadfilecontent) throws IOException {
    return inner.uploadFile(integrationValues, patientId, folderId, fileId, uploadfilecontent);
  }

  @Override
  public CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName,
      String uploadFolderType) throws IOException {
    return inner.createFolder(integrationValues, patientId, uploadFolderName, uploadFolderType);
  }

  @Override
  public UpdatePatientsOutput updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder patientsUpdateBuilder) throws IOException {
    return inner.updatePatients(integrationValues, patientsUpdateBuilder);
  }

  @Override
  public CreatePrescriptionOutputWrapper createPrescription(IntegrationValues integrationValues, String patientId, JSONObject input) throws IOException {
    return inner.createPrescription(integrationValues, patientId, input);
  }

  @Override
  public GetTreatmentPlansOutput treatmentPlans(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.treatmentPlans(integrationValues, patientId);
  }

  @Override
  public GetOutboundReferencesOutput outboundReferences(IntegrationValues integrationValues, String patientId) throws IOException {
    return inner.outboundReferences(integrationValues, patientId);
  }

  @Override
  public GetTreatmentPlansOutput treatmentPlansDoctor(IntegrationValues integrationValues) throws IOException {
    return inner.treatmentPlansDoctor(integrationValues);
  }

  @Override
  public GetOutboundReferencesOutput outboundReferencesDoctor(IntegrationValues integrationValues) throws IOException {
    return inner.outboundReferencesDoctor(integrationValues);
  }

}
