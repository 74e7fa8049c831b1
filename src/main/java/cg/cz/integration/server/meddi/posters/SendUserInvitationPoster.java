package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.SendUserInvitationInputWrapper;
import cg.cz.integration.client.SendUserInvitationOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.MeddiHelper;
import cg.cz.integration.server.meddi.dto.InviteUserInputBuilder;
import cg.cz.integration.server.meddi.dto.InviteUserOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendUserInvitationPoster extends SendUserInvitationInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(SendUserInvitationPoster.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final IExtendedTenant tenant;

    //region constructors

    public SendUserInvitationPoster(IRepository repository,
                                    IMeddiCaller meddiCaller,
                                    ICgmserver cgmserver,
                                    IExtendedTenant tenant,
                                    JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.tenant = tenant;
    }
    //endregion

    //region public-methods

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        SendUserInvitationOutputBuilder builder = post();
        JSONObject result = builder.build();
        return result;
    }

    public SendUserInvitationOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        String email = getEmail();
        // An empty email is rejected the same way as a missing one.
        if (email == null || "".equals(email)) {
            throw new IllegalStateException("Nebyl uveden email. Naní možné odeslat pozvánku.");
        }

        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                Helper.resolveIntegrationName(tenant), getZam(), getPrac());
        if (!integrationValues.isConfigured()) {
            throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
        }

        String invitedZam = getInvitedZam();
        // The invited employee, not the caller, is looked up on the local server; null means no
        // such employee.
        UserWrapper userWrapper = ServerHelper.resolveCurrentUser(cgmserver, tenant, invitedZam);

        if (userWrapper == null) {
            throw new IllegalStateException(String.format("Nenalezen zaměstnanec s id: %s.", invitedZam));
        }

        // Remote role ids are derived from the employee's local role; an empty array aborts before
        // the remote call.
        String[] roleIds = MeddiHelper.generateRoleIds(userWrapper);
        if (roleIds.length == 0) {
            throw new IllegalStateException(String.format(
                    "Nepodařilo se zaměstnanci s rolí %s přiřadit role v MEDDI.", userWrapper.getRole()));
        }

        InviteUserInputBuilder meddiInputBuilder = new InviteUserInputBuilder();
        meddiInputBuilder.setEmail(email);
        meddiInputBuilder.salutationAfter(getSalutationAfter());
        meddiInputBuilder.salutationBefore(getSalutationBefore());
        meddiInputBuilder.setFirstName(getFirstName());
        meddiInputBuilder.setFirstName(getFirstName());
        meddiInputBuilder.setLastName(getLastName());
        // The invitation uses the workplace id from the caller's integration values, not one from
        // the request.
        meddiInputBuilder.workplaceId(integrationValues.getWorkplaceId());
        meddiInputBuilder.setRoleIds(roleIds);
        // There is no catch in post(), so an IOException from this call reaches the caller.
        InviteUserOutputWrapper inviteUserOutputWrapper
                = meddiCaller.inviteUser(integrationValues, meddiInputBuilder);

        SendUserInvitationOutputBuilder result = new SendUserInvitationOutputBuilder();
        // Only a 200 response is stored, as the response wrapper's toString() text together with
        // both zam values and the email.
        if (inviteUserOutputWrapper.getStatusCode() == 200) {
            repository.appendUserInvitation(Helper.resolveIntegrationName(tenant),
                    getZam(),
                    getInvitedZam(),
                    email,
                    inviteUserOutputWrapper.toString());
        }
        else {
            // A non-200 response is not thrown; the output carries the error flag and the remote
            // message, and nothing is stored.
            result.setError(true);
            result.setMessage(inviteUserOutputWrapper.getMessage());
        }

        logger.info(String.format("-invoke|%s", result));
        return result;
    }
    //endregion
}
