/*
 * Builds the extra HTTP headers for a cloud API call from the caller's integration values and the
 * partner API key.
 */
package cg.cz.integration.server.common;

import cg.cz.integration.g2ais.IntegrationValues;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Hlavičky volání cloudového API: přístupový token uživatele a partnerský API klíč (pokud je).
 */
public class ExtraHeadersBuilder {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String API_KEY_HEADER = "X-Api-Key";

    private final ApiKeyResolverImpl apiKeyResolver;

    public ExtraHeadersBuilder(ApiKeyResolverImpl apiKeyResolver) {
        this.apiKeyResolver = apiKeyResolver;
    }

    public Set<Map.Entry<String, String>> buildExtraHeaders(IntegrationValues integrationValues) {
        // LinkedHashMap keeps Authorization before X-Api-Key in the returned entry set, so headers
        // come out in insertion order.
        final Map<String, String> result = new LinkedHashMap<>();
        // When the values do not describe a user, no Authorization header is added.
        if (integrationValues.isUser()) {
            result.put(AUTHORIZATION_HEADER, String.format("Bearer %s", integrationValues.getUserToken()));
        }
        final String apiKey = apiKeyResolver.resolveApiKey();
        // A null key leaves out X-Api-Key, so the returned set can be empty.
        if (apiKey != null) {
            result.put(API_KEY_HEADER, apiKey);
        }
        return result.entrySet();
    }
}
