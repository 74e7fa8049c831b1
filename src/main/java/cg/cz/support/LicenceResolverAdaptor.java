/*
 * Answers licence queries by forwarding each one to the repository with the integration system
 * name fixed at construction, so one adaptor serves a single integration system.
 */
package cg.cz.support;

import cg.cz.container.ILicenceResolver;
import cg.cz.integration.repository.IRepository;

import java.sql.SQLException;

public class LicenceResolverAdaptor implements ILicenceResolver {

	private final IRepository repository;
	private final String integrationSystem;

	public LicenceResolverAdaptor(IRepository repository, String integrationSystem) {
		this.repository = repository;
		this.integrationSystem = integrationSystem;
	}

	@Override
	public String getDisableNevilMeddiLicenceCheck() throws SQLException {
		// The licence-check-disabled value comes from the repository's licence-off entry for this
		// system.
		final String result = this.repository.getLicenceOff(this.integrationSystem);
		return result;
	}

	@Override
	public String getLicenceDemoDate() throws SQLException {
		final String result = this.repository.getLicenceDemoDate(this.integrationSystem);
		return result;
	}

	@Override
	public void setLicenceDemo() throws SQLException {
		this.repository.setLicenceDemo(this.integrationSystem);
	}

}
