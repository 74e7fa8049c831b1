/*
 * Builds the JSON patient summary for one patient. invoke resolves integration values and the
 * linked patient id from the repository, and reads the local patient record through ServerHelper.
 * execute then reads the patient detail through meddiCaller and adds cases, calendar events,
 * documents, prescriptions, questionnaires, treatment plans, outbound references and documentation
 * files, obtained from one PatientParallelLoader, into the shared GetPatientOutputBuilder. The
 * builder's status starts as "notconfigured", becomes "joined" only when execute finishes without
 * throwing, and becomes "unexpected" when anything inside invoke's try block throws.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.DocumentationFileBuilder;
import cg.cz.integration.client.GetPatientInputWrapper;
import cg.cz.integration.client.GetPatientOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.Calendar;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.Event;
import cg.cz.integration.server.dto.GetCalendarsOutput;
import cg.cz.integration.server.dto.GetCasesOutput;
import cg.cz.integration.server.dto.GetEventsOutput;
import cg.cz.integration.server.dto.GetOutboundReferencesOutput;
import cg.cz.integration.server.dto.GetPatientOutput;
import cg.cz.integration.server.dto.GetTreatmentPlansOutput;
import cg.cz.integration.server.dto.OutboundReference;
import cg.cz.integration.server.dto.TreatmentPlan;
import cg.cz.integration.server.meddi.dto.DocumentWrapper;
import cg.cz.integration.server.meddi.dto.DocumentationFileWrapper;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWithOriginWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationFilesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPrescriptionsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetQuestionnairesOutputWrapper;
import cg.cz.integration.server.meddi.dto.PrescriptionWrapper;
import cg.cz.integration.server.meddi.dto.QuestionnaireWrapper;
import cg.cz.integration.server.meddi.posters.support.PatientParallelLoader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request fields (prac, zam, pac) come from the JSON handed to the GetPatientInputWrapper
 * constructor, and the collaborators are fixed at construction.
 */
public class GetPatientPoster extends GetPatientInputWrapper implements IPoster {
    private final static Logger logger = LoggerFactory.getLogger(GetPatientPoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final IExtendedTenant tenant;

    public GetPatientPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, IExtendedTenant tenant, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.tenant = tenant;
    }

    /**
     * Static, so the same lookup can be done without an instance, and SQLException goes to the
     * caller. The result is only used through isConfigured() before it is passed on to execute.
     */
    public static IntegrationValues resolveIntegrationValues(IRepository repository, String prac, String zam, String integrationSystem) throws SQLException {
        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(integrationSystem, zam, prac);
        return integrationValues;
    }

    /**
     * A null result means no patient id is linked for this pac, and invoke then skips all loading.
     */
    public static String resolvePatientId(String integrationSystem, IRepository repository, String prac, String pac) throws SQLException {
        return repository.lookupPatientId(integrationSystem, prac, pac);
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        // validate() runs before the try block, so its failures leave invoke directly and are not
        // turned into the "unexpected" status.
        validate();

        GetPatientOutputBuilder result = new GetPatientOutputBuilder();

        // This status stays when the integration is not configured or no patient id is found, and
        // the builder is still built and returned.
        result.setStatus("notconfigured");

        try {

            // Integration values are keyed by tenant.getIntegrationSystem(), while the patient id
            // lookup below uses Helper.resolveIntegrationName(tenant).
            IntegrationValues integrationValues = resolveIntegrationValues(repository, getPrac(), getZam(),
                tenant.getIntegrationSystem());

            if (integrationValues.isConfigured()) {
                String patientId = resolvePatientId(Helper.resolveIntegrationName(tenant), repository, getPrac(), getPac());

                if (patientId != null) {

                    GetPacsIVItemOutputWrapper getPacsIVItemWrapper = ServerHelper.resolvePacientInfo(cgmserver, tenant, getZam(), getPac());

                    execute(result, integrationValues, patientId, getPacsIVItemWrapper);
                }
            }
        } catch (Exception ex) {
            // Any exception, including SQLException and IOException from execute, ends here. The
            // builder records it, and its status is overwritten, so invoke returns a result
            // instead of throwing for these failures.
            ex.printStackTrace();
            result.fromException(ex);
            result.setStatus("unexpected");
        }

        logger.info(String.format("-invoke|%s", result));

        return result.build();
    }

    /**
     * Expects configured integration values and a non-null patientId. Sections are appended in a
     * fixed order: patient detail, cases, events, documents, prescriptions, questionnaires,
     * treatment plans, outbound references, documentation files.
     */
    public void execute(GetPatientOutputBuilder result, IntegrationValues integrationValues, String patientId, GetPacsIVItemOutputWrapper g2Patient) throws IOException {

        // An IOException here is only recorded on the builder. Loading continues, and the status
        // can still end as "joined".
        try {
            GetPatientOutput patient = meddiCaller.patient(integrationValues, patientId);
            result.setPatientDetail(patient, g2Patient);
        } catch (IOException ex) {
            logger.error(String.format("lookup meddi patient %s failed. Ex:%s", patientId, ex.getMessage()));
            result.fromException(ex);
            // TBD - co s tím?
        }

        // One loader serves every section for this patient id. Cases, calendars, events,
        // documents, prescriptions, questionnaires and the folder map are used without null
        // checks, while treatment plans, outbound references and folder files are checked for
        // null.
        PatientParallelLoader patientParallelLoader = new PatientParallelLoader(meddiCaller, integrationValues, patientId);

        GetCasesOutput casesOutputWrapper = patientParallelLoader.cases();

        Case[] caseWrappers = casesOutputWrapper.getCaseStream().toArray(Case[]::new);

        for (Case caseWrapper : caseWrappers) {
            result.appendCase(caseWrapper);
        }

        GetCalendarsOutput calendars = patientParallelLoader.calendars();
        // Indexes calendars by id for the event loop. Collectors.toMap throws
        // IllegalStateException when two calendars share an id, and invoke's catch then reports
        // "unexpected".
        Map<String, Calendar> calendarMap = calendars.getCalendarStream().collect(Collectors.toMap(Calendar::getId, Function.identity()));

        GetEventsOutput eventsResult = patientParallelLoader.patientEvents();
        Event[] events = eventsResult.getEventStream().toArray(Event[]::new);

        for (Event event : events) {
            // An event whose calendar id is not in the map is appended with a null calendar.
            Calendar calendar = calendarMap.getOrDefault(event.getCalendarId(), null);
            result.appendEvent(event, calendar);
        }

        GetDocumentsOutputWrapper documentsOutputWrapper = patientParallelLoader.documents();
        DocumentWrapper[] documents = documentsOutputWrapper.getDocumentStream().toArray(DocumentWrapper[]::new);

        for (DocumentWrapper document : documents) {
            result.appendDocument(document);
        }

        GetPrescriptionsOutputWrapper prescriptionsOutputWrapper = patientParallelLoader.prescriptions();
        PrescriptionWrapper[] prescriptions = prescriptionsOutputWrapper.getPrescriptionStream().toArray(PrescriptionWrapper[]::new);

        for (PrescriptionWrapper prescription : prescriptions) {
            result.appendPrescription(prescription);
        }

        GetQuestionnairesOutputWrapper questionnairesOutputWrapper = patientParallelLoader.questionnaires();
        QuestionnaireWrapper[] questionnaires = questionnairesOutputWrapper.getQuestionnaireStream().toArray(QuestionnaireWrapper[]::new);

        for (QuestionnaireWrapper questionnaire : questionnaires) {
            result.appendQuestionnaire(questionnaire);
        }

        GetTreatmentPlansOutput treatmentPlansOutput = patientParallelLoader.treatmentPlans();

        if(treatmentPlansOutput!=null) {
            TreatmentPlan[] treatmentPlans = treatmentPlansOutput.getTreatmentPlanStream().toArray(TreatmentPlan[]::new);

            for(TreatmentPlan treatmentPlan : treatmentPlans) {
                result.appendTreatmentPlan(treatmentPlan);
            }
        }

        GetOutboundReferencesOutput outboundReferencesOutput = patientParallelLoader.outboundReferences();

        if(outboundReferencesOutput!=null) {
            OutboundReference[] outboundReferences = outboundReferencesOutput.getOutboundReferenceStream().toArray(OutboundReference[]::new);

            for(OutboundReference outboundReference : outboundReferences) {
                result.appendOutboundReference(outboundReference);
            }
        }

        // The ancestor walk below looks up parent folder ids in this map, so only folders present
        // here can join a file's folder chain.
        Map<String, DocumentationFolderWithOriginWrapper> folderMap = patientParallelLoader.documentations();

        for(DocumentationFolderWithOriginWrapper documentationFolder : folderMap.values()) {
            GetDocumentationFilesOutputWrapper documentationFilesOutputWrapper = patientParallelLoader.documentationFiles(documentationFolder.getId());

            if(documentationFilesOutputWrapper!= null) {
                DocumentationFileWrapper[] documentationFiles = documentationFilesOutputWrapper.getDocumentationFileStream().toArray(DocumentationFileWrapper[]::new);

                for(DocumentationFileWrapper documentationFile : documentationFiles) {
                    DocumentationFileBuilder documentationFileBuilder = new DocumentationFileBuilder(documentationFile);
                    // Walks from the file's own folder up through its parents. Example: folder C
                    // has parent B, B has parent A, and A has a null parent id; the builder gets
                    // C, B, A in that order. The walk also stops at the first parent id that is
                    // missing from the map.
                    DocumentationFolderWithOriginWrapper folder = documentationFolder;
                    // The origin always comes from the folder that directly holds the file, never
                    // from its ancestors.
                    String source = documentationFolder.getSource();
                    documentationFileBuilder.setOrigin(source);
                    documentationFileBuilder.appendDocumentationFolder(folder);

                    while(folder != null && (folder.getParentDocumentationFolderId() != null || "".equals(folder.getParentDocumentationFolderId()))) {
                        DocumentationFolderWithOriginWrapper parentFolder = folderMap.getOrDefault(folder.getParentDocumentationFolderId(), null);
                        // Cleared first, so the loop ends when the parent id is not found in the
                        // map.
                        folder = null;

                        if(parentFolder != null) {
                            folder = parentFolder;
                            documentationFileBuilder.appendDocumentationFolder(parentFolder);
                        }
                    }

                    result.appendDocumentationFile(documentationFileBuilder);
                }
            }
        }

        // Reached only when no section above threw. A recorded patient-detail failure does not
        // prevent it.
        result.setStatus("joined");
    }
}
