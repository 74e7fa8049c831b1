/*
 * Response builder for patient assignment that adds no keys beyond the generic output fields.
 */
package cg.cz.integration.client;

public class AssignPatientOutputBuilder extends GenericOutputBuilder {
}
