/*
 * Loads all of one patient's data from the MEDDI caller once, in parallel, and then serves it
 * through plain getters. The constructor runs eleven fetches concurrently, each writing into its
 * own AtomicReference, and collects any IOException in a queue. If the queue is empty, a second
 * parallel round fetches the files of each documentation folder found in both documentation lists.
 * Any queued exception aborts construction, so the getters read results from a constructor that
 * completed without an IOException. Cases and events are wrapped together with the set of IDs that
 * have a medical record.
 */
package cg.cz.integration.server.meddi.posters.support;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.GetCasesOutputAttachmentsAdaptor;
import cg.cz.integration.server.GetEventsOutputAttachmentsAdaptor;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.Case;
import cg.cz.integration.server.dto.GetCalendarsOutput;
import cg.cz.integration.server.dto.GetCasesOutput;
import cg.cz.integration.server.dto.GetEventsOutput;
import cg.cz.integration.server.dto.GetOutboundReferencesOutput;
import cg.cz.integration.server.dto.GetTreatmentPlansOutput;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWithOriginWrapper;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationFilesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPrescriptionsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetQuestionnairesOutputWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientParallelLoader {

    private static final Logger logger = LoggerFactory.getLogger(PatientParallelLoader.class);

    /**
     * Each reference is written by exactly one parallel task and read only after the stream has
     * finished.
     */
    private final AtomicReference<GetDocumentationsOutputWrapper> documentationsOutputWrapper = new AtomicReference<>();
    private final AtomicReference<GetDocumentationsOutputWrapper> documentationsOriginalOutputWrapper = new AtomicReference<>();
    private final AtomicReference<GetCasesOutput> casesOutput = new AtomicReference<>();
    /**
     * Stays null unless the integration system is medevio and the lookup succeeded.
     */
    private final AtomicReference<Set<String>> idsWithMedicalRecord = new AtomicReference<>();
    private final AtomicReference<GetCalendarsOutput> calendars = new AtomicReference<>();
    private final AtomicReference<GetEventsOutput> eventsResult = new AtomicReference<>();
    private final AtomicReference<GetDocumentsOutputWrapper> documentsOutputWrapper = new AtomicReference<>();
    private final AtomicReference<GetPrescriptionsOutputWrapper> prescriptionsOutputWrapper = new AtomicReference<>();
    private final AtomicReference<GetQuestionnairesOutputWrapper> questionnairesOutputWrapper = new AtomicReference<>();
    private final AtomicReference<GetTreatmentPlansOutput> treatmentPlansOutput = new AtomicReference<>();
    private final AtomicReference<GetOutboundReferencesOutput> outboundReferencesOutput = new AtomicReference<>();
    /**
     * Unbounded, so put does not wait; it gathers IOExceptions from worker threads in the order
     * they were added.
     */
    private final BlockingQueue<IOException> exceptions = new LinkedBlockingDeque<>();
    /**
     * Keyed by documentation folder ID and filled from several threads in the second parallel
     * round, hence the concurrent map.
     */
    private final ConcurrentMap<String, GetDocumentationFilesOutputWrapper> documentationFiles = new ConcurrentHashMap<>();

    public PatientParallelLoader(IMeddiCaller meddiCaller, IntegrationValues integrationValues, String patientId)
        throws IOException {

        // Each task fetches one data set and stores it. The two documentations calls differ only
        // in the boolean flag; documentations() later tags the false result as
        // zdravotnicka-dokumentace and the true result as pacientska-dokumentace.
        RunnableWithException[] runnables = {
            () -> casesOutput.set(meddiCaller.cases(integrationValues, patientId)),
            () -> calendars.set(meddiCaller.calendars(integrationValues)),
            () -> eventsResult.set(meddiCaller.patientEvents(integrationValues, patientId)),
            () -> documentsOutputWrapper.set(meddiCaller.documents(integrationValues, patientId)),
            () -> prescriptionsOutputWrapper.set(meddiCaller.prescriptions(integrationValues, patientId)),
            () -> questionnairesOutputWrapper.set(meddiCaller.questionnaires(integrationValues, patientId)),
            () -> treatmentPlansOutput.set(meddiCaller.treatmentPlans(integrationValues, patientId)),
            () -> outboundReferencesOutput.set(meddiCaller.outboundReferences(integrationValues, patientId)),
            () -> documentationsOutputWrapper.set(meddiCaller.documentations(integrationValues, patientId, false)),
            () -> documentationsOriginalOutputWrapper.set(meddiCaller.documentations(integrationValues, patientId, true)),
            () -> idsWithMedicalRecord.set(loadCasesWithMedicalRecord(meddiCaller, integrationValues, patientId))
        };

        // Všechna volání se provedou paralelně; chyby se posbírají a první z nich se vyhodí.
        Arrays.asList(runnables).parallelStream().forEach(r -> {
            try {
                // parallelStream runs on the common fork-join pool, so these calls may overlap in
                // any order; an IOException from one task does not stop the others.
                r.run();
            } catch (IOException e) {
                processException(e);
            }
        });
        // Throws before the folder round, which dereferences both documentations results.
        failIfException();

        // get documentation files
        final Stream<DocumentationFolderWrapper> documentationFolderStream = Stream
                .concat(
                    documentationsOutputWrapper.get().getDocumentationFolderStream(),
                    documentationsOriginalOutputWrapper.get().getDocumentationFolderStream());
        // Folder IDs from both lists are gathered first so that each folder's files are requested
        // in their own parallel call; a repeated ID is fetched twice and the later put wins.
        String[] folderIds = documentationFolderStream
            .map(f -> f.getId())
            .toArray(String[]::new);
        Arrays.asList(folderIds).parallelStream().forEach(folderId -> {
            try {
                GetDocumentationFilesOutputWrapper documentationFilesOutputWrapper = meddiCaller.documentationFiles(integrationValues, patientId, folderId);
                documentationFiles.put(folderId, documentationFilesOutputWrapper);
            } catch (IOException e) {
                processException(e);
            }
        });

        // Second checkpoint: if any folder fetch failed, construction ends with the first queued
        // exception.
        failIfException();
    }

    /**
     * Runs only for the medevio integration system. Any other system, a null response, or an
     * IOException (logged as a warning, not rethrown) leaves the result null, so this lookup never
     * makes the constructor fail.
     */
    private static Set<String> loadCasesWithMedicalRecord(IMeddiCaller meddiCaller, IntegrationValues integrationValues, String patientId) {
        Set<String> result = null;

        if ("medevio".equals(integrationValues.getIntegrationSystem())) {
            try {
                GetCasesOutput output = meddiCaller.casesWithMedicalRecord(integrationValues, patientId);
                if (output != null) {
                    result = output.getCaseStream()
                        .map(Case::getId)
                        .collect(Collectors.toSet());
                }
            } catch (IOException e) {
                logger.warn(String.format("Nepodařilo se zjistit požadavky s přílohou. %s", e.toString()));
            }
        }

        return result;
    }

    /**
     * Called from worker threads: logs the error and queues it so that failIfException can rethrow
     * it on the constructing thread.
     */
    private void processException(IOException e) {
        logger.error(String.format("Chyba při komunikaci s MEDDI. %s", e.toString()));
        e.printStackTrace();
        try {
            exceptions.put(e);
        } catch (InterruptedException e1) {
            // Neuspěl ani zápis výjimky do fronty.
            logger.error(String.format("Chyba při zápisu vzniklé vyjímky. %s", e));
            e1.printStackTrace();
        }
    }

    private void failIfException() throws IOException {
        // toArray takes a snapshot without draining the queue. The first element is the earliest
        // queued exception, which with parallel tasks need not come from the first task in the
        // array; later exceptions are only logged.
        Object[] exarray = exceptions.toArray();
        if (exarray.length > 0) {
            IOException ex = (IOException) exarray[0];
            throw ex;
        }
    }

    /**
     * Wraps the cases in an adaptor together with the medical-record ID set, which may be null as
     * described at loadCasesWithMedicalRecord.
     */
    public GetCasesOutput cases() {
        final GetCasesOutput getCasesOutput = casesOutput.get();
        Set<String> casesWithAttachmentsIds = idsWithMedicalRecord.get();
        final GetCasesOutput result = new GetCasesOutputAttachmentsAdaptor(getCasesOutput, casesWithAttachmentsIds);
        return result;
    }

    public GetCalendarsOutput calendars() {
        return calendars.get();
    }

    public GetEventsOutput patientEvents() {
        final GetEventsOutput getEventsOutput = eventsResult.get();
        Set<String> eventsWithAttachmentsIds = idsWithMedicalRecord.get();
        // The events adaptor receives the same ID set as cases(), which was built from case IDs.
        final GetEventsOutput result = new GetEventsOutputAttachmentsAdaptor(getEventsOutput, eventsWithAttachmentsIds);

        return result;
    }

    public GetDocumentsOutputWrapper documents() {
        return documentsOutputWrapper.get();
    }

    public GetPrescriptionsOutputWrapper prescriptions() {

        return prescriptionsOutputWrapper.get();
    }

    public GetQuestionnairesOutputWrapper questionnaires() {
        return questionnairesOutputWrapper.get();
    }

    public GetTreatmentPlansOutput treatmentPlans() {
        return treatmentPlansOutput.get();
    }

    public GetOutboundReferencesOutput outboundReferences() {
        return outboundReferencesOutput.get();
    }

    /**
     * Builds a new map on each call, tagging folders as zdravotnicka-dokumentace or
     * pacientska-dokumentace by the call they came from. For example, folders A and B plus C give
     * three entries keyed A, B and C. Collectors.toMap throws IllegalStateException if the same
     * folder ID appears in both lists.
     */
    public Map<String, DocumentationFolderWithOriginWrapper> documentations() {

        final Stream<DocumentationFolderWithOriginWrapper> documentationFolderWithOriginStream = Stream
                .concat(
                    documentationsOutputWrapper.get().getDocumentationFolderStream().map(f -> new DocumentationFolderWithOriginWrapper(f, "zdravotnicka-dokumentace")),
                    documentationsOriginalOutputWrapper.get().getDocumentationFolderStream().map(f -> new DocumentationFolderWithOriginWrapper(f, "pacientska-dokumentace")));

        Map<String, DocumentationFolderWithOriginWrapper> folderMap =
            documentationFolderWithOriginStream.collect(Collectors.toMap((DocumentationFolderWithOriginWrapper f) -> f.getId(), Function.identity()));

        return folderMap;
    }

    /**
     * Returns null for an ID that was not among the loaded folders.
     */
    public GetDocumentationFilesOutputWrapper documentationFiles(String id) {
        return documentationFiles.getOrDefault(id, null);
    }

}
