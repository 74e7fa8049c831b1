/*
 * Response builder for user removal that adds nothing to the generic output fields.
 */
package cg.cz.integration.client;

public class RemoveUserOutputBuilder extends GenericOutputBuilder {
}
