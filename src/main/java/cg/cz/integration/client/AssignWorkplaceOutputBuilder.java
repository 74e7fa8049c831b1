/*
 * Response builder for workplace assignment that adds nothing to the generic output fields.
 */
package cg.cz.integration.client;

public class AssignWorkplaceOutputBuilder extends GenericOutputBuilder {
}
