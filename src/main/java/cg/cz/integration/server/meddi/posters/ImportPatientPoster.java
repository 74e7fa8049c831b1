/*
 * Imports one local patient into the remote service behind IMeddiCaller and then returns that
 * patient's remote details. post() first resolves the caller's integration values from the
 * repository. It then loads the patient's local record through ServerHelper and looks for a stored
 * mapping from the local patient number to a remote id. Only when no mapping exists does
 * importPatient send the record and, on success, assignPatient store the new mapping. Once an id
 * is known, the embedded GetPatientPoster fills the same output builder. Exceptions are caught in
 * post() and become status "unexpected" instead of propagating.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.ConflictPatientBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.ImportPatientInputWrapper;
import cg.cz.integration.client.ImportPatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.ImportPatientInput;
import cg.cz.integration.server.dto.ImportPatientInputFactory;
import cg.cz.integration.server.dto.ImportPatientOutput;
import cg.cz.integration.server.dto.PatientInput;
import cg.cz.integration.server.dto.PatientInputFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportPatientPoster extends ImportPatientInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(ImportPatientPoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    /**
     * Supplies the integration name through Helper.resolveIntegrationName and the request function
     * captured below.
     */
    private final ICgmHeaderParams tenant;
    /**
     * Read once at construction; importPatient compares it with "createpatient" to choose whether
     * conflicts are ignored.
     */
    private final String function;
    private final GetPatientPoster getPatientPoster;

    //region constructors

    public ImportPatientPoster(
            IRepository repository,
            IMeddiCaller meddiCaller,
            ICgmserver cgmserver,
            ICgmHeaderParams params,
            JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.tenant = params;
        this.function = params.getFunction();
        // The delegate is built from the same json and params, so it reads the same request
        // fields; post() calls it only after a remote patient id is known.
        this.getPatientPoster = new GetPatientPoster(
                repository,
                meddiCaller,
                cgmserver,
                params,
                json);
    }
    //endregion


    //region public


    @Override
    public JSONObject invoke() throws SQLException, IOException {
        ImportPatientOutputBuilder builder = post();
        JSONObject result = builder.build();
        return result;
    }

    public ImportPatientOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        ImportPatientOutputBuilder result = new ImportPatientOutputBuilder();
        try {
            // Status starts as "notconfigured" and stays so when the integration values are not
            // configured, because nothing in that branch overwrites it.
            result.setStatus("notconfigured");
            // validate() runs inside the try, so an invalid request ends as status "unexpected"
            // with the exception details rather than as a thrown exception.
            validate();
            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(repository,
                    getPrac(),
                    getZam(),
                    tenant.getIntegrationSystem());
            if (integrationValues.isConfigured()) {

                GetPacsIVItemOutputWrapper getPacsIVItemWrapper = ServerHelper.resolvePacientInfo(
                        cgmserver, tenant, getZam(), getPac());

                String patientId = GetPatientPoster.resolvePatientId(Helper.resolveIntegrationName(tenant),
                        repository,
                        getPrac(),
                        getPac());
                // A null id means the local patient has no stored remote mapping yet, so an import
                // is attempted.
                if (patientId == null) {
                    patientId = importPatient(result, getPacsIVItemWrapper, integrationValues);
                    // importPatient returns null when no local record was found, on a 409
                    // conflict, or on any other non-200 status; then nothing is stored and the
                    // delegate is skipped, leaving only the conflict list or error in the output.
                    if (patientId != null) {
                        assignPatient(getPac(), patientId);
                    }
                }
                if (patientId != null) {
                    getPatientPoster.execute(result, integrationValues, patientId, getPacsIVItemWrapper);
                }
            }
        } catch (Exception ex) {
            // Because every Exception is caught here, the declared SQLException and IOException
            // reach the caller only as data in the built output.
            ex.printStackTrace();
            result.fromException(ex);
            result.setStatus("unexpected");
        }

        logger.info(String.format("-invoke|%s", result));

        return result;
    }
    //endregion

    //region private

    private void assignPatient(String pac, String patientId) throws SQLException {
        repository.assignPatient(
                Helper.resolveIntegrationName(tenant),
                getPrac(),
                getZam(),
                pac,
                patientId);
    }

    /**
     * Sends the local record to the remote import and returns the new remote id or null; conflicts
     * and error flags are written into result as side effects.
     */
    private String importPatient(ImportPatientOutputBuilder result,
                                 GetPacsIVItemOutputWrapper getPacsIVItemWrapper,
                                 IntegrationValues integrationValues)
            throws IOException, SQLException {
        String patientId = null;
        if (getPacsIVItemWrapper != null) {
            ImportPatientInput importPatientInputBuilder =
                    ImportPatientInputFactory.create(Helper.resolveIntegrationName(tenant));

            // With function "createpatient" the remote side is told to ignore conflicts, so a
            // possible duplicate is created instead of answered with 409.
            boolean ignoreConflict = "createpatient".equals(function);
            PatientInput patientInputBuilder = PatientInputFactory.create(Helper.resolveIntegrationName(tenant));
            patientInputBuilder.importPatientInputMeddiDocument(getPacsIVItemWrapper);

            importPatientInputBuilder.setSendEmailInvitation(false);
            importPatientInputBuilder.importPatientInputMeddiDocument(patientInputBuilder);
            importPatientInputBuilder.setIgnoreConflict(ignoreConflict);
            ImportPatientOutput importPatientOutputWrapper = meddiCaller.importPatient(integrationValues,
                    importPatientInputBuilder);
            if (200 == importPatientOutputWrapper.getStatusCode()) {
                patientId = importPatientOutputWrapper.getPatientId();
            } else if (409 == importPatientOutputWrapper.getStatusCode()) {
                // On 409 the output carries the local record as the original patient plus one
                // entry per conflicting remote patient.
                result.setOriginalPatient(getPacsIVItemWrapper);

                // Ids are sorted and deduplicated only for the reverse lookup; conflicts for users
                // b, a, b give the query ids a, b.
                String[] patientIds = importPatientOutputWrapper.getConflictPatientStream()
                        .map(p -> p.getUser().getId())
                        .sorted()
                        .distinct()
                        .toArray(String[]::new);

                Map<String, JSONObject> lookupPacMap
                        = repository.rlookupPatientIds(Helper.resolveIntegrationName(tenant),
                        integrationValues.getWorkplaceId(),
                        patientIds);
                // The conflict stream is read a second time, in response order and without
                // deduplication, so the output has one entry per conflict; this needs
                // getConflictPatientStream to yield a fresh stream on each call.
                ConflictPatientBuilder[] conflictPatients = importPatientOutputWrapper.getConflictPatientStream()
                        .map(patient -> {
                            // A remote patient with no local mapping gets a null pac.
                            JSONObject pacJson = lookupPacMap.getOrDefault(patient.getUser().getId(), null);
                            // Archived only when archivedAt is present and non-empty; an empty
                            // string counts as not archived.
                            boolean isArchived = patient.getUser().getArchivedAt() != null &&
                                    !"".equals(patient.getUser().getArchivedAt());
                            ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
                            conflictPatientBuilder.importFromMeddiPatientUser(patient.getUser());
                            conflictPatientBuilder.setIsArchived(isArchived);
                            conflictPatientBuilder.setPac(pacJson);
                            conflictPatientBuilder.setUrl(Helper.urlFromLinkStream(patient.getLinksStream(), "self"));
                            return conflictPatientBuilder;
                        })
                        .toArray(ConflictPatientBuilder[]::new);
                for (ConflictPatientBuilder conflictPatient : conflictPatients) {
                    result.addConflictPatient(conflictPatient);
                }
            } else {
                // Any status other than 200 or 409 sets the error flag and a fixed message and
                // returns a null id.
                result.setError(true);
                result.setMessage("Neočekávaná odpověď serveru.");
            }
        }
        return patientId;
    }
    //endregion
}
