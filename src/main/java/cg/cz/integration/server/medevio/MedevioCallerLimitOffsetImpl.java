/*
 * Wraps a clinic's remote HTTPS API in one method per operation, each turning IntegrationValues
 * and arguments into a request and a typed output wrapper. Most methods follow the same path: put
 * the workplace id and other ids into a placeholder map, build the URL from the configured
 * hostname and a path template with MeddiHelper.buildTargetUrl, add per-call headers from the
 * shared ExtraHeadersBuilder, send through IHttpsCaller, and wrap the ResponseWithStatus. Search
 * operations send JSON bodies copied from fixed templates; the list-style ones then overwrite
 * pagination with the caller's limit and offset. Several methods make no call and return a
 * synthetic empty success. importPatientsResult is the one two-step flow, polling a bulk job's
 * status before fetching its result.
 */
package cg.cz.integration.server.medevio;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.common.ApiKeyResolverImpl;
import cg.cz.integration.server.common.ExtraHeadersBuilder;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.MeddiHelper;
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
import cg.cz.integration.server.medevio.dto.GetCasesOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetEventsOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetMembersOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetOutboundReferencesOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetPatientOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetTreatmentPlansOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetUserOutputWrapper;
import cg.cz.integration.server.medevio.dto.GetWorkplacesOutputWrapper;
import cg.cz.integration.server.medevio.dto.ImportPatientOutputWrapper;
import cg.cz.integration.server.medevio.dto.ImportPatientsOutputWrapper;
import cg.cz.integration.server.medevio.dto.ImportPatientsResultOutputWrapper;
import cg.cz.integration.server.medevio.dto.UpdatePatientsOutputWrapper;
import cg.cz.support.JSONHelper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedevioCallerLimitOffsetImpl {
	/**
	 * Transport for every request; only uploadFile uses its uploadFile method, all other calls go
	 * through invoke.
	 */
	private final IHttpsCaller httpsCaller;
	/**
	 * Clock source shared by the case wrappers and by the reservation date window in
	 * patientEvents.
	 */
	private final NowGenerator nowGenerator;
	/**
	 * Host used in every built URL; it is fixed at construction and never blank.
	 */
	private final String medevioHostname;
	private final Logger logger = LoggerFactory
			.getLogger(MedevioCallerLimitOffsetImpl.class);
	
	/**
	 * Builds the headers for each call from the passed IntegrationValues, using an API key
	 * resolver bound to this instance's hostname.
	 */
	private final ExtraHeadersBuilder extraHeadersBuilder;
	
	public MedevioCallerLimitOffsetImpl(IHttpsCaller httpsCaller, NowGenerator nowGenerator, String hostname) {
		this.httpsCaller = httpsCaller;
		this.nowGenerator = nowGenerator;
		// A null, empty or whitespace-only hostname falls back to the built-in default; a
		// non-blank value is kept exactly as given, including any surrounding spaces, since only
		// the check uses trim.
		medevioHostname = (hostname != null) && !"".equals(hostname.trim()) ? hostname : "api.medevio.cz";
		// Created after the hostname is settled so the key resolver sees the effective host,
		// including the default.
		extraHeadersBuilder = new ExtraHeadersBuilder(new ApiKeyResolverImpl("medevio", medevioHostname));
		logger.info(String.format("medevioHostname: %s", medevioHostname));
	}
	
	/**
	 * Posts a clinic search that always asks for the first 100 entries at offset 0; callers cannot
	 * page further through this method.
	 */
	public GetWorkplacesOutput workplaces(IntegrationValues integrationValues) throws IOException {
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"locale\":\"cs\"}");
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/search", null),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString()
				);
		// The raw response, including any status code or IOException it carries, is handed to the
		// wrapper unchanged.
		GetWorkplacesOutput result = new GetWorkplacesOutputWrapper(response);
		return result;
	}

	public GetUserOutput currentUser(IntegrationValues integrationValues) throws IOException {
		// Plain GET with a null body; the locale is fixed in the query string rather than in a
		// body.
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/user/me?locale=cs", null),
				"GET",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		GetUserOutput result = new GetUserOutputWrapper(response);
		return result;
	}

	/**
	 * Makes no HTTP call; it only computes a calendar page URL and wraps it in an adaptor.
	 */
	public GetCalendarsOutput calendars(IntegrationValues integrationValues) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());

		// The ":workplaceId" key matches the placeholder in the path template, and buildTargetUrl
		// receives the map entries for substitution.
		String apiurl = MeddiHelper.buildTargetUrl(medevioHostname, "/:workplaceId/klinika/kalendar/", params.entrySet());
		// Rewrites every "/api." in the built URL to "/my.", so a host beginning with "api." that
		// follows "//" becomes one beginning with "my."; a hostname without that prefix is left as
		// built.
		String url = apiurl.replaceAll("/api\\.", "/my\\.");
		
		GetCalendarsOutputAdaptor result = new GetCalendarsOutputAdaptor(url);
		return result;
	}

	/**
	 * Searches active patient requests for the clinic, paging by the caller's limit and offset.
	 */
	public GetCasesOutput casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId, int limit, int offset) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());

		// The template's limit 100 and offset 0 are placeholders; the next two lines replace them,
		// so limit 20 and offset 40 send {"limit":20,"offset":40}.
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"filter\":{\"state\":\"ACTIVE\"},\"locale\":\"cs\"}");
		inputTmp.getJSONObject("pagination").put("limit", limit);
		inputTmp.getJSONObject("pagination").put("offset", offset);
		
		// The same search endpoint serves cases and casesWithMedicalRecord; the three methods
		// differ only in the filter they send.
		String url = "/external/v1/clinics/:workplaceId/patientRequests/search";
		// The doctor id is added to the placeholder map only; the path template and the JSON
		// filter do not refer to it.
		if(doctorId != null) {
			params.put(":doctorId", doctorId.getDoctorId());
		}
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		// The case wrapper receives the clock as well as the response.
		GetCasesOutput result = new GetCasesOutputWrapper(response, nowGenerator);
		return result;		
	}


	/**
	 * Lists patient requests for one patient, with empty list filters taken from the template and
	 * the patient id added to them.
	 */
	public GetCasesOutput cases(IntegrationValues integrationValues, String patientId, int limit, int offset) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());

		// Empty arrays in the filter are sent as they stand; only pagination and patientId are
		// changed.
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"filter\":{\"userECRFIds\":[],\"userECRFUrls\":[],\"ecrfSids\":[],\"queueIds\":[],\"tags\":[]},\"locale\":\"cs\"}");
		inputTmp.getJSONObject("pagination").put("limit", limit);
		inputTmp.getJSONObject("pagination").put("offset", offset);
		// A null patientId is not checked here; put with a null value removes the key rather than
		// adding it.
		inputTmp.getJSONObject("filter").put("patientId", patientId);

		String url = "/external/v1/clinics/:workplaceId/patientRequests/search";
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetCasesOutput result = new GetCasesOutputWrapper(response, nowGenerator);
		return result;		
	}

	/**
	 * Like cases, but the filter asks only for requests that have a medical record.
	 */
	public GetCasesOutput casesWithMedicalRecord(IntegrationValues integrationValues, String patientId, int limit, int offset) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());

		// The hasMedicalRecord flag replaces the empty list filters used by cases; pagination is
		// overwritten as elsewhere.
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"filter\":{\"hasMedicalRecord\":true},\"locale\":\"cs\"}");
		inputTmp.getJSONObject("pagination").put("limit", limit);
		inputTmp.getJSONObject("pagination").put("offset", offset);
		inputTmp.getJSONObject("filter").put("patientId", patientId);

		String url = "/external/v1/clinics/:workplaceId/patientRequests/search";
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetCasesOutput result = new GetCasesOutputWrapper(response, nowGenerator);
		return result;		
	}

	/**
	 * Posts the builder's string form as the body to an invitation path that lacks the external
	 * API prefix used by most other calls.
	 */
	public InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());

		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/workplaces/:workplaceId/members/invitation", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString()
				);
		InviteUserOutputWrapper result = new InviteUserOutputWrapper(response);
		return result;
	}

	/**
	 * Imports one patient, sending the built input plus the clinic slug.
	 */
	public ImportPatientOutput importPatient(IntegrationValues integrationValues, ImportPatientInput input) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		
		// The input object produces the JSON body; clinicSlug is added afterwards, so it overrides
		// any clinicSlug the input set.
		JSONObject json = input.build();
		// The slug takes the same workplace id that also fills the path placeholder.
		json.put("clinicSlug", integrationValues.getWorkplaceId());
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/import", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				json.toString()
				);
		
		ImportPatientOutput result = new ImportPatientOutputWrapper(response);
		return result;
	}

	/**
	 * Fetches one patient by id within the clinic, with the locale fixed in the query string.
	 */
	public GetPatientOutput patient(IntegrationValues integrationValues, String patientId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":patientId", patientId);
		
		// The query string sits in the template, so buildTargetUrl must keep it while replacing
		// both placeholders.
		String url = "/external/v1/clinics/:workplaceId/patients/:patientId?locale=cs";
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"GET",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		GetPatientOutput result = new GetPatientOutputWrapper(response);
		
		return result;
	}
	
	/**
	 * Sends a DELETE with no body; the result wrapper interprets the outcome.
	 */
	public DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":patientId", patientId);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/:patientId", params.entrySet()),
				"DELETE",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		
		DeletePatientOutputWrapper result = new DeletePatientOutputWrapper(response);
		return result;
	}

	/**
	 * Restores a deleted patient with a bodiless POST on a path outside the external API prefix.
	 */
	public UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":patientId", patientId);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/workplaces/:workplaceId/patient/restore/:patientId", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		
		UndeletePatientOutputWrapper result = new UndeletePatientOutputWrapper(response);
		return result;
	}
	
	/**
	 * Marks a patient request as resolved with a bodiless PUT and returns the generic JSON
	 * wrapper.
	 */
	public JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":caseId", caseId);
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patientRequests/:caseId/resolve", params.entrySet()),
				"PUT",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		
		JsonApiCallResultWrapper result = new JsonApiCallResultWrapper(response);
		return result;
	}

	/**
	 * Reads one patient request with includeSummary=true, returning the generic JSON wrapper.
	 */
	public JsonApiCallResultWrapper detailCase(IntegrationValues integrationValues, String caseId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":caseId", caseId);
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patientRequests/:caseId?includeSummary=true", params.entrySet()),
				"GET",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		
		JsonApiCallResultWrapper result = new JsonApiCallResultWrapper(response);
		return result;
	}

	/**
	 * Deletes a prescription of a patient with a bodiless DELETE.
	 */
	public JsonApiCallResultWrapper deleteErecept(IntegrationValues integrationValues, String patientId, String prescriptionId) throws IOException  {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		// The patient id fills the ":userId" placeholder, the name this path template uses.
		params.put(":userId", patientId);
		params.put(":prescriptionId", prescriptionId);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/workplaces/:workplaceId/patient/:userId/prescription/:prescriptionId", params.entrySet()),
				"DELETE",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		
		JsonApiCallResultWrapper result = new JsonApiCallResultWrapper(response);
		return result;
	}

	/**
	 * Sends the update object's string form as a PATCH body to the patient path.
	 */
	public UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientUpdate input) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":patientId", patientId);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/:patientId", params.entrySet()),
				"PATCH",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString());
		
		UpdatePatientOutputWrapper result = new UpdatePatientOutputWrapper(response);
		
		return result;
	}
	
	/**
	 * Searches calendar reservations of one patient inside a window centred on the current time.
	 */
	public GetEventsOutput patientEvents(IntegrationValues integrationValues, String patientId, int limit, int offset) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
				
		// The dates in this template are overwritten below; only its structure, the empty patient
		// request filter and the limit, carries over.
		JSONObject inputTmp = new JSONObject("{\"filter\":{\"patientRequestFilter\":{},\"since\":\"2024-09-24T14:42:51.225Z\",\"until\":\"2027-09-24T14:42:51.225Z\"},\"pagination\":{\"limit\":100}}");
		inputTmp.getJSONObject("pagination").put("limit", limit);
		inputTmp.getJSONObject("pagination").put("offset", offset);
		// The patient id goes inside the nested patientRequestFilter, not directly into filter as
		// in the case searches.
		inputTmp.getJSONObject("filter").getJSONObject("patientRequestFilter").put("patientId", patientId);
		// Replace the template dates with a range of three years before and after now.
		LocalDateTime now = nowGenerator.now();
		// The window spans six years in total, three before and three after the clock's now,
		// converted to UTC strings by JSONHelper.
		String since = JSONHelper.locatDateTimeToUtc(now.minusYears(3));
		String until =  JSONHelper.locatDateTimeToUtc(now.plusYears(3));
		// Both bounds are replaced on the filter object itself, leaving patientRequestFilter
		// untouched.
		inputTmp.getJSONObject("filter").put("since", since);
		inputTmp.getJSONObject("filter").put("until", until);
	
		// The same reservation search as eventsDoctor; this method adds the patient and date
		// filters.
		String url = "/external/v1/clinics/:workplaceId/calendar/reservations/search";
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetEventsOutput result = new GetEventsOutputWrapper(response);
		
		return result;
	}
	
	/**
	 * Searches calendar reservations of the whole clinic, paged by the caller's limit and offset.
	 */
	public GetEventsOutput eventsDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId, int limit, int offset) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
				
		// The filter stays empty, so the search is narrowed only by the clinic in the path and by
		// pagination; the doctor id argument is not used.
		JSONObject inputTmp = new JSONObject("{\"filter\":{},\"pagination\":{\"limit\":100}}");
		
		String url = "/external/v1/clinics/:workplaceId/calendar/reservations/search";

		// The template has no offset key; the second put adds one.
		inputTmp.getJSONObject("pagination").put("limit", limit);
		inputTmp.getJSONObject("pagination").put("offset", offset);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetEventsOutput result = new GetEventsOutputWrapper(response);
		
		return result;
	}
	/**
	 * Returns a synthetic 200 response with payload "{}" and no exception; none of the arguments
	 * are read.
	 */
	public GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException {
		String dummyResult = new JSONObject().toString();
		
		// Empty result, no server call.
		ResponseWithStatus response = new ResponseWithStatus(200, dummyResult, null);
		
		GetDocumentsOutputWrapper result = new GetDocumentsOutputWrapper(response);
		return result;
	}
	/**
	 * Same synthetic "{}" success as documents, wrapped for prescriptions; the arguments are not
	 * read.
	 */
	public GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException {
		String dummyResult = new JSONObject().toString();
		// Empty result, no server call.
		ResponseWithStatus response = new ResponseWithStatus(200, dummyResult, null);
		GetPrescriptionsOutputWrapper result = new GetPrescriptionsOutputWrapper(response);
		return result;		
	}
	
	/**
	 * Same synthetic "{}" success, wrapped for questionnaires.
	 */
	public GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException {
		String dummyResult = new JSONObject().toString();
		// Empty result, no server call.
		ResponseWithStatus response = new ResponseWithStatus(200, dummyResult, null);
		GetQuestionnairesOutputWrapper result = new GetQuestionnairesOutputWrapper(response);
		return result;		
	}

	/**
	 * Same synthetic "{}" success; the originals flag has no effect.
	 */
	public GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean originals) throws IOException  {
		String dummyResult = new JSONObject().toString();
		// Empty result, no server call.
		ResponseWithStatus response = new ResponseWithStatus(200, dummyResult, null);
		GetDocumentationsOutputWrapper result = new GetDocumentationsOutputWrapper(response);
		return result;
	}
	/**
	 * Lists files of one documentation folder with a single GET.
	 */
	public GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String folderId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":patientId", patientId);
		params.put(":folderId", folderId);
		
		// The page size of 1000 is fixed in the query string and no offset is sent, so only one
		// page is requested.
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/workplaces/:workplaceId/patient/:patientId/documentation/:folderId/files?limit=1000", params.entrySet()),
				"GET",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		GetDocumentationFilesOutputWrapper result = new GetDocumentationFilesOutputWrapper(response);
		return result;
	}
	/**
	 * Lists clinic users, always the first 100 at offset 0.
	 */
	public GetMembersOutput members(IntegrationValues integrationValues) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		
		String url = "/external/v1/clinics/:workplaceId/users/search";
		
		JSONObject input = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"locale\":\"cs\"}");
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString()
				);
		
		GetMembersOutput result = new GetMembersOutputWrapper(response);
		return result;

	}
	/**
	 * Sends a patient invitation with the channel fixed to EMAIL.
	 */
	public InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException{
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":patientId", patientId);
		JSONObject input = new JSONObject();
		input.put("channel", "EMAIL");
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/:patientId/invitation", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString()
				);

		InvitePatientOutputWrapper result = new InvitePatientOutputWrapper(response);
		return result;
	}
	
	/**
	 * Starts a bulk patient import; the builder's string form is the body, and the wrapper reads
	 * the response, which importPatientsResult later polls by job id.
	 */
	public ImportPatientsOutput importPatients(IntegrationValues integrationValues, PatientsInputBuilder input) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/import-bulk", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString()
				);
		
		ImportPatientsOutputWrapper result = new ImportPatientsOutputWrapper(response);
		return result;
	}
	
	/**
	 * Reports a bulk import job as one ResponseWithStatus whose code encodes the job state: 200
	 * finished with the job result as payload, 202 still running, 500 otherwise.
	 */
	public ImportPatientsResultOutput importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":jobId", jobId);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/import-bulk/:jobId/status", params.entrySet()),
				"GET",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				null
				);
		
		// Starts as 500 so that an IOException, an HTTP status other than 200, or an empty or
		// "null" payload all end as failure.
		int statusCode = 500;
		if((response.getIoException() == null) && (200 == response.getStatusCode())) {
			String payload = response.getPayload();
			// Payloads that are null, empty or the literal text null are skipped before parsing,
			// leaving 500.
			if((payload != null) && !payload.equals("") && !payload.equals("null")) {
				JSONObject jsonObject = new JSONObject(payload);
				if(jsonObject != null) {
					// The job state is read from data.status; optString returns an empty string
					// for a missing status, which falls to the default case.
					JSONObject dataObject = jsonObject.optJSONObject("data");
					String status = dataObject.optString("status");
					// Example: FINISHED gives 200, IN_PROGRESS or CREATED gives 202, and FAILED or
					// any other text keeps 500.
					switch(status) {
					case "FINISHED":
						statusCode = 200;
						break;
					case "CREATED":
					case "IN_PROGRESS":
						statusCode = 202;
						break;
					// Any other status keeps 500.
					default:
						break;
					}
				}
			}
		}

		// When the job has finished, fetch its result.
		if(200 == statusCode) {
			// Only for a finished job is a second GET made, reusing the same map because this path
			// has the same two placeholders; the status response is then replaced.
			response = httpsCaller.invoke(
					MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/import-bulk/:jobId", params.entrySet()),
					"GET",
					extraHeadersBuilder.buildExtraHeaders(integrationValues),
					null
					);
		}
		
		// The computed code replaces the HTTP status, while payload and exception come from the
		// last call made; after a second call its own HTTP status is not consulted.
		ResponseWithStatus realResponse = new ResponseWithStatus(statusCode, response.getPayload(), response.getIoException());
			
		ImportPatientsResultOutput result = new ImportPatientsResultOutputWrapper(realResponse);
		// The wrapper's string form is logged at info level on every call.
		logger.info(result.toString());
		return result;
	}

	/**
	 * Creates a file entry named fileName in a patient's documentation folder; content is sent
	 * separately by uploadFile.
	 */
	public CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId, String fileName ) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":userId", patientId);
		params.put(":folderId", folderId);
		
		JSONObject input = new JSONObject();
		// The body carries only the name; original=true is passed in the query string.
		input.put("name", fileName);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/workplaces/:workplaceId/patient/:userId/documentation/:folderId/files?original=true", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString()
				);
		
		CreateFileOutputWrapper result = new CreateFileOutputWrapper(response);
		return result;
	}

	/**
	 * Uploads Base64 text as raw bytes to a file entry, addressed by patient, folder and file id.
	 */
	public UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId, String fileId, String uploadfilecontent) throws IOException  {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":userId", patientId);
		params.put(":folderId", folderId);
		params.put(":fileId", fileId);
		
		// Decoding uses the basic Base64 alphabet; invalid input throws IllegalArgumentException
		// before any request is sent.
		byte[] decoded = Base64.getDecoder().decode(uploadfilecontent);
		
		// Binary bodies go through the caller's uploadFile instead of invoke, which takes a string
		// body.
		ResponseWithStatus response = httpsCaller.uploadFile(
				MeddiHelper.buildTargetUrl(medevioHostname, "/workplaces/:workplaceId/patient/:userId/documentation/:folderId/files/:fileId?original=true", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				decoded
				);
		
		UploadFileOutputWrapper result = new UploadFileOutputWrapper(response);
		return result;

	}

	/**
	 * Makes no server call; returns a synthetic 200 with payload "{}" regardless of folder name or
	 * type.
	 */
	public CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName, String uploadFolderType ) throws IOException {
		// Empty result, no server call.
		String dummyResult = new JSONObject().toString();
		ResponseWithStatus response = new ResponseWithStatus(200, dummyResult, null);
		CreateFolderOutputWrapper result = new CreateFolderOutputWrapper(response);
		return result;
	}


	/**
	 * Sends patient updates to the same bulk import endpoint as importPatients and wraps the reply
	 * for updates.
	 */
	public UpdatePatientsOutput updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder input) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/external/v1/clinics/:workplaceId/patients/import-bulk", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString()
				);
		
		UpdatePatientsOutput result = new UpdatePatientsOutputWrapper(response);
		return result;
	}

	/**
	 * Posts the caller's JSON object as the body, converted with toString, to the prescription
	 * path of a patient.
	 */
	public CreatePrescriptionOutputWrapper createPrescription(IntegrationValues integrationValues, String patientId, JSONObject input ) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
		params.put(":userId", patientId);
		
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, "/workplaces/:workplaceId/patient/:userId/prescription/sukl", params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				input.toString()
				);
		
		CreatePrescriptionOutputWrapper result = new CreatePrescriptionOutputWrapper(response);
		return result;
	}

	/**
	 * Lists treatment plans of one patient, always the first 100 at offset 0.
	 */
	public GetTreatmentPlansOutput treatmentPlans(IntegrationValues integrationValues, String patientId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
				
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"filter\":{\"userECRFIds\":[],\"userECRFUrls\":[],\"ecrfSids\":[],\"queueIds\":[],\"tags\":[]},\"locale\":\"cs\"}");
		// Only patientId is added to the template; pagination is never changed here.
		inputTmp.getJSONObject("filter").put("patientId", patientId);
	
		String url = "/external/v1/clinics/:workplaceId/treatmentPlans/search";
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetTreatmentPlansOutput result = new GetTreatmentPlansOutputWrapper(response);
		
		return result;
	}

	public GetOutboundReferencesOutput outboundReferences(IntegrationValues integrationValues, String patientId) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
				
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"filter\":{\"userECRFIds\":[],\"userECRFUrls\":[],\"ecrfSids\":[],\"queueIds\":[],\"tags\":[]},\"locale\":\"cs\"}");
		inputTmp.getJSONObject("filter").put("patientId", patientId);
	
		String url = "/external/v1/clinics/:workplaceId/outboundReferences/search";
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetOutboundReferencesOutput result = new GetOutboundReferencesOutputWrapper(response);
		
		return result;
	}
	
	/**
	 * Same treatment plan search as treatmentPlans but without a patient filter, so it covers the
	 * whole clinic up to the first 100 results.
	 */
	public GetTreatmentPlansOutput treatmentPlansDoctor(IntegrationValues integrationValues) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
				
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"filter\":{\"userECRFIds\":[],\"userECRFUrls\":[],\"ecrfSids\":[],\"queueIds\":[],\"tags\":[]},\"locale\":\"cs\"}");
	
		String url = "/external/v1/clinics/:workplaceId/treatmentPlans/search";
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetTreatmentPlansOutput result = new GetTreatmentPlansOutputWrapper(response);
		
		return result;
	}

	/**
	 * Same outbound reference search as outboundReferences but without a patient filter, limited
	 * to the first 100 results.
	 */
	public GetOutboundReferencesOutput outboundReferencesDoctor(IntegrationValues integrationValues) throws IOException {
		HashMap<String, String> params = new HashMap<>();
		params.put(":workplaceId", integrationValues.getWorkplaceId());
				
		JSONObject inputTmp = new JSONObject("{\"pagination\":{\"limit\":100,\"offset\":0},\"filter\":{\"userECRFIds\":[],\"userECRFUrls\":[],\"ecrfSids\":[],\"queueIds\":[],\"tags\":[]},\"locale\":\"cs\"}");
	
		String url = "/external/v1/clinics/:workplaceId/outboundReferences/search";
	
		ResponseWithStatus response = httpsCaller.invoke(
				MeddiHelper.buildTargetUrl(medevioHostname, url, params.entrySet()),
				"POST",
				extraHeadersBuilder.buildExtraHeaders(integrationValues),
				inputTmp.toString());
		
		GetOutboundReferencesOutput result = new GetOutboundReferencesOutputWrapper(response);
		
		return result;
	}

}
