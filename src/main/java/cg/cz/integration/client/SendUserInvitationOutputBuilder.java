/*
 * Response builder for a user invitation that adds nothing to the generic output fields.
 */
package cg.cz.integration.client;

public class SendUserInvitationOutputBuilder extends GenericOutputBuilder {
}
