/*
 * Asks a customer data server over HTTPS for a Meddi licence count and returns it, or null when
 * the count cannot be obtained. The server host is read on every call from conf/servercore.xml
 * under catalina.base, using the lowercased serverId followed by "Hostname" as the parameter name;
 * without that parameter no request is made. The query carries the AIS type, AIS URL and corporate
 * account id URL-encoded. Only a 200 answer with no captured I/O exception, whose JSON has
 * meddiLicenceCount, yields a number.
 */
package cg.cz.integration;

import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.support.ConfigHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Zjišťuje počet licencí Meddi zákazníka (corporateAccountSapId) na serveru zákaznických dat.
 * Adresa serveru je parametr servercore.xml {@code <serverId>Hostname} (pro MAIN_SERVER_ID "nccHostname"),
 * bez parametru se server nevolá. Odmítnutá nebo chybná odpověď znamená, že počet není znám (null).
 */
public class NccCustomDataResolver implements INccCustomerDataResolver {

    private static final Logger logger = LoggerFactory.getLogger(NccCustomDataResolver.class);

    public static final String MAIN_SERVER_ID = "ncc";

    private static final String HOSTNAME_PARAM_POSTFIX = "Hostname";
    private static final String MEDDI_LICENCE_COUNT_PATH = "/customerdata/meddilicencecount";
    private static final String MEDDI_LICENCE_COUNT_KEY = "meddiLicenceCount";

    private final IHttpsCaller httpsCaller;
    private final String serverId;

    public NccCustomDataResolver(IHttpsCaller httpsCaller, String serverId) {
        this.httpsCaller = httpsCaller;
        this.serverId = serverId;
    }

    @Override
    public Integer resolveMeddiLicenceCount(String aisType, String aisUrl, String corporateAccountSapId) throws IOException, URISyntaxException {
        logger.info(String.format("+resolveMeddiLicenceCount|%s|%s|%s", aisType, aisUrl, corporateAccountSapId));
        // Stays null unless the key is found, so a missing host, a transport error, a non-200
        // status or malformed JSON all return null instead of throwing.
        Integer result = null;
        final String serverUrl = resolveServerUrl();
        if (serverUrl == null) {
            logger.error(String.format("Adresa serveru zákaznických dat %s není nastavena.", serverId));
        } else {
            // URLEncoder.encode throws NullPointerException on a null string, so all three
            // arguments must be non-null; spaces are encoded as "+". A hostname with illegal URI
            // characters makes new URI throw URISyntaxException.
            final URI uri = new URI(String.format("%s%s?aisType=%s&aisUrl=%s&corporateAccountSapId=%s",
                    serverUrl,
                    MEDDI_LICENCE_COUNT_PATH,
                    URLEncoder.encode(aisType, StandardCharsets.UTF_8),
                    URLEncoder.encode(aisUrl, StandardCharsets.UTF_8),
                    URLEncoder.encode(corporateAccountSapId, StandardCharsets.UTF_8)));
            final ResponseWithStatus response = httpsCaller.invoke(uri.toString(), "GET", null, null);
            // Requires both that no I/O exception was captured and that the status is exactly 200;
            // any other status, for example 404, is logged together with the whole response.
            if (response.getIoException() == null && response.getStatusCode() == 200) {
                try {
                    final JSONObject json = new JSONObject(response.getPayload());
                    if (json.has(MEDDI_LICENCE_COUNT_KEY)) {
                        // A value that is not a number throws JSONException, which is logged below
                        // and leaves the result null.
                        result = json.getInt(MEDDI_LICENCE_COUNT_KEY);
                    }
                } catch (JSONException e) {
                    logger.error(String.format("Chybná odpověď serveru zákaznických dat: %s", e.getMessage()));
                }
            } else {
                logger.error(String.format("Server zákaznických dat počet licencí nevrátil: %s", response));
            }
        }
        logger.info(String.format("-resolveMeddiLicenceCount|%s", result));
        return result;
    }

    /**
     * Adresa serveru https://&lt;hostname&gt; ze servercore.xml v conf/ kontejneru (catalina.base),
     * téhož souboru, který čte Configuration.
     */
    private String resolveServerUrl() {
        // Without the catalina.base system property there is no config path, so the server is
        // reported as not set.
        final String catalinaBase = System.getProperty("catalina.base");
        if (catalinaBase == null) {
            return null;
        }
        final Path configPath = Paths.get(catalinaBase, "conf", "servercore.xml");
        // Example: serverId "NCC" or MAIN_SERVER_ID "ncc" both give the key "nccHostname".
        final String key = String.format("%s%s", serverId.toLowerCase(), HOSTNAME_PARAM_POSTFIX);
        String hostname;
        try {
            // The file is read and parsed again on each call; any read or parse failure is logged
            // and treated as an unset host.
            hostname = ConfigHelper.getConfigValueByParameter(Files.readAllBytes(configPath), key);
        } catch (IOException | XPathExpressionException | SAXException | ParserConfigurationException e) {
            logger.error(e.toString());
            hostname = null;
        }
        final String result;
        if (hostname == null || hostname.isEmpty()) {
            result = null;
        } else {
            // Only the https scheme is prepended and the hostname value is used verbatim, so a
            // port in it is kept and the request path starting with "/" follows it directly.
            result = "https://" + hostname;
        }
        return result;
    }
}
