/*
 * Deletes a patient in MEDDI and then clears the local patient link. invoke validates the input,
 * reads the user's API configuration, looks up the patient's MEDDI id and calls MEDDI. The link is
 * cleared by assigning a null id, and only when the response reports no error.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.DeletePatientInputWrapper;
import cg.cz.integration.client.DeletePatientOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.DeletePatientOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePatientPoster extends DeletePatientInputWrapper implements IPoster {
	private static final Logger logger = LoggerFactory.getLogger(DeletePatientPoster.class);
	private final IRepository repository;
	private final IMeddiCaller meddiCaller;
	private final IExtendedTenant tenant;

	public DeletePatientPoster(IRepository repository, IMeddiCaller meddiCaller, IExtendedTenant tenant, JSONObject json) {
		super(json);

		this.repository = repository;
		this.meddiCaller = meddiCaller;
		this.tenant = tenant;
	}

	@Override
	public JSONObject invoke() throws SQLException, IOException {
		logger.info(String.format("+invoke|%s", this));
		// Validation failures propagate, while everything after this point is caught and returned
		// inside the output.
		validate();

		var result = new DeletePatientOutputBuilder();

		try {
			//získat api klíč
			IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());
			if (integrationValues.isConfigured()) {
				String patientId = repository.lookupPatientId(Helper.resolveIntegrationName(tenant), getPrac(), getPac());
				// With no stored patient id, or no configuration, nothing is sent and the output
				// stays as created.
				if (patientId != null) {
					//smazat v MEDDI
					DeletePatientOutputWrapper deletePatientOutputWrapper = meddiCaller.deletePatient(integrationValues, patientId);
					// A response with an error leaves the link in place, so the patient still maps
					// to its MEDDI id.
					if (deletePatientOutputWrapper.getError() == null) {
						//smazat vazbu pacienta
						repository.assignPatient(Helper.resolveIntegrationName(tenant), getPrac(), getZam(), getPac(), null);
					}
				}
			}
		} catch (Exception ex) {
			// printStackTrace writes to standard error, outside the class logger.
			ex.printStackTrace();
			result.fromException(ex);
		}

		logger.info(String.format("-invoke|%s", result));
		return result.build();
	}
}
