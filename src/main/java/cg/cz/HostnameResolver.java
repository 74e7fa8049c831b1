/*
 * Contract for mapping an integration system name to a hostname string.
 */
package cg.cz;

public interface HostnameResolver {

	String resolveHostname(String integrationSystem);
}
