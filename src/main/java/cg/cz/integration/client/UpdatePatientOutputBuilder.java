/*
 * Response builder for a patient update that adds nothing to the generic output fields.
 */
package cg.cz.integration.client;

public class UpdatePatientOutputBuilder extends GenericOutputBuilder {
}
