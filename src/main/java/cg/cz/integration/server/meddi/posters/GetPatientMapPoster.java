/*
 * Returns the repository's patient id mapping for a practice's requested pacs as JSON. invoke
 * loads integration values and rejects users without an access token. It then passes control to
 * execute, which queries the repository by integration name, prac and pacs. execute hands both the
 * requested ids and the found map to the output builder. The integration values are checked for a
 * token but not otherwise read by execute.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GetPatientMapInputWrapper;
import cg.cz.integration.client.GetPatientMapOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPatientMapPoster extends GetPatientMapInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(GetPatientMapPoster.class);

    private final IRepository repository;
    private final IExtendedTenant tenant;

    public GetPatientMapPoster(IRepository repository, JSONObject json, IExtendedTenant tenant) {
        super(json);
        this.repository = repository;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GetPatientMapOutputBuilder outputBuilder = new GetPatientMapOutputBuilder();
        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());
        // The Czech message says the user has no access token configured.
        if (!integrationValues.isUser()) {
            throw new IllegalStateException("Uživatel nemá nakonfigurován přístpový token.");
        }
        execute(outputBuilder, integrationValues);
        JSONObject result = outputBuilder.build();
        logger.info(String.format("-invoke|%s", result.toString()));
        return result;
    }

    public void execute(GetPatientMapOutputBuilder result, IntegrationValues integrationValues) throws IOException, SQLException {
        logger.info("xxx");
        // json is inherited from the input wrapper. The whole request, and below it the found map,
        // are logged at info level.
        logger.info(json.toString());
        String integrationName = Helper.resolveIntegrationName(tenant);
        String prac = getPrac();
        String[] pacs = getPacs();
        Map<String, String> patientMap = repository.lookupPatientIds(integrationName, prac, pacs);
        logger.info("aaa");
        logger.info(patientMap.toString());
        // Both the requested pacs and the map are passed, so the builder receives every requested
        // id, even those with no entry in the map.
        result.addPatientMap(pacs, patientMap);
    }

}
