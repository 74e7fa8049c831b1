/*
 * Saves an API code for a user (Zam) under the tenant's integration name, reading both from the
 * JSON request through the inherited input wrapper. invoke delegates to post, which returns a
 * builder with nothing set on it, so a successful call yields that builder's default JSON and any
 * repository failure propagates as an exception.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.SetUserApiCodeInputWrapper;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetUserApiCodePoster extends SetUserApiCodeInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(SetUserApiCodePoster.class);

    private final IRepository repository;

    private final ICgmHeaderParams tenant;

    public SetUserApiCodePoster(IRepository repository, JSONObject json, ICgmHeaderParams tenant) {
        super(json);
        this.repository = repository;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post().build();
        return result;
    }

    private GenericOutputBuilder post() throws SQLException {
        logger.info(String.format("+post|%s", this));
        GenericOutputBuilder result = new GenericOutputBuilder();

        // This class makes no null or empty check on the code or on Zam; whatever the wrapper
        // returns goes straight to the repository.
        String apiCode = getApiCode();

        repository.setUserApiCode(Helper.resolveIntegrationName(tenant), getZam(), apiCode);

        logger.info(String.format("-post|%s", result)); //NOSONAR
        return result;
    }
}
