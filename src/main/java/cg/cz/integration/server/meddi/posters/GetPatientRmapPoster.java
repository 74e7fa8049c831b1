/*
 * Maps the patient ids given in the request to local records and to the patients' cloud data.
 * Reverse-lookup results from the repository and one meddiCaller.patient result per id are passed,
 * together with the original id array, to GetPatientRmapOutputBuilder. The caller must have
 * user-level integration values, or invoke throws before any lookup.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.ConflictPatientBuilder;
import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.client.GetPatientRmapOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.GetPatientOutput;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPatientRmapPoster extends GenericInputWrapper implements IPoster {

    private final static Logger logger = LoggerFactory.getLogger(GetPatientRmapPoster.class);

    private final IRepository repository;
    private final IExtendedTenant tenant;
    private final IMeddiCaller meddiCaller;

    public GetPatientRmapPoster(IRepository repository, IMeddiCaller meddiCaller, JSONObject json, IExtendedTenant tenant) {
        super(json);
        this.repository = repository;
        this.tenant = tenant;
        this.meddiCaller = meddiCaller;
    }

    // z {"patientids": [...] } na string[]
    public String[] getPatientIds() {
        JSONArray patientIds = json.optJSONArray("patientids");
        String[] result;

        if(patientIds != null) {
            result = new String[patientIds.length()];

            for(int i = 0; i < patientIds.length();i++) {
                Object item = patientIds.opt(i);

                if(item!=null) {
                    result[i] = item.toString();
                } else {
                    result[i] = "";
                }
            }
        } else {
            result = new String[0];
        }

        return result;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        GetPatientRmapOutputBuilder outputBuilder = new GetPatientRmapOutputBuilder();

        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());

        // Unlike the patient detail poster, a missing user token is reported by throwing, not
        // through an output status.
        if(!integrationValues.isUser()) {
            throw new IllegalStateException("Uživatel nemá nakonfigurován přístpový token.");
        }

        execute(outputBuilder, integrationValues);

        JSONObject result = outputBuilder.build();

        logger.info(String.format("-invoke|%s", result.toString()));

        return result;
    }

    /**
     * The repository reverse lookup runs before the cloud lookups. Both maps are keyed by the
     * requested ids and merged by the builder in request order.
     */
    public void execute(GetPatientRmapOutputBuilder result, IntegrationValues integrationValues) throws IOException, SQLException {
        logger.info("+execute");
        logger.info(this.json.toString());

        String integrationName = Helper.resolveIntegrationName(tenant);
        String workplaceId = integrationValues.getWorkplaceId();

        // 1, seznam patient IDs z požadavku
        String [] patientIds = getPatientIds();

        // 2, load pac ids (pac hodnot)
        Map<String, JSONObject> pacMap = this.repository.rlookupPatientIds(integrationName, workplaceId, patientIds);

        logger.info("aaa");
        logger.info(pacMap.toString());

        // 3, lookup patientů přímo z meddi.cloudu
        Map<String, ConflictPatientBuilder> patientMap = lookupCloudPatients(integrationValues, patientIds);
        // The id array is passed along so the output can follow request order even though both
        // maps are hash-based.
        result.addPatientMap(patientIds, pacMap, patientMap);
        logger.info("-execute");
    }

    /**
     * Makes one sequential cloud call per id. An IOException for any id aborts the whole execute.
     * A duplicate id is fetched again and overwrites the earlier map entry.
     */
    private Map<String, ConflictPatientBuilder> lookupCloudPatients(IntegrationValues integrationValues, String [] patientIds) throws IOException {
        Map<String, ConflictPatientBuilder> patientMap = new HashMap<>();

        for(String patientId : patientIds) {
            GetPatientOutput patient = this.meddiCaller.patient(integrationValues, patientId);
            ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();

            conflictPatientBuilder.importFromMeddiPatientUser(patient.getUser());
            patientMap.put(patientId, conflictPatientBuilder);
        }

        return patientMap;
    }
}
