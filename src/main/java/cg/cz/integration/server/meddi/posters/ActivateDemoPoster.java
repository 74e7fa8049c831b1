package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ILicenceResolver;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GenericOutputBuilder;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spustí 35denní demo licence (jen poprvé, další aktivace datum nemění).
 * Demo se spouští už při vytvoření posteru: ServerImpl sestavuje licenceStatus pro activatedemo
 * až po vytvoření posteru, takže odpověď už ukazuje běžící demo.
 */
public class ActivateDemoPoster implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(ActivateDemoPoster.class);

    public ActivateDemoPoster(ILicenceResolver licenceResolver, JSONObject json) {
        logger.info(String.format("+activate|%s", json));
        try {
            licenceResolver.setLicenceDemo();
        } catch (SQLException e) {
            throw new IllegalStateException(String.format("Nepodařilo se aktivovat demo licenci: %s", e.getMessage()), e);
        }
        logger.info("-activate");
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = new GenericOutputBuilder().build();
        return result;
    }
}
