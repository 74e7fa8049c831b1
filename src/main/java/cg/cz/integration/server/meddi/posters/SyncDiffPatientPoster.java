/*
 * Pushes a partial patient update to the remote cloud: only the recognised fields present in the
 * request's patient object are copied onto a PatientUpdate built for the tenant's integration.
 * invoke validates the input, checks that the user/workplace integration is configured, resolves
 * the linked remote patient id, applies the fields, calls updatePatient and, when the response has
 * no error, records the update time in the repository. Every failure, including the validation and
 * state checks, is caught and turned into an error result, so invoke returns JSON rather than
 * throwing. The response also lists the field names that were applied.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.SyncDiffPatientInputWrapper;
import cg.cz.integration.client.UpdatePatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.dto.PatientUpdate;
import cg.cz.integration.server.dto.PatientUpdateFactory;
import cg.cz.integration.server.meddi.dto.UpdatePatientOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDiffPatientPoster extends SyncDiffPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(SyncDiffPatientPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final IExtendedTenant tenant;
    /**
     * Source of the timestamp stored after a successful update.
     */
    private final NowGenerator nowGenerator;

    public SyncDiffPatientPoster(IRepository repository, IMeddiCaller meddiCaller, IExtendedTenant params, JSONObject json, NowGenerator nowGenerator) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.tenant = params;
        this.nowGenerator = nowGenerator;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        UpdatePatientOutputBuilder result = new UpdatePatientOutputBuilder();
        try {
            // Runs inside the try, so a validation failure becomes an error result rather than an
            // exception.
            validate();

            String integrationName = Helper.resolveIntegrationName(tenant);
            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                    integrationName, getZam(), getPrac()
            );
            if (!integrationValues.isConfigured()) {
                throw new IllegalStateException("Integrace není pro uživatele nastavena.");
            }

            // The patient must already be linked for this workplace; a null id means there is no
            // mapping, and the request fails.
            String patientId = repository.lookupPatientId(integrationName, getPrac(), getPac());
            if (patientId == null) {
                throw new IllegalStateException("Pacient není propojen s cloudem.");
            }

            PatientUpdate input = PatientUpdateFactory.create(
                    integrationName
            );

            JSONObject fields = getPatient();
            JSONArray synced = applyFields(input, fields);

            // An empty list means nothing usable was sent, for example a patient object holding
            // only a blank firstName and an unknown key, so no remote call is made.
            if (synced.length() == 0) {
                throw new IllegalStateException("Nejsou žádné údaje k propsání do cloudu.");
            } else if (!"medevio".equalsIgnoreCase(integrationName)) {
                input.setId(patientId);
            }

            UpdatePatientOutputWrapper output = meddiCaller.updatePatient(integrationValues, patientId, input);

            logger.info(String.format("syncDiffPatientOutput:%s", output));

            // A non-null error object in the response marks failure: its message is copied to the
            // result and no update time is recorded.
            JSONObject error = output.getError();
            if (error != null) {
                result.setError(true);
                result.setMessage(error.optString("message"));
            } else {
                result.setError(false);

                // je to ok, zaloguj
                repository.setPatientUpdate(
                        integrationName,
                        getPrac(),
                        getZam(),
                        getPac(),
                        patientId,
                        Timestamp.valueOf(nowGenerator.now())
                );
            }

            if (output.getStatusCode() != null) {
                result.setStatusCode(output.getStatusCode());
            }
            // The applied field names are put into the JSON that build produces; resultJson below
            // comes from a second build call.
            result.build().put("fields", synced);
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }

        final JSONObject resultJson = result.build();
        logger.info(String.format("-invoke|%s", resultJson));
        return resultJson;
    }


    /**
     * Copies each recognised key of the patient JSON onto the update and returns the keys actually
     * applied, in keySet order. A JSON null becomes a Java null, which is still passed to the
     * setter; any other value is converted to a string by optString.
     */
    private static JSONArray applyFields(PatientUpdate input, JSONObject patient) {
        JSONArray synced = new JSONArray();

        for (String field : patient.keySet()) {
            String value = patient.isNull(field) ? null : patient.optString(field);

            // firstName and lastName are never sent blank: null, empty or whitespace-only values
            // are skipped and left out of the synced list, whereas the other fields may be passed
            // as null.
            if (("firstName".equals(field) || "lastName".equals(field)) && (value == null || value.trim().isEmpty())) {
                logger.warn(String.format("syncdiffpatient - prázdné pole '%s' se nepropisuje", field));
                continue;
            }

            switch (field) {
                case "firstName":
                    input.setFirstName(value);
                    break;
                case "lastName":
                    input.setLastName(value);
                    break;
                case "birthNumber":
                    input.setBirthNumber(value);
                    break;
                case "birthDate":
                    input.setBirthDate(value);
                    break;
                case "insuranceCompanyCode":
                    input.setInsuranceCompanyCode(value);
                    break;
                // The request key phone maps to the contact-phone setter; every other key maps to
                // the setter of the same name.
                case "phone":
                    input.setContactPhone(value);
                    break;
                case "contactEmail":
                    input.setContactEmail(value);
                    break;
                case "street":
                    input.setStreet(value);
                    break;
                case "descriptiveNumber":
                    input.setDescriptiveNumber(value);
                    break;
                case "guideNumber":
                    input.setGuideNumber(value);
                    break;
                case "city":
                    input.setCity(value);
                    break;
                case "postCode":
                    input.setPostCode(value);
                    break;
                // An unknown key is logged, and its continue moves to the next key of the loop, so
                // it is never added to the synced list.
                default:
                    logger.warn(String.format("syncdiffpatient - neznámé pole '%s' ignorováno", field));
                    continue;
            }
            synced.put(field);
        }
        return synced;
    }
}
