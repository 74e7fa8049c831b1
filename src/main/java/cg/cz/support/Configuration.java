/*
 * Reads single named settings from the server core config file located from the deployed WAR path.
 * Each public getter builds a parameter name and calls getConfigValue, which resolves the WAR
 * path, finds the file through ConfigHelper, reads its bytes and looks the parameter up. Nothing
 * is cached, so every call reads the file again. Read and XML parse failures are logged and become
 * null, so callers cannot tell an absent setting from an unreadable file.
 */
package cg.cz.support;

import cg.cz.IWarPathResolver;
import cg.cz.database.IOperatingSystemOperations;

import cz.jalmenex.meddi.support.ProxyConfig;
import cz.jalmenex.meddi.support.ProxyConfigImpl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class Configuration {

	private final static Logger log = LoggerFactory.getLogger(Configuration.class);

	private final static String DISABLENEVILMEDDILICENCECHECK_PARAM = "DisableNevilMeddiLicenceCheck";
	private final static String MEDDIHOSTNAME_PARAM_POSTFIX = "Hostname";
	private final static String MEDDIPATIENTSYNNCHRONIZATIONPERIODSECONDS_PARAM = "patientSynnchronizationPeriodSeconds";
	private final static String MEDDIPATIENTSYNNCHRONIZATIONSTEP_PARAM = "patientSynnchronizationStep";

	private final IWarPathResolver warPathResolver;
	private final IOperatingSystemOperations operatingSystemOperations;

	public Configuration(IWarPathResolver warPathResolver, IOperatingSystemOperations operatingSystemOperations) {
		this.warPathResolver = warPathResolver;
		this.operatingSystemOperations = operatingSystemOperations;
	}

	/**
	 * A missing file is logged and gives null content, which the caller still passes on to
	 * ConfigHelper; any other IOException propagates to getConfigValue.
	 */
	private static byte[] readFileContent(IOperatingSystemOperations operatingSystemOperations, Path configPath) throws IOException {
		final byte[] configContent;
		try {
			configContent = operatingSystemOperations.getFileContent(configPath);
		} catch (NoSuchFileException nsfe) {
			log.error(nsfe.toString());
			return null;
		}
		return configContent;
	}

	/**
	 * Returns the raw value for one key, or null after logging when the file cannot be read or its
	 * XML cannot be parsed or queried.
	 */
	private String getConfigValue(String configKey) {
		final String result;
		try {
			log.info(String.format("+getConfigValue|%s", configKey));
			final String warPathText = warPathResolver.ResolveWarPath();
			final Path configPath = ConfigHelper.getServerCoreConfigPath(warPathText);
			final byte[] configContent = readFileContent(this.operatingSystemOperations, configPath);
			result = ConfigHelper.getConfigValueByParameter(configContent, configKey);
			log.info(String.format("-getConfigValue|%s", result));

		} catch (IOException e) {
			log.error(e.toString());
			return null;
		} catch (XPathExpressionException e) {
			log.error(e.toString());
			return null;
		} catch (SAXException e) {
			log.error(e.toString());
			return null;
		} catch (ParserConfigurationException e) {
			log.error(e.toString());
			return null;
		}
		return result;
	}

	/**
	 * Returns null when the setting is absent or empty; URISyntaxException can only come from
	 * building ProxyConfigImpl out of the configured text.
	 */
	public ProxyConfig getHttpsProxyConfig() throws URISyntaxException {
		log.info("+getHttpsProxyConfig");
		final String HTTPSPROXY_PARAM = "httpsProxy";
		ProxyConfig proxyConfig = null;
		final String httpsProxyUrl = getConfigValue(HTTPSPROXY_PARAM);
		log.info(String.format("httpsProxyUrl:%s", httpsProxyUrl));
		if (httpsProxyUrl != null && httpsProxyUrl.length() > 0) {
			proxyConfig = new ProxyConfigImpl(httpsProxyUrl);
		} else {
			log.info(String.format("httpsProxyUrl is not configured:%s", httpsProxyUrl));
		}
		log.info(String.format("-getHttpsProxyConfig:%s", proxyConfig));
		return proxyConfig;
	}

	/**
	 * Returned as the raw string with no parsing, so interpreting it is left to the caller.
	 */
	public String getDisableNevilMeddiLicenceCheck() {
		String result = getConfigValue(DISABLENEVILMEDDILICENCECHECK_PARAM);
		return result;
	}

	public String getMeddiHostname(String integrationSystem) {
		// The key is the lowercased system name plus "Hostname", so "Medevio" reads
		// "medevioHostname"; a null name throws NullPointerException.
		final String hostnameParam = String.format("%s%s", integrationSystem.toLowerCase(), MEDDIHOSTNAME_PARAM_POSTFIX);
		String result = getConfigValue(hostnameParam);
		return result;
	}

	/**
	 * Gives null when the value is absent, empty or not an integer: "60" gives 60, while "60s" or
	 * " 60" (parseInt does not trim) is logged and gives null.
	 */
	public Integer getPatientSynchronizationPeriodSeconds() {
		Integer result = null;
		final String value = getConfigValue(MEDDIPATIENTSYNNCHRONIZATIONPERIODSECONDS_PARAM);
		if (value != null && !value.isEmpty()) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				log.error(String.format("Není možné konvertovat %s na číslo.", value));
			}
		}
		return result;
	}

	/**
	 * Follows the same null and parsing rules as the period setting.
	 */
	public Integer getPatientSynchronizationStep() {
		Integer result = null;
		final String value = getConfigValue(MEDDIPATIENTSYNNCHRONIZATIONSTEP_PARAM);
		if (value != null && !value.isEmpty()) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				log.error(String.format("Není možné konvertovat %s na číslo.", value));
			}
		}
		return result;
	}

}
