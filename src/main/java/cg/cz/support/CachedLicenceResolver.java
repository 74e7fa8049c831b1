/*
 * Wraps another licence resolver with a shared cache. Each getter reloads its own cached value
 * from the inner resolver only after that value has expired, then returns the cached copy.
 */
package cg.cz.support;

import cg.cz.container.ILicenceResolver;

import java.sql.SQLException;

/**
 * Hodnoty licence z vnitřního resolveru drží v LicenceResolverCache (platnost 1 minuta).
 * Cache je společná všem požadavkům servletu, proto se s ní pracuje synchronizovaně.
 */
public class CachedLicenceResolver implements ILicenceResolver {

	private final ILicenceResolver licenceResolver;
	private final LicenceResolverCache cache;

	public CachedLicenceResolver(ILicenceResolver licenceResolver, LicenceResolverCache cache) {
		this.licenceResolver = licenceResolver;
		this.cache = cache;
	}

	@Override
	public String getDisableNevilMeddiLicenceCheck() throws SQLException {
		// Checking expiry, reloading and reading happen under one lock on the cache, so two
		// requests cannot both query the inner resolver for the same expired value.
		synchronized (this.cache) {
			if (this.cache.isExpired_LicenceCheckDisabled()) {
				this.cache.updateCacheValue_LicenceCheckDisabled(this.licenceResolver.getDisableNevilMeddiLicenceCheck());
			}
			return this.cache.getValue_LicenceCheckDisabled();
		}
	}

	@Override
	public String getLicenceDemoDate() throws SQLException {
		synchronized (this.cache) {
			if (this.cache.isExpired_DemoDate()) {
				this.cache.updateCacheValue_DemoDate(this.licenceResolver.getLicenceDemoDate());
			}
			return this.cache.getValue_DemoDate();
		}
	}

	@Override
	public void setLicenceDemo() throws SQLException {
		synchronized (this.cache) {
			this.licenceResolver.setLicenceDemo();
			// Reloading the demo date right after activation stops the cache from serving the old
			// date until it expires.
			this.cache.updateCacheValue_DemoDate(this.licenceResolver.getLicenceDemoDate());
		}
	}

}
