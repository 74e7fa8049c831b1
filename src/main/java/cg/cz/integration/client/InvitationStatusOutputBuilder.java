/*
 * Response builder for invitation status that adds nothing to the generic output fields.
 */
package cg.cz.integration.client;

public class InvitationStatusOutputBuilder extends GenericOutputBuilder {
}
