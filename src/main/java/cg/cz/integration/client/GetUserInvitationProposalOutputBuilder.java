/*
 * Invitation proposal response builder that adds a lastname key, passed through
 * JSONHelper.NormalizeNull before it is stored.
 */
package cg.cz.integration.client;

import cg.cz.support.JSONHelper;

public class GetUserInvitationProposalOutputBuilder extends GenericOutputBuilder {

    public void setLastName(String lastName) {
        json.put("lastname", JSONHelper.NormalizeNull(lastName));
    }
}
