/*
 * Parses a database manifest XML string once, in the constructor, and keeps the text of its
 * aisType and aisUrl elements for the getters and toString. A parse failure is only logged, so the
 * object is still built and both getters then return null. Callers must therefore check for null
 * rather than expect an exception.
 */
package cg.cz.integration;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Tenant z manifestu databáze (IServerCore1.readDatabases), např.
 * {@code <database><aisType>PCDOKTOR</aisType><aisUrl>http://127.0.0.1:18080/ais</aisUrl></database>}.
 */
public class XmlBasedTenant implements ICgmserverTenantDatabase {

	private final static Logger logger = LoggerFactory.getLogger(XmlBasedTenant.class);

	private String aisType;
	private String aisUrl;

	public XmlBasedTenant(String xml) {
		try {
			// The whole string is parsed in memory through a StringReader, and malformed XML
			// raises a SAXException that is caught below.
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			aisType = elementText(document, "aisType");
			aisUrl = elementText(document, "aisUrl");
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Logs the full manifest text together with the exception, and both fields stay null.
			logger.error(String.format("Nelze načíst manifest databáze %s: %s", xml, e));
		}
	}

	private static String elementText(Document document, String name) {
		// Reads only the first element with this tag anywhere in the document, so later duplicates
		// are ignored. A missing element gives null, and getTextContent joins the text of all
		// descendants.
		final Node node = document.getElementsByTagName(name).item(0);
		final String result = node != null ? node.getTextContent() : null;
		return result;
	}

	@Override
	public String getAisType() {
		return aisType;
	}

	@Override
	public String getAisUrl() {
		return aisUrl;
	}

	@Override
	public String toString() {
		return String.format("XmlBasedTenant{aisType=%s, aisUrl=%s}", aisType, aisUrl);
	}
}
