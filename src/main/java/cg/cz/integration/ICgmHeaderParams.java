/*
 * Adds accessors for a function name and an auth user id to the extended tenant.
 */
package cg.cz.integration;

public interface ICgmHeaderParams extends IExtendedTenant {

	String getFunction();

	String getAuthUserId();
}
