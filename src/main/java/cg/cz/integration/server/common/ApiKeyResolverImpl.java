package cg.cz.integration.server.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partnerský API klíč integrátora pro daný systém a server.
 * Klíče jsou v souboru {@code apikeys.properties} (vedle této třídy) pod klíčem {@code <system>.<hostname>};
 * chybějící nebo prázdná hodnota znamená, že se klíč neposílá.
 */
public class ApiKeyResolverImpl {

    private static final Logger logger = LoggerFactory.getLogger(ApiKeyResolverImpl.class);

    private static final String API_KEYS_RESOURCE = "apikeys.properties";

    private final String apiKey;

    public ApiKeyResolverImpl(String integrationSystem, String hostname) {
        this.apiKey = loadApiKey(String.format("%s.%s", integrationSystem, hostname));
    }

    /**
     * @return API klíč, nebo null, pokud pro systém a server žádný není
     */
    public String resolveApiKey() {
        return apiKey;
    }

    private static String loadApiKey(String key) {
        String result = null;
        try (InputStream is = ApiKeyResolverImpl.class.getResourceAsStream(API_KEYS_RESOURCE)) {
            if (is != null) {
                final Properties properties = new Properties();
                try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                final String value = properties.getProperty(key);
                if (value != null && !"".equals(value.trim())) {
                    result = value.trim();
                }
            }
        } catch (IOException e) {
            logger.error(String.format("Nelze načíst %s. %s", API_KEYS_RESOURCE, e));
        }
        logger.info(String.format("apiKey|%s|%s", key, result != null));
        return result;
    }
}
