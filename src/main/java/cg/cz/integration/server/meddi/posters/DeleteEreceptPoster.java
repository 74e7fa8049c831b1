/*
 * Deletes an e-prescription in MEDDI and then removes its local link. invoke validates the input,
 * reads the user's API configuration, looks up the stored prescription id and the patient's MEDDI
 * id, and calls MEDDI. It clears the link only on status 200. If any piece is missing, the work
 * ends without error and the output has nothing set.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.DeleteEreceptInputWrapper;
import cg.cz.integration.client.DeletePatientOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteEreceptPoster extends DeleteEreceptInputWrapper implements IPoster {
	private static final Logger logger = LoggerFactory.getLogger(DeleteEreceptPoster.class);
	private final IRepository repository;
	private final IMeddiCaller meddiCaller;
	private final IExtendedTenant tenant;

	public DeleteEreceptPoster(IRepository repository, IMeddiCaller meddiCaller, IExtendedTenant tenant, JSONObject json) {
		super(json);

		this.repository = repository;
		this.meddiCaller = meddiCaller;
		this.tenant = tenant;
	}

	/**
	 * Zjistí, pod jakým id se pacient posílá do MEDDI.
	 */
	public static String resolvePatientId(IRepository repository, String prac, String pac, IExtendedTenant tenant) throws SQLException {
		return repository.lookupPatientId(Helper.resolveIntegrationName(tenant), prac, pac);
	}

	@Override
	public JSONObject invoke() throws SQLException, IOException {
		logger.info(String.format("+invoke|%s", this));
		// validate runs outside the try, so its exceptions reach the caller instead of being
		// recorded in the output.
		validate();

		var result = new DeletePatientOutputBuilder();

		try {
			//získat api klíč
			IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());
			if (integrationValues.isConfigured()) {
				//najít prescription link
				String ereceptId = getEreceptId();

				String prescriptionId = repository.lookupPrescriptionId(Helper.resolveIntegrationName(tenant), getPrac(), ereceptId);

				// Without a stored prescription id, nothing is sent to MEDDI.
				if (prescriptionId != null) {
					//zjistit identifikator uzivatele
					String patientId = resolvePatientId(repository, getPrac(), getPac(), tenant);
					if (patientId != null) {
						//smazat v MEDDI
						JsonApiCallResultWrapper deleteResult = meddiCaller.deleteErecept(integrationValues, patientId, prescriptionId);
						// Any other status, or a failure thrown by the call, leaves the local link
						// in place with the same prescription id.
						if (200 == deleteResult.getStatusCode().intValue()) {
							//smazat prescription link
							repository.assignPrescription(Helper.resolveIntegrationName(tenant), getPrac(), getZam(), ereceptId, null);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Every exception from the lookups or the MEDDI call, including SQLException, is
			// printed and recorded in the output rather than thrown.
			ex.printStackTrace();
			result.fromException(ex);
		}

		logger.info(String.format("-invoke|%s", result));
		return result.build();
	}
}
