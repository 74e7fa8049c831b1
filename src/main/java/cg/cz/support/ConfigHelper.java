/*
 * Finds servercore.xml relative to the deployed war and reads a named parameter value from the
 * file's bytes with an XPath lookup.
 */
package cg.cz.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConfigHelper {

	private final static String SERVERCORE_CONFIG_RELATIVE_PATH = "../../conf/servercore.xml";

	/**
	 * Cesta k servercore.xml: adresář conf vedle adresáře webapps, ve kterém leží war.
	 */
	public static Path getServerCoreConfigPath(String warPath) {
		// Example: warPath /opt/server/webapps/app.war resolves to
		// /opt/server/webapps/app.war/../../conf/servercore.xml, which points to
		// /opt/server/conf/servercore.xml. The result is not normalized.
		final Path result = Paths.get(warPath).resolve(SERVERCORE_CONFIG_RELATIVE_PATH);
		return result;
	}

	/**
	 * Hodnota parametru z {@code <servercore><parameter name="KEY" value="VALUE"/></servercore>},
	 * null pokud soubor nebo parametr chybí.
	 */
	public static String getConfigValueByParameter(byte[] xml, String key)
			throws IOException, XPathExpressionException, SAXException, ParserConfigurationException {
		if (xml == null) {
			return null;
		}
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml));
		final XPath xpath = XPathFactory.newInstance().newXPath();
		// The resolver returns the key for every variable name, so $key is bound to the requested
		// name without being pasted into the query string.
		xpath.setXPathVariableResolver(name -> key);
		// If several parameters share the name, NODE evaluation returns the first one in document
		// order.
		final Element parameter = (Element) xpath.evaluate("/servercore/parameter[@name=$key]", document, XPathConstants.NODE);
		final String result;
		// A parameter without a value attribute gives null, while value="" gives an empty string.
		if (parameter == null || !parameter.hasAttribute("value")) {
			result = null;
		} else {
			result = parameter.getAttribute("value");
		}
		return result;
	}

}
