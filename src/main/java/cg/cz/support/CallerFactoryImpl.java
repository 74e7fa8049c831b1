/*
 * Builds the caller object for an integration system. createCaller first looks the hostname up
 * through the resolver. createCallerHostname then picks the implementation by system name.
 */
package cg.cz.support;

import cg.cz.HostnameResolver;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.MeddiCallerImpl;
import cg.cz.integration.server.medevio.MedevioCallerImpl;
import cg.cz.integration.server.medevio.PatientRedirectCaller;

public class CallerFactoryImpl {

	public IMeddiCaller createCaller(String integrationSystem, IHttpsCaller httpsCaller, NowGenerator nowGenerator, HostnameResolver hostnameResolver) {
		String hostname = hostnameResolver.resolveHostname(integrationSystem);
		return createCallerHostname(integrationSystem, httpsCaller, nowGenerator, hostname);
	}
	
	public static IMeddiCaller createCallerHostname(String integrationSystem, IHttpsCaller httpsCaller, NowGenerator nowGenerator, String hostname) {
		final IMeddiCaller rawMeddiCaller;
		// Only the exact string "medevio" gets MedevioCallerImpl wrapped in PatientRedirectCaller.
		// Every other name, including "Medevio", falls back to MeddiCallerImpl, and a null name
		// throws NullPointerException in the string switch.
		switch (integrationSystem) {
		case "medevio":
			rawMeddiCaller = new PatientRedirectCaller(new MedevioCallerImpl(httpsCaller, nowGenerator, hostname));
			break;
		default:
			rawMeddiCaller = new MeddiCallerImpl(httpsCaller, nowGenerator, hostname);
			break;
		}
		return rawMeddiCaller;
	}

}
