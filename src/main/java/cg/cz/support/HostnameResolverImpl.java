/*
 * Adapts Configuration to HostnameResolver, so each lookup reads the "<system>Hostname" setting
 * from the config file. A missing or unreadable setting yields null.
 */
package cg.cz.support;

import cg.cz.HostnameResolver;

public class HostnameResolverImpl implements HostnameResolver {

	private final Configuration configuration;
	
	public HostnameResolverImpl(Configuration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public String resolveHostname(String integrationSystem) {
		final String result = this.configuration.getMeddiHostname(integrationSystem);
		return result;
	}

}
