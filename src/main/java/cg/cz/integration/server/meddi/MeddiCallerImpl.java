package cg.cz.integration.server.meddi;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.common.ApiKeyResolverImpl;
import cg.cz.integration.server.common.ExtraHeadersBuilder;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.MeddiHelper;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.common.RelatedDoctorId;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetCalendarsOutput;
import cg.cz.integration.server.dto.GetEventsOutput;
import cg.cz.integration.server.dto.GetOutboundReferencesOutput;
import cg.cz.integration.server.dto.GetTreatmentPlansOutput;
import cg.cz.integration.server.dto.GetUserOutput;
import cg.cz.integration.server.dto.ImportPatientInput;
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
import cg.cz.integration.server.meddi.dto.GetCasesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationFilesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetEventsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetMembersOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPrescriptionsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetQuestionnairesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetWorkplacesOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsResultOutputWrapper;
import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.InviteUserInputBuilder;
import cg.cz.integration.server.meddi.dto.InviteUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.UndeletePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UpdatePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UpdatePatientsOutputWrapper;
import cg.cz.integration.server.meddi.dto.UploadFileOutputWrapper;
import cg.cz.support.JSONHelper;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IMeddiCaller} used for Meddi communication.
 */
public class MeddiCallerImpl implements IMeddiCaller {

    private final IHttpsCaller httpsCaller;
    private final NowGenerator nowGenerator;
    /**
     * Never null or blank once the constructor has run. Every request URL in this class is built
     * from it.
     */
    private final String meddiHostname;

    private final Logger logger = LoggerFactory.getLogger(MeddiCallerImpl.class);
    /**
     * Headers are rebuilt on every call from that call's IntegrationValues, so one instance can
     * serve different callers. Nothing per caller is cached here.
     */
    private final ExtraHeadersBuilder extraHeadersBuilder;

    /**
     * Constructs an instance of MeddiCallerImpl.
     *
     * @param httpsCaller a {@link IHttpsCaller} instance for making HTTPS calls
     * @param nowGenerator a {@link NowGenerator} instance for generating the current timestamp
     * @param hostname a {@code String} representing the Meddi server hostname
     */
    public MeddiCallerImpl(IHttpsCaller httpsCaller, NowGenerator nowGenerator, String hostname) {
        this.httpsCaller = httpsCaller;
        this.nowGenerator = nowGenerator;

        // A null, empty or whitespace-only hostname falls back to the default public host. A
        // non-blank value is kept exactly as given, untrimmed, so surrounding spaces stay part of
        // the hostname used in every URL and in the API key lookup below.
        this.meddiHostname = (hostname == null || "".equals(hostname.trim())) ? "partner.api.meddiapp.cz" : hostname;
        // This must run after meddiHostname is settled, because the key resolver is built from the
        // final hostname under the "meddi" name. Overriding the host therefore also changes which
        // key entry is looked up.
        this.extraHeadersBuilder = new ExtraHeadersBuilder(new ApiKeyResolverImpl("meddi", this.meddiHostname));

        // Logged once per instance, so the log shows which host a given caller was built against.
        this.logger.info(String.format("meddiHostname: %s", this.meddiHostname));
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} object containing the necessary integration values
     * @return a {@link GetWorkplacesOutputWrapper} containing the response from the server
     * @throws IOException if there is an error in the I/O operation
     */
    @Override
    // /workplaces
    public GetWorkplacesOutputWrapper workplaces(IntegrationValues integrationValues) throws IOException {
        // No path parameters, so null is passed instead of an entry set.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces", null),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetWorkplacesOutputWrapper result = new GetWorkplacesOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} object containing the necessary integration values
     * @return a {@link GetUserOutput} containing the current user details
     * @throws IOException if there is an error in the I/O operation
     */
    @Override
    // /user/me
    public GetUserOutput currentUser(IntegrationValues integrationValues) throws IOException {
        // Declared to return the GetUserOutput interface, but the runtime object is always a
        // GetUserOutputWrapper built from the raw response.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/user/me", null),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetUserOutputWrapper result = new GetUserOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} object containing the necessary integration values
     * @return a {@link GetCalendarsOutput} containing the calendar details
     * @throws IOException if there is an error in the I/O operation
     */
    @Override
    // calendars GET /workplaces/:workplaceId/calendar
    public GetCalendarsOutput calendars(IntegrationValues integrationValues) throws IOException {
        // Map keys are written exactly as the placeholder appears in the path template, leading
        // colon included. A key that does not match a token in the template leaves that token
        // unreplaced.
        HashMap<String, String> params = new HashMap<>();
        // integrationValues must be non-null here and in every method, since the workplace id and
        // the headers are both read from it before any request goes out.
        params.put(":workplaceId", integrationValues.getWorkplaceId());

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/calendar", params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetCalendarsOutputWrapper result = new GetCalendarsOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} object containing the necessary integration values
     * @param doctorId a {@link RelatedDoctorId} object representing the doctor's ID
     * @return a {@link GetCasesOutputWrapper} containing the response from the server with case details
     * @throws IOException if there is an error in the I/O operation
     */
    @Override
    // GET /workplaces/:workplaceId/cases?doctorId=:doctorId&solved=false&limit=1000
    public GetCasesOutputWrapper casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());

        String url;
        // Only a null RelatedDoctorId selects the unfiltered URL. Unlike eventsDoctor, a non-null
        // wrapper with a null id still takes the doctorId branch. Both branches request only
        // unsolved cases.
        if (doctorId == null) {
            url = "/workplaces/:workplaceId/cases?solved=false&limit=1000";
        } else {
            // The key is added only on this branch, matching the only template that contains
            // :doctorId.
            params.put(":doctorId", doctorId.getDoctorId());
            url = "/workplaces/:workplaceId/cases?doctorId=:doctorId&solved=false&limit=1000";
        }

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, url, params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetCasesOutputWrapper result = new GetCasesOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} object containing the necessary integration values
     * @param patientId a {@link String} representing the patient's ID
     * @return a {@link GetCasesOutputWrapper} containing the response from the server with case details
     * @throws IOException if there is an error in the I/O operation
     */
    @Override
    // GET /workplaces/:workplaceId/cases?patientId=:patientId&limit=1000
    public GetCasesOutputWrapper cases(IntegrationValues integrationValues, String patientId) throws IOException {
        // No solved filter is sent here, unlike casesDoctor, so the query asks for a patient's
        // cases whatever their solved state.
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        // Each list call in this class asks for at most 1000 items in a single request. No further
        // pages are ever requested, so anything past that limit is not fetched.
        String url = "/workplaces/:workplaceId/cases?patientId=:patientId&limit=1000";
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, url, params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetCasesOutputWrapper result = new GetCasesOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} object containing the necessary integration values
     * @param input a {@link InviteUserInputBuilder} object containing the user invitation details
     * @return a {@link InviteUserOutputWrapper} containing the response from the server
     * @throws IOException if there is an error in the I/O operation
     */
    @Override
    // POST /workplaces/:workplaceId/members/invitation
    public InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());

        // The builder's toString() is sent as the request body. A null input fails here, before
        // any HTTP call is made.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/members/invitation",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());
        InviteUserOutputWrapper result = new InviteUserOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} instance
     * @param input an {@link ImportPatientInput} object containing the input details
     * @return an {@link ImportPatientOutputWrapper} containing the response from the server
     * @throws IOException if there is an error in making the HTTP request
     */
    @Override
    // POST /workplaces/:workplaceId/patient/import
    public ImportPatientOutputWrapper importPatient(IntegrationValues integrationValues, ImportPatientInput input)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());

        // The single-patient import goes to /patient/import. The bulk variant uses
        // /patient/import-bulk and is handled by importPatients.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/import",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());
        ImportPatientOutputWrapper result = new ImportPatientOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} instance
     * @param patientId a {@code String} representing the ID of the patient to retrieve
     * @return a {@link GetPatientOutputWrapper} containing the response from the server
     * @throws IOException if there is an error in making the HTTP request
     */
    @Override
    // GET /workplaces/:workplaceId/patients/:patientId
    public GetPatientOutputWrapper patient(IntegrationValues integrationValues, String patientId) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        // This path uses "patients" in the plural, while delete, restore and update use "patient".
        // The paths mirror the server's routes and must not be made uniform.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patients/:patientId",
                        params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetPatientOutputWrapper result = new GetPatientOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} instance
     * @param patientId a {@code String} representing the ID of the patient to delete
     * @return a {@link DeletePatientOutputWrapper} containing the response from the server
     * @throws IOException if there is an error in making the HTTP request
     */
    @Override
    // DELETE /workplaces/:workplaceId/patient/:patientId
    public DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        // DELETE is sent with no body; the patient is identified only by the path.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/:patientId",
                        params.entrySet()),
                "DELETE", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        DeletePatientOutputWrapper result = new DeletePatientOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} instance
     * @param patientId a {@code String} representing the ID of the patient to undelete
     * @return a {@link UndeletePatientOutputWrapper} containing the response from the server
     * @throws IOException if there is an error in making the HTTP request
     */
    @Override
    // POST /workplaces/:workplaceId/patient/restore/:patientId
    public UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        // Restore is a POST with a null body, and the patient id sits after "restore" in the path
        // rather than before it.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/restore/:patientId",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        UndeletePatientOutputWrapper result = new UndeletePatientOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link JsonApiCallResultWrapper} containing the result of the case finishing operation
     */
    @Override
    public JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":caseId", caseId);

        // Solving a case is a PUT with no body. The case id in the path is the only input.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/cases/:caseId/solve",
                        params.entrySet()),
                "PUT", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        JsonApiCallResultWrapper result = new JsonApiCallResultWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link JsonApiCallResultWrapper} containing details of the specified case
     */
    @Override
    // GET /workplaces/:workplaceId/cases/:caseId
    public JsonApiCallResultWrapper detailCase(IntegrationValues integrationValues, String caseId) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":caseId", caseId);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/cases/:caseId",
                        params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        JsonApiCallResultWrapper result = new JsonApiCallResultWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param patientId a {@link String} representing the patient's ID
     * @param prescriptionId a {@link String} representing the prescription's ID
     * @return a {@link JsonApiCallResultWrapper} containing the result of the delete operation
     * @throws IOException if there is an error during the HTTP request
     */
    @Override
    // DELETE /workplaces/:workplaceId/patient/:userId/prescription/:prescriptionId
    public JsonApiCallResultWrapper deleteErecept(IntegrationValues integrationValues, String patientId,
            String prescriptionId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        // The template names this segment :userId, so the patientId argument is stored under that
        // key. The same mapping is used by createFile, uploadFile, createFolder and
        // createPrescription.
        params.put(":userId", patientId);
        params.put(":prescriptionId", prescriptionId);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:userId/prescription/:prescriptionId",
                        params.entrySet()),
                "DELETE", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        JsonApiCallResultWrapper result = new JsonApiCallResultWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IOException if there is an error during the API call
     */
    @Override
    public UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId,
            PatientUpdate input)
            throws IOException {
        // PATCH /workplaces/:workplaceId/patient/:patientId
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        // Partial update via PATCH. Only what input.toString() serialises is sent, and a null
        // input fails before the call.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/:patientId",
                        params.entrySet()),
                "PATCH", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());
        UpdatePatientOutputWrapper result = new UpdatePatientOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param patientId the ID of the patient
     * @return a {@link GetEventsOutput} object containing the patient's events
     * @throws IOException if an I/O error occurs
     */
    @Override
    // GET /workplaces/:workplaceId/calendar/event?patientId=:patientId&start=:today&limit=1000
    public GetEventsOutput patientEvents(IntegrationValues integrationValues, String patientId) throws IOException {
        // The lower bound is midnight at the start of the current local day, not the present
        // moment. Events earlier today are therefore still returned: with now at 14:30, start is
        // 00:00 of the same date, converted by locatDateTimeToUtc. Going through nowGenerator lets
        // tests fix the date.
        String today = JSONHelper.locatDateTimeToUtc(this.nowGenerator.now().toLocalDate().atStartOfDay());
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);
        params.put(":today", today);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/calendar/event?patientId=:patientId&start=:today&limit=1000",
                        params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetEventsOutputWrapper result = new GetEventsOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues a {@link IntegrationValues} object containing the necessary integration values
     * @param doctorId a {@link RelatedDoctorId} object representing the doctor's ID
     * @return a {@link GetEventsOutputWrapper} containing the response from the server with event details
     * @throws IOException if there is an error in the I/O operation
     */
    @Override
    // GET /workplaces/:workplaceId/calendar/event?doctorId=:doctorId&start=:today&limit=1000
    public GetEventsOutputWrapper eventsDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId)
            throws IOException {
        // Same start-of-day bound as patientEvents: midnight of the current local date from
        // nowGenerator, converted by locatDateTimeToUtc. Keep the two in step so patient and
        // doctor views cover the same window.
        String today = JSONHelper.locatDateTimeToUtc(this.nowGenerator.now().toLocalDate().atStartOfDay());
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":today", today);

        ResponseWithStatus response;
        // A null wrapper or a wrapper holding a null id both take the unfiltered URL, which
        // returns events for the whole workplace from today on. The :doctorId key is only added in
        // the else branch, so the unfiltered template never carries an unused placeholder.
        if (doctorId == null || doctorId.getDoctorId() == null) {
            response = this.httpsCaller.invoke(
                    MeddiHelper.buildTargetUrl(this.meddiHostname,
                            "/workplaces/:workplaceId/calendar/event?start=:today&limit=1000",
                            params.entrySet()),
                    "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        } else {
            params.put(":doctorId", doctorId.getDoctorId());
            response = this.httpsCaller.invoke(
                    MeddiHelper.buildTargetUrl(this.meddiHostname,
                            "/workplaces/:workplaceId/calendar/event?doctorId=:doctorId&start=:today&limit=1000",
                            params.entrySet()),
                    "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        }
        GetEventsOutputWrapper result = new GetEventsOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link GetDocumentsOutputWrapper} containing the patient's documents
     * @throws IOException if there is an error during the HTTP request
     */
    @Override
    // GET /workplaces/:workplaceId/patient/:patientId/document?limit=1000
    public GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:patientId/document?limit=1000", params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetDocumentsOutputWrapper result = new GetDocumentsOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link GetPrescriptionsOutputWrapper} containing the patient's prescriptions
     * @throws IOException if there is an error during the HTTP request
     */
    @Override
    // GET /workplaces/:workplaceId/patient/:patientId/prescription?limit=1000
    public GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:patientId/prescription?limit=1000", params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetPrescriptionsOutputWrapper result = new GetPrescriptionsOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link GetQuestionnairesOutputWrapper} containing the patient's questionnaires
     * @throws IOException if there is an error during the HTTP request
     */
    @Override
    // GET /workplaces/:workplaceId/patient/:patientId/questionnaire/result?limit=1000
    public GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:patientId/questionnaire/result?limit=1000", params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetQuestionnairesOutputWrapper result = new GetQuestionnairesOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link GetDocumentationsOutputWrapper} containing the patient's documentations
     * @throws IOException if there is an error during the HTTP request
     */
    @Override
    // GET /workplaces/:workplaceId/patient/:patientId/documentation?original=true&limit=1000
    public GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId,
            boolean originals)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        StringBuilder addressBuilder = new StringBuilder();
        addressBuilder.append("/workplaces/:workplaceId/patient/:patientId/documentation");
        // originals adds original=true. Without it the query carries only the limit, and the
        // server's default for that flag applies.
        if (originals) {
            addressBuilder.append("?original=true&limit=1000");
        } else {
            addressBuilder.append("?limit=1000");
        }
        // The address keeps its placeholders at this point. They are filled in by buildTargetUrl,
        // the same as in the fixed templates.
        String address = addressBuilder.toString();

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, address, params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetDocumentationsOutputWrapper result = new GetDocumentationsOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return a {@link GetDocumentationFilesOutputWrapper} containing the patient's documentation files
     * @throws IOException if there is an error during the HTTP request
     */
    @Override
    // GET /workplaces/:workplaceId/patient/:patientId/documentation/:folderId/files?limit=1000
    public GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId,
            String folderId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);
        // folderId identifies the documentation folder, the same id later passed to createFile and
        // uploadFile.
        params.put(":folderId", folderId);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:patientId/documentation/:folderId/files?limit=1000", params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetDocumentationFilesOutputWrapper result = new GetDocumentationFilesOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues the integration values containing Meddi-specific details
     * @return a {@link GetMembersOutputWrapper} containing the members of the workplace
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    // GET /workplaces/:workplaceId/members?limit=1000
    public GetMembersOutputWrapper members(IntegrationValues integrationValues) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());

        String url = "/workplaces/:workplaceId/members?limit=1000";

        // Unlike most methods here, the member list takes no filters; only the workplace and the
        // limit are sent.
        ResponseWithStatus response = this.httpsCaller.invoke(MeddiHelper.buildTargetUrl(this.meddiHostname, url,
                params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        GetMembersOutputWrapper result = new GetMembersOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues the integration values containing Meddi-specific details
     * @param patientId the ID of the patient
     * @return a {@link InvitePatientOutputWrapper} instance
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    // POST /workplaces/:workplaceId/patient/:patientId/invitation
    public InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":patientId", patientId);

        // The invitation is a POST with no body, so everything the server needs comes from the
        // path.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/:patientId/invitation",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        InvitePatientOutputWrapper result = new InvitePatientOutputWrapper(response);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param integrationValues the integration values containing Meddi-specific details
     * @param input the patients input builder
     * @return a {@link ImportPatientsOutputWrapper}
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    // PATIENT Bulk import
    public ImportPatientsOutputWrapper importPatients(IntegrationValues integrationValues, PatientsInputBuilder input)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());

        // Starts a bulk import with a single POST. The jobId that importPatientsResult takes
        // belongs to the job started here.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/import-bulk",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());
        ImportPatientsOutputWrapper result = new ImportPatientsOutputWrapper(response);
        return result;
    }

    /**
     * @param integrationValues the integration values containing Meddi-specific details
     * @param jobId the ID of the bulk import job
     * @return a {@link ImportPatientsResultOutput} instance
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    //Bulk import job status GET /workplaces/:workplaceId/patient/import-bulk/:jobId
    public ImportPatientsResultOutput importPatientsResult(IntegrationValues integrationValues, String jobId)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":jobId", jobId);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/import-bulk/:jobId",
                        params.entrySet()),
                "GET", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), null);
        ImportPatientsResultOutputWrapper result = new ImportPatientsResultOutputWrapper(response);
        // Each status poll logs the wrapper's toString, so polling in a loop writes one log line
        // per call.
        logger.info(result.toString());
        return result;
    }

    /**
     * @param integrationValues the integration values containing Meddi-specific details
     * @param fileName new file name
     * @return a {@link CreateFileOutputWrapper} instance
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    // POST /workplaces/:workplaceId/patient/:userId/documentation/:folderId/files?original=true
    public CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId,
            String fileName)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":userId", patientId);
        params.put(":folderId", folderId);

        // org.json escapes the name when serialising. Putting a null value removes the key, so a
        // null fileName sends an empty object.
        JSONObject input = new JSONObject();
        input.put("name", fileName);

        // Only creates the file entry with its name; the content is sent separately through
        // uploadFile, using the id returned here.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:userId/documentation/:folderId/files?original=true",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());
        CreateFileOutputWrapper result = new CreateFileOutputWrapper(response);
        return result;
    }

    /**
     * @param integrationValues the integration values containing Meddi-specific details
     * @param patientId the ID of the patient
     * @param folderId the ID of the folder
     * @param fileId the ID of the file
     * @param uploadfilecontent base64 encoded file content
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    //POST /workplaces/:workplaceId/patient/:userId/documentation/:folderId/files/:fileId?original=true
    public UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId,
            String fileId, String uploadfilecontent)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":userId", patientId);
        params.put(":folderId", folderId);
        params.put(":fileId", fileId);

        // Decoded before any request is made. The basic decoder rejects line breaks and any
        // character outside the Base64 alphabet with IllegalArgumentException, so MIME-wrapped
        // input fails here. A null argument throws before the HTTP call.
        byte[] decoded = Base64.getDecoder().decode(uploadfilecontent);

        // Goes through uploadFile rather than invoke, because the body is raw bytes, not a JSON
        // string.
        ResponseWithStatus response = this.httpsCaller.uploadFile(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:userId/documentation/:folderId/files/:fileId?original=true",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), decoded);
        UploadFileOutputWrapper result = new UploadFileOutputWrapper(response);
        return result;
    }

    /**
     * @param integrationValues the integration values containing Meddi-specific details
     * @param patientId the ID of the patient
     * @param uploadFolderName the name of the folder
     * @param uploadFolderType the type of the folder
     * @return a {@link CreateFolderOutputWrapper} instance
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    //POST /workplaces/:workplaceId/patient/:userId/documentation?original=true
    public CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId,
            String uploadFolderName, String uploadFolderType)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":userId", patientId);

        // Both fields go through JSONObject, so a null name or type drops that key from the body
        // instead of sending a JSON null.
        JSONObject input = new JSONObject();
        input.put("name", uploadFolderName);
        input.put("type", uploadFolderType);

        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:userId/documentation?original=true", params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());

        CreateFolderOutputWrapper result = new CreateFolderOutputWrapper(response);
        return result;
    }

    /**
     * @param integrationValues the integration values containing Meddi-specific details
     * @param input the patients update builder
     * @return an {@link UpdatePatientsOutput} instance which is the output from the server
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    //UPDATE BULK /workplaces/:workplaceId/patient/update-bulk
    public UpdatePatientsOutput updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder input)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());

        // The bulk update uses POST even though the single-patient update uses PATCH, matching the
        // server's routes.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname, "/workplaces/:workplaceId/patient/update-bulk",
                        params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());
        // Declared as the UpdatePatientsOutput interface; callers depend only on that type, not on
        // the wrapper.
        UpdatePatientsOutput result = new UpdatePatientsOutputWrapper(response);
        return result;
    }

    /**
     * @param integrationValues the integration values containing Meddi-specific details
     * @param patientId the ID of the patient
     * @param input a json object containing prescription values
     * @return a {@link CreatePrescriptionOutputWrapper} which is the response from the server
     * @throws IOException if an I/O error occurs during the HTTP call
     */
    @Override
    //POST /workplaces/:workplaceId/patient/:userId/prescription/sukl
    public CreatePrescriptionOutputWrapper createPrescription(IntegrationValues integrationValues, String patientId,
            JSONObject input)
            throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(":workplaceId", integrationValues.getWorkplaceId());
        params.put(":userId", patientId);

        // The caller's JSONObject is sent exactly as given; nothing is added, validated or
        // defaulted here.
        ResponseWithStatus response = this.httpsCaller.invoke(
                MeddiHelper.buildTargetUrl(this.meddiHostname,
                        "/workplaces/:workplaceId/patient/:userId/prescription/sukl", params.entrySet()),
                "POST", this.extraHeadersBuilder.buildExtraHeaders(integrationValues), input.toString());
        CreatePrescriptionOutputWrapper result = new CreatePrescriptionOutputWrapper(response);
        return result;
    }

    @Override
    public GetTreatmentPlansOutput treatmentPlans(IntegrationValues integrationValues, String patientId)
            throws IOException {
        return null;
    }

    @Override
    public GetOutboundReferencesOutput outboundReferences(IntegrationValues integrationValues, String patientId) throws IOException {
        return null;
    }

    @Override
    public GetTreatmentPlansOutput treatmentPlansDoctor(IntegrationValues integrationValues) throws IOException {
        return null;
    }

    @Override
    public GetOutboundReferencesOutput outboundReferencesDoctor(IntegrationValues integrationValues) throws IOException {
        return null;
    }
}
