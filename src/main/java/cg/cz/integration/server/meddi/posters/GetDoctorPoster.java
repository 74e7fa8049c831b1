/*
 * Builds a doctor's overview as JSON: workplace detail, cases, events, calendars, treatment plans
 * and outbound references from the remote service, each joined with local patient and doctor
 * records, plus import collision and job status. invoke loads integration values, rejects users
 * without an access token, and passes control to execute. execute first resolves the current
 * remote user and picks a doctor filter from the requested range. It then fetches the remote lists
 * and gathers the distinct patient and doctor ids across them for batch repository lookups.
 * Finally it appends each item with its matches to the output builder.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.GetDoctorInputWrapper;
import cg.cz.integration.client.GetDoctorOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.WorkplaceDetailOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.MeddiHelper;
import cg.cz.integration.server.common.RelatedDoctorId;
import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.GetCalendarsOutput;
import cg.cz.integration.server.dto.GetCasesOutput;
import cg.cz.integration.server.dto.GetEventsOutput;
import cg.cz.integration.server.dto.GetOutboundReferencesOutput;
import cg.cz.integration.server.dto.GetTreatmentPlansOutput;
import cg.cz.integration.server.dto.GetWorkplacesOutput;
import cg.cz.integration.server.dto.Member;
import cg.cz.integration.server.dto.OutboundReference;
import cg.cz.integration.server.dto.PatientUser;
import cg.cz.integration.server.dto.TreatmentPlan;
import cg.cz.integration.server.dto.Workspace;
import cg.cz.integration.server.meddi.ConsolidatedUserOutput;
import cg.cz.integration.server.meddi.CurrentUserDelayLoader;
import cg.cz.integration.server.meddi.CurrentUserDelayLoaderFactory;
import cg.cz.integration.server.meddi.IBackgroundJobProgress;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;
import cg.cz.integration.server.medevio.dto.EventWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDoctorPoster extends GetDoctorInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(GetDoctorPoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    /**
     * The factory creates this loader once, for this request's zam. Only resolveRelatedDoctorId
     * reads it, and only when the current remote user is a nurse.
     */
    private final CurrentUserDelayLoader currentUserDelayLoader;
    /**
     * This may be null, and execute then leaves the progress message empty.
     */
    private final IBackgroundJobProgress backgroundJobProgress;
    private final IExtendedTenant tenant;

    public GetDoctorPoster(IRepository repository, IMeddiCaller meddiCaller, CurrentUserDelayLoaderFactory currentUserDelayLoaderFactory, JSONObject json, IBackgroundJobProgress backgroundJobProgress, IExtendedTenant tenant) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        // getZam is called after super(json), so the wrapper has already taken the request JSON
        // when the loader is created.
        this.currentUserDelayLoader = currentUserDelayLoaderFactory.create(getZam());
        this.backgroundJobProgress = backgroundJobProgress;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GetDoctorOutputBuilder outputBuilder = new GetDoctorOutputBuilder();
        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());
        // A user without an access token is stopped here. The Czech message says the user has no
        // access token configured.
        if (!integrationValues.isUser()) {
            throw new IllegalStateException("Uživatel nemá nakonfigurován přístpový token.");
        }
        execute(outputBuilder, integrationValues);
        JSONObject result = outputBuilder.build();
        logger.info(String.format("-invoke|%s", result.toString()));
        return result;
    }

    /**
     * The given builder is filled in place. Remote data is fetched and the status set to joined
     * only when the integration values are configured. Otherwise nothing after the current-user
     * lookup touches the builder. An exception from any remote call or repository lookup outside
     * the collision block propagates, and the status is not set.
     */
    public void execute(GetDoctorOutputBuilder result, IntegrationValues integrationValues) throws IOException, SQLException {
        // The variable covers three cases. Null means no filter ("all"). A RelatedDoctorId
        // wrapping null means "unassigned". A wrapped id limits results to one doctor. The event
        // loop below keeps every returned event in the first two cases and leaves any narrowing to
        // the eventsDoctor call.
        RelatedDoctorId relatedDoctorId = null;
        ConsolidatedUserOutput currentUser = MeddiHelper.resolveCurrentMeddiUserDetail(result, integrationValues, meddiCaller);
        if (integrationValues.isUser()) {
            String requestedRange = getRequestedRange();
            // A null requested range makes this String switch throw NullPointerException. Any
            // value other than the two literals falls to the default case.
            switch (requestedRange) {
                case "unassigned":
                    relatedDoctorId = new RelatedDoctorId(null);
                    break;
                case "all":
                    relatedDoctorId = null;
                    break;
                default:
                    // The default case can still yield null, for example with no current user or a
                    // nurse without an assigned doctor. It then behaves like "all".
                    relatedDoctorId = resolveRelatedDoctorId(currentUser, integrationValues);
                    break;
            }

            logger.debug(String.format("requestedRange|%s", requestedRange));
            logger.info(String.format("relatedDoctorId|%s", relatedDoctorId));
        }
        if (integrationValues.isConfigured()) {
            GetWorkplacesOutput workplaces = meddiCaller.workplaces(integrationValues);

            // This takes the first workplace whose id equals the configured workplace id. If none
            // matches, no workplace detail is set.
            Optional<Workspace> foundWorklace = workplaces.getWorkplaceStream()
                    .filter(w -> integrationValues.getWorkplaceId().equals(w.getId()))
                    .findFirst();
            if (foundWorklace.isPresent()) {
                WorkplaceDetailOutputBuilder workplaceDetailOutputBuilder = new WorkplaceDetailOutputBuilder();
                workplaceDetailOutputBuilder.setName(foundWorklace.get().getName());
                workplaceDetailOutputBuilder.setType(foundWorklace.get().getType());
                workplaceDetailOutputBuilder.setId(foundWorklace.get().getId());
                result.setWorkplaceDetail(workplaceDetailOutputBuilder);
            }

            GetCasesOutput casesOutputWrapper = meddiCaller.casesDoctor(integrationValues, relatedDoctorId);
            GetEventsOutput eventsOutputWrapper = meddiCaller.eventsDoctor(integrationValues, relatedDoctorId);
            // Treatment plans and outbound references may come back null and are then treated as
            // empty streams. Cases and events are dereferenced directly.
            GetTreatmentPlansOutput getTreatmentPlansOutput = meddiCaller.treatmentPlansDoctor(integrationValues);
            Stream<String> treatmentPlansPatientIdStream;
            if (getTreatmentPlansOutput != null) {
                treatmentPlansPatientIdStream = getTreatmentPlansOutput.getTreatmentPlanStream().map(t -> t.getPatientId());
            } else {
                treatmentPlansPatientIdStream = Stream.empty();
            }
            GetOutboundReferencesOutput getOutboundReferencesOutput = meddiCaller.outboundReferencesDoctor(integrationValues);
            Stream<String> outboundReferencesPatientIdStream;
            if (getOutboundReferencesOutput != null) {
                outboundReferencesPatientIdStream = getOutboundReferencesOutput.getOutboundReferenceStream().map(o -> o.getPatientId());
            } else {
                outboundReferencesPatientIdStream = Stream.empty();
            }
            // getCaseStream and getEventStream are called again for each pass, because a Java
            // stream can be consumed only once.
            Stream<String> casesPatientIdStream = casesOutputWrapper.getCaseStream().map(c -> c.getPatientId());
            Stream<String> eventsPatientIdStream = eventsOutputWrapper.getEventStream().flatMap(e -> e.getEventMembersStream()).filter(m -> m.isPatient()).map(c -> c.getUserId());
            // Patient ids come from cases, patient members of events, outbound references and
            // treatment plans. sorted then distinct gives unique ids in ascending order: cases
            // [p2, p1] and events [p1] give [p1, p2]. A null id would make sorted throw
            // NullPointerException.
            String[] patientIds = Stream.concat(Stream.concat(Stream.concat(casesPatientIdStream, eventsPatientIdStream), outboundReferencesPatientIdStream), treatmentPlansPatientIdStream)
                    .sorted()
                    .distinct()
                    .toArray(String[]::new);
            // Doctor ids are each case's doctor id plus the event members flagged as doctors,
            // deduplicated the same way.
            Stream<String> eventsDoctorIdStream = eventsOutputWrapper.getEventStream().flatMap(e -> e.getEventMembersStream()).filter(m -> m.isDoctor()).map(c -> c.getUserId());
            Stream<String> casesDoctorIdStream = casesOutputWrapper.getCaseStream().map(Case::getDoctorId);
            String[] doctorIds = Stream.concat(casesDoctorIdStream, eventsDoctorIdStream)
                    .sorted()
                    .distinct()
                    .toArray(String[]::new);
            // Both lookups run once for the whole id batch. The patient lookup is scoped to the
            // workplace; the doctor lookup only to the integration name. An id with no record is
            // absent from the map, so the getOrDefault calls below return null for it.
            Map<String, JSONObject> lookupPacs = repository.rlookupPatientIds(Helper.resolveIntegrationName(tenant), integrationValues.getWorkplaceId(), patientIds);
            Map<String, JSONObject> lookupZams = repository.rlookupDoctorIds(Helper.resolveIntegrationName(tenant), doctorIds);
            Map<String, Member> doctorDetails = MeddiHelper.resolveMeddiMembers(integrationValues, meddiCaller, doctorIds);
            logger.info(String.format("lookupPacs:%d, lookupZams:%d, doctorDetails:%d", lookupPacs.size(), lookupZams.size(), doctorDetails.size()));
            // Cases are appended in MeddiHelper.caseCompare order. Events keep the order the
            // service returned.
            Case[] caseWrappers = casesOutputWrapper.getCaseStream()
                    .sorted((c1, c2) -> MeddiHelper.caseCompare(c1, c2))
                    .toArray(Case[]::new);

            for (Case caseWrapper : caseWrappers) {
                JSONObject aisPatient = lookupPacs.getOrDefault(caseWrapper.getPatientId(), null);
                JSONObject aisDoctor = lookupZams.getOrDefault(caseWrapper.getDoctorId(), null);
                Member doctorDetail = doctorDetails.getOrDefault(caseWrapper.getDoctorId(), null);
                result.appendCase(caseWrapper, aisPatient, caseWrapper.getPatient(), aisDoctor, caseWrapper.getPatientId(), doctorDetail);
            }
            GetCalendarsOutput calendars = meddiCaller.calendars(integrationValues);
            // Collectors.toMap throws IllegalStateException if two calendars share an id.
            Map<String, Calendar> calendarMap = calendars.getCalendarStream().collect(Collectors.toMap(Calendar::getId, Function.identity()));
            Event[] eventWrappers = eventsOutputWrapper.getEventStream().toArray(Event[]::new);

            for (Event event : eventWrappers) {
                // When several members have a local record, the loops below take the first one in
                // set iteration order, which Collectors.toSet does not guarantee.
                Set<String> eventMemberIdSet = event.getEventMembersStream().map(m -> m.getUserId()).sorted().distinct().collect(Collectors.toSet());
                // An event is kept when there is no doctor filter, when the filtered doctor is one
                // of its members, or whenever it is an EventWrapper, whatever its members.
                if (relatedDoctorId == null || relatedDoctorId.getDoctorId() == null || eventMemberIdSet.contains(relatedDoctorId.getDoctorId()) || event instanceof EventWrapper) {
                    JSONObject aisPatient = null;
                    for (String eventMemberId : eventMemberIdSet) {
                        aisPatient = lookupPacs.getOrDefault(eventMemberId, null);
                        if (aisPatient != null) {
                            break;
                        }
                    }
                    JSONObject aisDoctor = null;
                    for (String eventMemberId : eventMemberIdSet) {
                        aisDoctor = lookupZams.getOrDefault(eventMemberId, null);
                        if (aisDoctor != null) {
                            break;
                        }
                    }

                    // For each member id in set order, the event's members are searched again for
                    // a patient with that id. The first match becomes the patient.
                    PatientUser patient = null;
                    for (String eventMemberId : eventMemberIdSet) {
                        Optional<PatientUser> foundMember = event.getEventMembersStream().filter(m -> m.isPatient() && eventMemberId.equals(m.getUserId())).findFirst();
                        if (foundMember.isPresent()) {
                            patient = foundMember.get();
                            break;
                        }
                    }
                    // An event whose calendar id is not among the fetched calendars is appended
                    // with a null calendar.
                    Calendar calendar = calendarMap.getOrDefault(event.getCalendarId(), null);
                    result.appendEvent(event, calendar, aisPatient, patient, aisDoctor);
                }
            }
            // Every fetched calendar is appended, whether or not an appended event uses it. The
            // order is that of the map's values, which toMap does not tie to the service's order.
            for (Calendar calendar : calendarMap.values()) {
                result.appendCalendar(calendar);
            }
            Exception findColisionsEx = null;

            IPatientImportProblem[] collisionPacs = null;
            Long countNotImportedJobs = null;
            LocalDateTime dateLastImportedJobs = null;
            // The three reads share one try. If one fails, the error goes to the builder through
            // findColisionsEx and the response is still built. For example, if
            // getCountNotImportedJobs throws, collisionPacs is already set but the count and date
            // stay null.
            try {
                collisionPacs = ServerHelper.findColisions(repository, getPrac(), integrationValues.getIntegrationSystem());
                countNotImportedJobs = repository.getCountNotImportedJobs(Helper.resolveIntegrationName(tenant), getPrac(), integrationValues.getWorkplaceId());
                dateLastImportedJobs = repository.getDateLastImportedJobs(Helper.resolveIntegrationName(tenant), getPrac(), integrationValues.getWorkplaceId());
            } catch (Exception ex) {
                findColisionsEx = ex;
            }
            String progressMessage = "";
            // The message stays "" when there is no progress tracker, no status, or a null
            // progress message.
            if (backgroundJobProgress != null) {
                IBackgroundJobProgressStatus status = backgroundJobProgress.getStatus(tenant, getPrac(), getZam(), null);
                if (status != null) {
                    String msg = status.getProgressMessage();
                    progressMessage = msg != null ? msg : "";
                }
            }

            result.setCollisionPacs(collisionPacs, findColisionsEx, countNotImportedJobs, dateLastImportedJobs, progressMessage);

            // Each plan and reference is appended with its local patient record, or null when the
            // lookup found none.
            if (getTreatmentPlansOutput != null) {
                TreatmentPlan[] treatmentPlans = getTreatmentPlansOutput.getTreatmentPlanStream().toArray(TreatmentPlan[]::new);
                for (TreatmentPlan treatmentPlan : treatmentPlans) {
                    JSONObject aisPatient = lookupPacs.getOrDefault(treatmentPlan.getPatientId(), null);
                    result.appendTreatmentPlan(treatmentPlan, aisPatient);
                }
            }
            if (getOutboundReferencesOutput != null) {
                OutboundReference[] outboundReferences = getOutboundReferencesOutput.getOutboundReferenceStream().toArray(OutboundReference[]::new);
                for (OutboundReference outboundReference : outboundReferences) {
                    JSONObject aisPatient = lookupPacs.getOrDefault(outboundReference.getPatientId(), null);
                    result.appendOutboundReference(outboundReference, aisPatient);
                }
            }
            result.setStatus("joined");
        }
    }

    /**
     * Resolves doctor id for patient list.
     *
     * @param integrationValues Integration values for current users.
     * @return Doctor parameters for API requests.
     */
    private RelatedDoctorId resolveRelatedDoctorId(ConsolidatedUserOutput currentUser, IntegrationValues integrationValues) throws IOException, SQLException {
        // A current user who is not a nurse gets their own id. A nurse gets the doctor the
        // repository assigns to their ICP, and only when their role is "S". All other cases,
        // including a null current user, return null.
        RelatedDoctorId result = null;

        if (currentUser != null) {
            String doctorId = currentUser.getId();
            if (currentUser.getIsNurse()) {
                UserWrapper userWrapper = currentUserDelayLoader.get();
                String role = userWrapper.getRole();
                String icp = userWrapper.getICP();
                // A nurse whose role is not "S", or whose ICP is empty, gets no filter here.
                if ("S".equals(role) && icp != null && icp.length() > 0) {
                    String assignedZam = icp;
                    if (assignedZam != null && assignedZam.length() > 0) {
                        String assignedDoctorId = repository.getAssignedDoctorId(Helper.resolveIntegrationName(tenant), assignedZam);
                        if (assignedDoctorId != null && !assignedDoctorId.isEmpty()) {
                            result = new RelatedDoctorId(assignedDoctorId);
                        }
                    }
                }
            } else {
                if (doctorId != null && !doctorId.isEmpty()) {
                    result = new RelatedDoctorId(doctorId);
                }
            }
            // The current user's own remote id is stored against the zam and user token, even for
            // a nurse whose result points to another doctor. This write happens only on the
            // default range path, since the method is called only there.
            if (doctorId != null && !"".equals(doctorId)) {
                repository.setDoctorId(Helper.resolveIntegrationName(tenant), getZam(), integrationValues.getUserToken(), doctorId);
            }
        }
        return result;
    }
}
