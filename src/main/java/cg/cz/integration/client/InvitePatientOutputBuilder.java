/*
 * Stores an invitation result under a key named by the integrationSystem argument, so results for
 * different systems sit under separate keys.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;

public class InvitePatientOutputBuilder extends GenericOutputBuilder {

    public void seMeddi(InvitePatientOutputWrapper invitePatientOutputWrapper, String integrationSystem) {
        json.put(integrationSystem, invitePatientOutputWrapper.toJson());
    }
}
