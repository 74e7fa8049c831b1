package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.RemoveUserInputWrapper;
import cg.cz.integration.client.RemoveUserOutputBuilder;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveUserPoster extends RemoveUserInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(RemoveUserPoster.class);

    private final IRepository repository;
    private final ICgmHeaderParams tenant;

    //region constructors

    public RemoveUserPoster(IRepository repository,
                            JSONObject json,
                            ICgmHeaderParams tenant) {
        super(json);
        this.repository = repository;
        this.tenant = tenant;
    }
    //endregion

    //region public-methods

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        RemoveUserOutputBuilder builder = post();
        JSONObject result = builder.build();
        return result;
    }

    public RemoveUserOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        RemoveUserOutputBuilder result = new RemoveUserOutputBuilder();
        String prac = getPrac();
        String selectedZam = getSelectedZam();
        String tokenHash = getTokenHash();
        // Order is prac, the caller's zam, the selected zam, then the token hash; keep it matched
        // to removeUser's parameters.
        repository.removeUser(Helper.resolveIntegrationName(tenant), prac, getZam(), selectedZam, tokenHash);
        // The logged and returned output is the same whether or not a row was affected; success
        // shows only as the absence of an exception.
        logger.info(String.format("-invoke|%s", result));

        return result;
    }
    //endregion
}
