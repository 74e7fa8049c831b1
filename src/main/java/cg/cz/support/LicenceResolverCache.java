/*
 * Caches two string settings, each with the time it was stored, so callers can reuse a value for
 * about a minute before reading it again. Callers check isExpired, refresh through
 * updateCacheValue when it is expired, then read the value with getValue.
 */
package cg.cz.support;

import cg.cz.integration.server.common.NowGenerator;

import java.time.LocalDateTime;

public class LicenceResolverCache {

	private final NowGenerator nowGenerator;
	private String disableNevilMeddiLicenceCheck;
	private LocalDateTime disableNevilMeddiLicenceCheckTime;
	private String demoDate;
	private LocalDateTime demoDateTime;

	public LicenceResolverCache(NowGenerator nowGenerator) {
		this.nowGenerator = nowGenerator;
	}

	public String getValue_LicenceCheckDisabled() {
		return disableNevilMeddiLicenceCheck;
	}

	public void updateCacheValue_LicenceCheckDisabled(String newVal) {
		final LocalDateTime now = this.nowGenerator.now();
		this.disableNevilMeddiLicenceCheck = newVal;
		this.disableNevilMeddiLicenceCheckTime = now;
	}

	public boolean isExpired_LicenceCheckDisabled() {
		final LocalDateTime now = this.nowGenerator.now();
		// Expired when never stored or stored over a minute ago: stored at 10:00:00, it is still
		// fresh at 10:01:00 because isBefore is strict, and expired at 10:01:01. A stored null
		// counts as fresh.
		boolean isExpired = (disableNevilMeddiLicenceCheckTime == null || disableNevilMeddiLicenceCheckTime.plusMinutes(1).isBefore(now));
		return isExpired;
	}

	public String getValue_DemoDate() {
		return demoDate;
	}

	public void updateCacheValue_DemoDate(String newVal) {
		final LocalDateTime now = this.nowGenerator.now();
		this.demoDate = newVal;
		this.demoDateTime = now;
	}

	public boolean isExpired_DemoDate() {
		final LocalDateTime now = this.nowGenerator.now();
		// Uses the same one-minute rule as the licence check flag.
		boolean isExpired = (demoDateTime == null || demoDateTime.plusMinutes(1).isBefore(now));
		return isExpired;
	}

}
