/*
 * Response builder for patient deletion that adds nothing to the generic error, message and status
 * fields.
 */
package cg.cz.integration.client;

public class DeletePatientOutputBuilder extends GenericOutputBuilder {
}
