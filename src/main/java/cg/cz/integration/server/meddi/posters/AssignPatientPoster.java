/*
 * Links a local patient to a patient id for an integration, then resends the patient's data if the
 * practice already has sync info. The constructor builds an UpdatePatientPoster from the same
 * JSON, so both work on one request. post checks the configuration and then the three identifiers
 * in order, calls the repository, and may call the update poster. invoke only builds the returned
 * output.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.AssignPatientInputWrapper;
import cg.cz.integration.client.AssignPatientOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

	public class AssignPatientPoster extends AssignPatientInputWrapper implements IPoster {
		private static final Logger logger = LoggerFactory.getLogger(AssignPatientPoster.class);

		private final IRepository repository;
		private final UpdatePatientPoster updatePatientPoster;
		private final ICgmHeaderParams tenant;

		public AssignPatientPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json, NowGenerator nowGenerator) {
			super(json);

			this.repository = repository;
			updatePatientPoster = new UpdatePatientPoster(repository, meddiCaller, cgmserver, params, json, nowGenerator);
			this.tenant = params;
		}

		@Override
		public JSONObject invoke() throws SQLException, IOException {
			var result = post()
					.build();
			return result;
		}

		public AssignPatientOutputBuilder post() throws SQLException, IOException {
			logger.info(String.format("+invoke|%s", this));
			var result = new AssignPatientOutputBuilder();

			// The lookup runs before prac and zam are checked, so it receives them as given,
			// possibly null or empty.
			IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());
			if (!integrationValues.isConfigured()) {
				throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
			}
			String prac = getPrac();
			// Each identifier check throws IllegalStateException, which post does not catch, so
			// the caller sees it.
			if ((prac == null) || "".equals(prac)) {
				throw new IllegalStateException("Nebyl uvedeno Prac.");
			}

			String zam = getZam();
			if ((zam == null) || "".equals(zam)) {
				throw new IllegalStateException("Nebyl uvedeno Zam.");
			}

			String pac = getPac();
			if ((pac == null) || "".equals(pac)) {
				throw new IllegalStateException("Nebyl uvedeno Pac.");
			}

			String patientId = getPatientId();
			int res = repository.assignPatient(integrationValues.getIntegrationSystem(), prac, zam, pac, patientId);
			// Only a positive count from assignPatient triggers the resync; zero skips it.
			if (res > 0) {

				//aktualizovat co bylo kdysi zasláno => update pacienta - aby se aktualizoval pacient
				Map<String, JSONObject> patientSyncInfos = repository.getPatientSyncInfos(integrationValues.getIntegrationSystem());
				// Sync infos are keyed by prac, so a practice that has no sync entry is not
				// updated here.
				if (patientSyncInfos.containsKey(getPrac())) {
					updatePatientPoster.post();
				}
			}

			// The builder is returned as created, because nothing in post sets values on it.
			logger.info(String.format("-invoke|%s", result));
			return result;
		}
	}
