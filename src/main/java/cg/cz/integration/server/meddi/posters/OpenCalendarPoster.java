package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.OpenCalendarInputWrapper;
import cg.cz.integration.client.OpenCalendarOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.dto.GetCalendarsOutput;
import cg.cz.integration.server.dto.GetPatientOutput;
import cg.cz.integration.server.dto.Link;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenCalendarPoster extends OpenCalendarInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(OpenCalendarPoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmHeaderParams tenant;

    //region constructors
    public OpenCalendarPoster(IRepository repository,
                              IMeddiCaller meddiCaller,
                              JSONObject json,
                              ICgmHeaderParams tenant) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.tenant = tenant;
    }
    //endregion

    //region public

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        OpenCalendarOutputBuilder builder = post();
        JSONObject result = builder.build();
        return result;
    }

    public OpenCalendarOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        OpenCalendarOutputBuilder result = new OpenCalendarOutputBuilder();

        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                Helper.resolveIntegrationName(tenant), getZam(), getPrac());
        // An unconfigured user or workplace throws IllegalStateException from post() instead of
        // returning an error output.
        if (!integrationValues.isConfigured()) {
            throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
        }

        String pac = getPac();
        // An empty patient number is treated like a missing one and falls through to the global
        // calendar.
        if (pac != null && !"".equals(pac)) {
            // The stored remote id is passed straight to the remote patient call without a check
            // of its own.
            String patientId = repository.lookupPatientId(
                    Helper.resolveIntegrationName(tenant), getPrac(), getPac());
            GetPatientOutput patient = meddiCaller.patient(integrationValues, patientId);
            // A null patient leaves the URL unset in the output.
            if (patient != null) {
                String href = Helper.urlFromLinkStream(patient.getLinksStream(), "createEvent");
                result.setUrl(href);
            }
        } else {
            GetCalendarsOutput calendars = meddiCaller.calendars(integrationValues);
            resolveGlobalKalendarUrl(result, calendars);
        }

        logger.info(String.format("-invoke|%s", result));

        return result;
    }

    //endregion

    //region private

    private void resolveGlobalKalendarUrl(OpenCalendarOutputBuilder result,
                                          GetCalendarsOutput calendars) throws IOException {
        // href stays null when nothing matches, and is still written to result, so the output URL
        // is then explicitly null.
        String href = null;

        // Only calendars of type "default" count; their links are flattened in stream order and
        // the first "self" link wins, so with two default calendars the first one's self link is
        // used.
        Optional<Link> firstLink = calendars.getCalendarStream()
                .filter(c -> "default".equals(c.getType()))
                .flatMap(c -> c.getLinksStream())
                .filter(l -> "self".equals(l.getRel()))
                .findFirst();
        if (firstLink.isPresent()) {
            href = firstLink.get().getHref();
        }

        result.setUrl(href);
    }

    //endregion

}
