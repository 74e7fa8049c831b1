/*
 * Builds the invitation proposal for an invited worker id (izam). invoke requires a non-empty izam
 * and configured integration values, otherwise it throws IllegalStateException. execute then looks
 * up the user through ServerHelper and copies the full name into the output.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.GetUserInvitationProposalInputWrapper;
import cg.cz.integration.client.GetUserInvitationProposalOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserInvitationProposalPoster extends GetUserInvitationProposalInputWrapper implements IPoster {

    private final static Logger logger = LoggerFactory.getLogger(GetUserInvitationProposalPoster.class);

    private final IRepository repository;
    private final ICgmserver cgmserver;
    private final IExtendedTenant tenant;

    public GetUserInvitationProposalPoster(IRepository repository, ICgmserver cgmserver, IExtendedTenant tenant, JSONObject json) {
        super(json);
        this.repository = repository;
        this.cgmserver = cgmserver;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));

        GetUserInvitationProposalOutputBuilder outputBuilder = new GetUserInvitationProposalOutputBuilder();

        String izam = getIzam();

        // A null or empty izam is rejected before any repository access.
        if((izam != null) && !("".equals(izam))) {

            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(Helper.resolveIntegrationName(tenant), getZam(), getPrac());

            // Throws instead of returning a status, so the caller sees the exception.
            if(!integrationValues.isConfigured()) {
                throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
            }

            execute(outputBuilder, integrationValues, izam);

            JSONObject result = outputBuilder.build();

            logger.info(String.format("-invoke|%s", result.toString()));

            return result;
        } else {
            throw new IllegalStateException("Nebyl uvedeno id zvaného pracovníka.");
        }
    }

    /**
     * When ServerHelper resolves no user, the builder is left unchanged and invoke still returns
     * its built output.
     */
    public void execute(GetUserInvitationProposalOutputBuilder getUserInvitationProposalOutputBuilder, IntegrationValues integrationValues, String izam) throws IOException {

        UserWrapper currentUserWrapper = ServerHelper.resolveCurrentUser(cgmserver, tenant, izam);

        if(currentUserWrapper != null) {
            // The user's full name, not a separate surname, is stored through setLastName.
            getUserInvitationProposalOutputBuilder.setLastName(currentUserWrapper.getFullName());
        }
    }
}
