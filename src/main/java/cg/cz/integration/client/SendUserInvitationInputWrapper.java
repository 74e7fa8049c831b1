/*
 * Request view for a user invitation that reads the email address, the invited zam, the
 * salutations before and after the name, and the first and last name. Every getter returns an
 * empty string for a missing key. These getters therefore cannot tell a missing field from one
 * sent empty.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class SendUserInvitationInputWrapper extends GenericInputWrapper {

    public SendUserInvitationInputWrapper(JSONObject json) {
        super(json);
    }

    public String getEmail() {
        final String result = json.optString("email");
        return result;
    }

    public String getInvitedZam() {
        final String result = json.optString("invitedzam");
        return result;
    }

    public String getSalutationBefore() {
        final String result = json.optString("salutationbefore");
        return result;
    }

    public String getSalutationAfter() {
        final String result = json.optString("salutationafter");
        return result;
    }

    public String getFirstName() {
        final String result = json.optString("firstname");
        return result;
    }

    public String getLastName() {
        final String result = json.optString("lastname");
        return result;
    }
}
