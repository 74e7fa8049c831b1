/*
 * Presents a tenant database's AIS type and URL, together with a separately supplied integration
 * system, as one IExtendedTenant, delegating the first two to the wrapped tenant.
 */
package cg.cz.integration;

public class CgmHeaderParamsAdaptor implements IExtendedTenant {

	private final ICgmserverTenantDatabase tenant;
	private final String integrationSystem;
	
	public CgmHeaderParamsAdaptor(ICgmserverTenantDatabase tenant, String integrationSystem) {
		super();
		this.tenant = tenant;
		this.integrationSystem = integrationSystem;
	}

	@Override
	public String getIntegrationSystem() {
		return integrationSystem;
	}

	@Override
	public String getAisType() {
		return tenant.getAisType();
	}

	@Override
	public String getAisUrl() {
		return tenant.getAisUrl();
	}

}
