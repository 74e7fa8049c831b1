/*
 * Wraps another IMeddiCaller and puts a read-through document cache in front of selected list
 * reads: workplaces, calendars, per-doctor cases and events, the current user, members, import job
 * results, and doctor-wide treatment plans and outbound references. Each cached read builds a key
 * with CacheKeyHelper and asks IDocumentCache for a stored JSON string, passing a per-type minute
 * constant. On a miss it calls the inner caller and stores the JSON of a 200 response. On a hit it
 * rebuilds the output object from the string. Every other method passes straight through, except
 * finishCase, which clears cached doctor case lists after a successful call.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.common.RelatedDoctorId;
import cg.cz.integration.server.common.ResponseWithStatus;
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
import cg.cz.integration.server.meddi.dto.GetCalendarsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationFilesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPrescriptionsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetQuestionnairesOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsResultOutputWrapper;
import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.InviteUserInputBuilder;
import cg.cz.integration.server.meddi.dto.InviteUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.UndeletePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UpdatePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UploadFileOutputWrapper;
import cg.cz.integration.server.meddi.posters.support.WrapperFactoryImpl;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedMeddiCallerImpl implements IMeddiCaller {
    /**
     * Used only to report failed cache writes; failed cache reads are not logged.
     */
    private static final Logger logger = LoggerFactory.getLogger(CachedMeddiCallerImpl.class);
    /**
     * These are the minute values passed as the second argument to GetDocument, one per cached
     * call. Doctor-scoped lists use 1, calendars and members use 10, and workplaces and the
     * current user use 60.
     */
    private static final int CALENDARS_CACHE_MINUTES = 10;
    private static final int WORKPLACES_CACHE_MINUTES = 60;
    private static final int MEMBERS_CACHE_MINUTES = 10;
    private static final int CASESDOCTOR_CACHE_MINUTES = 1;
    private static final int EVENTSDOCTOR_CACHE_MINUTES = 1;
    private static final int CURRENTUSER_CACHE_MINUTES = 60;
    /**
     * Import job results get the largest int rather than a small minute count like the other
     * constants.
     */
    private static final int IMPORTPATIENTRESULT_CACHE_MINUTES = Integer.MAX_VALUE;
    private static final int TREATMENTPLANSDOCTOR_CACHE_MINUTES = 1;
    private static final int OUTBOUNDREFERENCESDOCTOR_CACHE_MINUTES = 1;

    /**
     * Performs the real requests; every cache miss and every uncached method ends up here.
     */
    private final IMeddiCaller meddiCaller;
    /**
     * Holds raw JSON strings under CacheKeyHelper keys. Its methods may throw SQLException, which
     * the read paths treat as a miss.
     */
    private final IDocumentCache documentCache;
    /**
     * Used only when a cached case list is rebuilt in casesDoctor, where it is handed to the
     * wrapper factory.
     */
    private final NowGenerator nowGenerator;

    /**
     * The three collaborators are stored as given without checks and are first used on the first
     * call.
     */
    public CachedMeddiCallerImpl(IMeddiCaller meddiCaller,
                                 IDocumentCache documentCache,
                                 NowGenerator nowGenerator) {
        this.meddiCaller = meddiCaller;
        this.documentCache = documentCache;
        this.nowGenerator = nowGenerator;
    }

    @Override
    public GetWorkplacesOutput workplaces(IntegrationValues integrationValues) throws IOException {
        // The key is built from integrationValues alone, so callers with equal values share one
        // cached workplace list.
        String key = CacheKeyHelper.buildWorkplacesKey(integrationValues);
        String rawDocument = null;
        GetWorkplacesOutput result = null;

        // A SQLException while reading is handled like an absent document, so a failing cache
        // turns into a direct call instead of an error.
        try {
            rawDocument = this.documentCache.GetDocument(key, WORKPLACES_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        // On a miss the live result is returned whether or not it could be stored.
        if(rawDocument == null) {
            result = this.meddiCaller.workplaces(integrationValues);
            // Storing needs both isWorkplace() and a status of 200.
            // Integer.valueOf(200).equals(...) yields false for a null status instead of throwing.
            // So a 500 or a null status is returned to the caller but not stored, and the next
            // call fetches again.
            if(integrationValues.isWorkplace() && Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    // The output's own toJson rendering is what gets stored, and the hit branch
                    // parses it back later. toJson and the wrapper constructors must therefore
                    // stay compatible.
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    // A failed write is logged with its key and then swallowed; the freshly
                    // fetched result still reaches the caller.
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            // On a hit the string is wrapped in a synthetic ResponseWithStatus with status 200 and
            // no exception. The factory for the integration system then builds the matching
            // output, so a hit looks like a successful live response.
            result = new WrapperFactoryImpl(integrationValues.getIntegrationSystem())
                    .createGetWorkplacesOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input) throws IOException {
        // This call is not cached and delegates unchanged, as do the writes and per-patient reads
        // below that lack a key.
        InviteUserOutputWrapper result = this.meddiCaller.inviteUser(integrationValues, input);
        return result;
    }

    @Override
    public ImportPatientOutput importPatient(IntegrationValues integrationValues, ImportPatientInput input) throws IOException {
        ImportPatientOutput result = this.meddiCaller.importPatient(integrationValues, input);
        return result;
    }

    @Override
    public GetCalendarsOutput calendars(IntegrationValues integrationValues) throws IOException {
        // Follows the same read-through pattern as workplaces, but uses the 10-minute constant and
        // stores any 200 response without an isWorkplace condition.
        String key = CacheKeyHelper.buildCalendarsKey(integrationValues);
        String rawDocument = null;
        GetCalendarsOutput result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, CALENDARS_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if(rawDocument == null) {
            result = this.meddiCaller.calendars(integrationValues);
            if(Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            // Unlike the other cached reads, a hit is rebuilt directly as
            // GetCalendarsOutputWrapper rather than through WrapperFactoryImpl. The integration
            // system therefore does not affect which type is returned.
            result = new GetCalendarsOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public GetCasesOutput casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
        // The key includes the doctor id, so each doctor's case list is cached separately.
        // finishCase asks the cache to clear these entries by prefix.
        String key = CacheKeyHelper.buildCasesDoctorKey(integrationValues, doctorId);
        String rawDocument = null;
        GetCasesOutput result = null;

        try {
            // Uses the 1-minute constant, the shortest of the set.
            rawDocument = this.documentCache.GetDocument(key, CASESDOCTOR_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if(rawDocument == null) {
            // A miss for one doctor fetches only that doctor's cases.
            result = this.meddiCaller.casesDoctor(integrationValues, doctorId);
            if(Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            // The case wrapper also receives nowGenerator; it is the only rebuild here that takes
            // it.
            result = new WrapperFactoryImpl(integrationValues.getIntegrationSystem())
                    .createGetCasesOutputWrapper(new ResponseWithStatus(200, rawDocument, null), this.nowGenerator);
        }
        return result;
    }

    @Override
    public GetCasesOutput cases(IntegrationValues integrationValues, String patientId) throws IOException {
        // Per-patient case lists bypass the cache entirely, with or without the medical record.
        GetCasesOutput result = this.meddiCaller.cases(integrationValues, patientId);
        return result;
    }

    @Override
    public GetCasesOutput casesWithMedicalRecord(IntegrationValues integrationValues, String patientId) throws IOException {
        return this.meddiCaller.casesWithMedicalRecord(integrationValues, patientId);
    }

    @Override
    public GetUserOutput currentUser(IntegrationValues integrationValues) throws IOException {
        // Current-user data shares the 60-minute constant with workplaces and stores any 200
        // response.
        String key = CacheKeyHelper.buildCurrentUserKey(integrationValues);
        String rawDocument = null;
        GetUserOutput result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, CURRENTUSER_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if (rawDocument == null) {
            result = this.meddiCaller.currentUser(integrationValues);
            if (Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new WrapperFactoryImpl(integrationValues.getIntegrationSystem())
                    .createGetUserOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public GetPatientOutput patient(IntegrationValues integrationValues, String patientId) throws IOException {
        // The patient detail read and the delete, undelete and update calls are pass-throughs and
        // invalidate no cache entries.
        GetPatientOutput result = this.meddiCaller.patient(integrationValues, patientId);
        return result;
    }

    @Override
    public DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        DeletePatientOutputWrapper result = this.meddiCaller.deletePatient(integrationValues, patientId);
        return result;
    }

    @Override
    public UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        UndeletePatientOutputWrapper result = this.meddiCaller.undeletePatient(integrationValues, patientId);
        return result;
    }

    @Override
    public JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException
            , SQLException {
        // The inner call runs first, and the cache is touched only when it returns 200. A failed
        // finish leaves cached doctor case lists as they were.
        JsonApiCallResultWrapper result = this.meddiCaller.finishCase(integrationValues, caseId);
        if( Integer.valueOf(200).equals(result.getStatusCode()))
        {
            CacheKeyHelper.buildCasesDoctorKey(integrationValues, new RelatedDoctorId("%"));
            // Clears by the cases-doctor prefix for this integration system, which covers every
            // doctor's cached list rather than one key. A SQLException here propagates to the
            // caller, as the signature allows, even though the case has already been finished.
            this.documentCache.ClearCache(CacheKeyHelper.generateCasesDoctorPrefix(integrationValues.getIntegrationSystem()));
        }
        return result;
    }

    @Override
    public JsonApiCallResultWrapper detailCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException {
        // Both this call and deleteErecept declare SQLException but touch no cache; any such
        // exception can only come from the inner caller.
        JsonApiCallResultWrapper result=this.meddiCaller.detailCase(integrationValues,caseId);
        return result;
    }

    @Override
    public JsonApiCallResultWrapper deleteErecept(IntegrationValues integrationValues, String patientId, String prescriptionId) throws IOException, SQLException {
        JsonApiCallResultWrapper result=this.meddiCaller.deleteErecept(integrationValues,patientId,prescriptionId);
        return result;
    }

    @Override
    public UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientUpdate input) throws IOException {
        UpdatePatientOutputWrapper result = this.meddiCaller.updatePatient(integrationValues, patientId, input);
        return result;
    }

    @Override
    public GetEventsOutput patientEvents(IntegrationValues integrationValues, String patientId) throws IOException {
        GetEventsOutput result = this.meddiCaller.patientEvents(integrationValues, patientId);
        return result;
    }

    @Override
    public GetEventsOutput eventsDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
        // Follows the casesDoctor pattern: the key includes doctorId and the 1-minute constant
        // applies. No method in this class clears these entries.
        String key = CacheKeyHelper.buildEventsDoctorKey(integrationValues, doctorId);
        String rawDocument = null;
        GetEventsOutput result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, EVENTSDOCTOR_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if (rawDocument == null) {
            result = this.meddiCaller.eventsDoctor(integrationValues, doctorId);
            if (Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new WrapperFactoryImpl(integrationValues.getIntegrationSystem())
                    .createGetEventsOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException {
        // Patient documents, prescriptions, questionnaires, documentations and documentation files
        // all delegate unchanged.
        GetDocumentsOutputWrapper result = this.meddiCaller.documents(integrationValues, patientId);
        return result;
    }

    @Override
    public GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException {
        GetPrescriptionsOutputWrapper result = this.meddiCaller.prescriptions(integrationValues, patientId);
        return result;
    }

    @Override
    public GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException {
        GetQuestionnairesOutputWrapper result = this.meddiCaller.questionnaires(integrationValues, patientId);
        return result;
    }

    @Override
    public GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean
                                                         originals) throws IOException {
        GetDocumentationsOutputWrapper result = this.meddiCaller.documentations(integrationValues, patientId, originals);
        return result;
    }

    @Override
    public GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String
                                                                 folderId) throws IOException {
        GetDocumentationFilesOutputWrapper result = this.meddiCaller.documentationFiles(integrationValues, patientId, folderId);
        return result;
    }

    @Override
    public GetMembersOutput members(IntegrationValues integrationValues) throws IOException {
        // Keyed on the integration values with the 10-minute constant. A 200 response is stored
        // whatever it contains, because only the status is checked.
        String key = CacheKeyHelper.buildMembersKey(integrationValues);
        String rawDocument = null;
        GetMembersOutput result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, MEMBERS_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if (rawDocument == null) {
            result = this.meddiCaller.members(integrationValues);
            if (Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new WrapperFactoryImpl(integrationValues.getIntegrationSystem())
                    .createGetMembersOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        // Invitations, bulk imports, bulk updates and prescription creation delegate unchanged and
        // clear no cached member or patient data.
        InvitePatientOutputWrapper result = this.meddiCaller.invitePatient(integrationValues, patientId);
        return result;
    }

    @Override
    public ImportPatientsOutput importPatients(IntegrationValues integrationValues, PatientsInputBuilder patientsInputBuilder) throws IOException {
        ImportPatientsOutput result = this.meddiCaller.importPatients(integrationValues, patientsInputBuilder);
        return result;
    }
    @Override
    public UpdatePatientsOutput updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder patientsUpdateBuilder) throws IOException {
        UpdatePatientsOutput result = this.meddiCaller.updatePatients(integrationValues, patientsUpdateBuilder);
        return result;
    }

    @Override
    public CreatePrescriptionOutputWrapper createPrescription(IntegrationValues integrationValues, String patientId, JSONObject input) throws IOException {
        CreatePrescriptionOutputWrapper result = this.meddiCaller.createPrescription(integrationValues, patientId, input);
        return result;
    }


    @Override
    public ImportPatientsResultOutput importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException {
        // The key includes jobId, so each import job's result is stored under its own entry.
        String key = CacheKeyHelper.buildImportPatientsResultKey(integrationValues, jobId);
        String rawDocument = null;
        ImportPatientsResultOutput result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, IMPORTPATIENTRESULT_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if(rawDocument == null) {
            result = this.meddiCaller.importPatientsResult(integrationValues, jobId);
            // Any 200 response is stored, whatever job state it reports inside.
            if (Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            // Only the exact literal "medevio" selects the wrapper from the medevio dto package.
            // Any other value falls back to this package's wrapper. Calling equals on the literal
            // means a null system does not throw.
            result = "medevio".equals(integrationValues.getIntegrationSystem()) ? new cg.cz.integration.server.medevio.dto.ImportPatientsResultOutputWrapper(new ResponseWithStatus(200, rawDocument, null)) : new ImportPatientsResultOutputWrapper(new ResponseWithStatus(200, rawDocument,null));
        }
        return result;
    }

    @Override
    public CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId, String fileName) throws IOException {
        // File and folder creation and file upload delegate unchanged.
        CreateFileOutputWrapper result = this.meddiCaller.createFile(integrationValues, patientId, folderId, fileName);
        return result;
    }

    @Override
    public UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId, String fileId, String uploadfilecontent) throws IOException {
        UploadFileOutputWrapper result = this.meddiCaller.uploadFile(integrationValues, patientId, folderId, fileId, uploadfilecontent);
        return result;
    }

    @Override
    public CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName, String uploadFolderType) throws IOException {
        CreateFolderOutputWrapper result = this.meddiCaller.createFolder(integrationValues, patientId, uploadFolderName, uploadFolderType);
        return result;
    }

    @Override
    public GetTreatmentPlansOutput treatmentPlans(IntegrationValues integrationValues, String patientId) throws IOException {
        // Per-patient treatment plans and outbound references are uncached; only the doctor-wide
        // variants below use the cache.
        GetTreatmentPlansOutput result = this.meddiCaller.treatmentPlans(integrationValues, patientId);
        return result;
    }

    @Override
    public GetOutboundReferencesOutput outboundReferences(IntegrationValues integrationValues, String patientId) throws IOException {
        GetOutboundReferencesOutput result= this.meddiCaller.outboundReferences(integrationValues,patientId);
        return result;
    }

    @Override
    public GetTreatmentPlansOutput treatmentPlansDoctor(IntegrationValues integrationValues) throws IOException {
        // The key is built from integration values only; unlike the per-doctor case and event
        // keys, no doctor id is passed.
        String key = CacheKeyHelper.buildTreatmentPlansDoctorKey(integrationValues);
        String rawDocument = null;
        GetTreatmentPlansOutput result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, TREATMENTPLANSDOCTOR_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if(rawDocument == null) {
            result = this.meddiCaller.treatmentPlansDoctor(integrationValues);
            // A null result from the inner caller is checked before its status is read. It is then
            // returned as null with no store attempt.
            if (result!=null &&Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new WrapperFactoryImpl(integrationValues.getIntegrationSystem())
                    .createGetTreatmentPlansOutputWrapper(new ResponseWithStatus(200, rawDocument,null));
        }
        return result;
    }

    @Override
    public GetOutboundReferencesOutput outboundReferencesDoctor(IntegrationValues integrationValues) throws IOException {
        // Mirrors treatmentPlansDoctor for outbound references, with the same null guard and the
        // same 1-minute constant.
        String key = CacheKeyHelper.buildOutboundReferencesDoctorKey(integrationValues);
        String rawDocument = null;
        GetOutboundReferencesOutput result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, OUTBOUNDREFERENCESDOCTOR_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if(rawDocument == null) {
            result = this.meddiCaller.outboundReferencesDoctor(integrationValues);
            if (result!=null &&Integer.valueOf(200).equals(result.getStatusCode())) {
                try {
                    this.documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            // A hit is rebuilt through the factory as a status-200 response, the same as the other
            // factory-based reads.
            result = new WrapperFactoryImpl(integrationValues.getIntegrationSystem())
                    .createGetOutboundReferencesOutputWrapper(new ResponseWithStatus(200, rawDocument,null));
        }
        return result;
    }




}
