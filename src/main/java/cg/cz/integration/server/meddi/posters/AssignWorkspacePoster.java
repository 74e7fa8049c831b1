/*
 * Stores the workplace id chosen for a practice and user under the tenant's integration name, and
 * returns an output with nothing set on it.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.AssignWorkplaceInputWrapper;
import cg.cz.integration.client.AssignWorkplaceOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignWorkspacePoster extends AssignWorkplaceInputWrapper implements IPoster {
	private static final Logger logger = LoggerFactory.getLogger(AssignWorkspacePoster.class);

	private final IRepository repository;
	private final ICgmHeaderParams tenant;

	public AssignWorkspacePoster(IRepository repository, JSONObject json, ICgmHeaderParams tenant) {
		super(json);

		this.repository = repository;
		this.tenant = tenant;
	}

	@Override
	public JSONObject invoke() throws SQLException, IOException {
		var result = post()
				.build();
		return result;
	}

	/**
	 * No values are checked here, so a null or empty prac, zam or workplace id goes to the
	 * repository as given. Repository exceptions propagate to the caller.
	 */
	public AssignWorkplaceOutputBuilder post() throws SQLException, IOException {
		logger.info(String.format("+invoke|%s", this));
		var result = new AssignWorkplaceOutputBuilder();

		String prac = getPrac();
		String workplaceId = getWorkplaceId();

		repository.setWorkplaceId(Helper.resolveIntegrationName(tenant), prac, getZam(), workplaceId);

		logger.info(String.format("-invoke|%s", result));
		return result;
	}

}
