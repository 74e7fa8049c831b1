package cg.cz.integration;

/**
 * AIS instance (typ a adresa), ke které patří databáze integrace.
 */
public interface ICgmserverTenantDatabase {

	String getAisType();

	String getAisUrl();
}
