package cg.cz.integration;

public interface IExtendedTenant extends ICgmserverTenantDatabase {

	/**
	 * Název externí služby (meddi, medevio).
	 */
	String getIntegrationSystem();
}
