/*
 * Fetches a case's details from MEDDI and copies two parts into the output: the plain-text summary
 * as summaryPlain and a trimmed list of medical records as attachment. Each level of the response
 * (JSON, data, summary, medicalRecords) is checked for null. A missing level just leaves its key
 * out.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.DeletePatientOutputBuilder;
import cg.cz.integration.client.FinishCaseInputWrapper;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailCasePoster extends FinishCaseInputWrapper implements IPoster {
	private static final Logger logger = LoggerFactory.getLogger(DetailCasePoster.class);

	private final IRepository repository;
	private final IMeddiCaller meddiCaller;
	private final IExtendedTenant tenant;

	public DetailCasePoster(IRepository repository, IMeddiCaller meddiCaller, IExtendedTenant tenant, JSONObject json) {
		super(json);

		this.repository = repository;
		this.meddiCaller = meddiCaller;
		this.tenant = tenant;
	}

	@Override
	public JSONObject invoke() throws SQLException, IOException {
		logger.info(String.format("+invoke|%s", this));
		// Validation runs outside the try, so its exceptions reach the caller.
		validate();

		var result = new DeletePatientOutputBuilder();

		try {
			//získat api klíč
			IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());
			// Without a configured user, nothing is called and the output stays as created.
			if (integrationValues.isConfigured()) {
				String caseId = getCaseId();

				JsonApiCallResultWrapper apiResult = meddiCaller.detailCase(integrationValues, caseId);
				JSONObject apiJson = apiResult.toJson();
				if (apiJson != null) {
					JSONObject data = apiJson.optJSONObject("data");
					if (data != null) {

						JSONObject summary = data.optJSONObject("summary");
						if (summary != null) {
							// The null default makes a missing plain field skip the key instead of
							// writing an empty string.
							var plainSummary = summary.optString("plain", null);
							if (plainSummary != null) {
								result.build().put("summaryPlain", plainSummary);
							}
						}
						JSONArray medicalRecords = data.optJSONArray("medicalRecords");
						if (medicalRecords != null) {
							JSONArray filteredRecords = new JSONArray();
							for (int i = 0; i < medicalRecords.length(); i++) {
								var record = medicalRecords.optJSONObject(i);
								// Entries that are not JSON objects are skipped, so the output
								// array can be shorter than the input.
								if (record != null) {
									var filtered = new JSONObject();
									// Only three fields are kept. In org.json, put with a null
									// value removes the key, so a record lacking downloadUrl has
									// no downloadUrl key at all.
									filtered.put("downloadUrl", record.optString("downloadUrl", null));
									filtered.put("description", record.optString("description", null));
									filtered.put("contentType", record.optString("contentType", null));
									filteredRecords.put(filtered);
								}
							}
							// An empty medicalRecords array still yields an empty attachment
							// array.
							result.build().put("attachment", filteredRecords);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result.fromException(ex);
		}

		logger.info(String.format("-invoke|%s", result));
		return result.build();
	}
}
