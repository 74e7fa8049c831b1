/*
 * Request view for an invitation proposal whose getIzam reads the izam key, giving an empty string
 * when it is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetUserInvitationProposalInputWrapper extends GenericInputWrapper {

    public GetUserInvitationProposalInputWrapper(JSONObject json) {
        super(json);
    }

    public String getIzam() {
        final String result = json.optString("izam");
        return result;
    }
}
