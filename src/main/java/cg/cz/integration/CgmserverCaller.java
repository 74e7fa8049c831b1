/*
 * Calls one AIS server function by HTTP POST and returns the parsed JSON answer. The target URL is
 * the base address given at construction, or the tenant's AIS URL when that is null, joined to the
 * function name. The input JSON is sent as the body through IHttpServer. An answer that is not
 * JSON, carries a non-empty error or lacks a result array becomes an IOException, so callers can
 * rely on getJSONArray("result") succeeding on the returned object.
 */
package cg.cz.integration;

import cg.cz.support.JSONHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vola funkce AIS serveru: POST &lt;aisUrl&gt;/&lt;Function&gt; s JSON vstupem, odpoved {"result":[...]}.
 */
public class CgmserverCaller implements ICgmserverCaller {

    private static final Logger logger = LoggerFactory.getLogger(CgmserverCaller.class);

    private final String baseUrl;

    private final IHttpServer httpServer;

    /**
     * @param baseUrl adresa AIS serveru; null znamena aisUrl tenanta
     */
    public CgmserverCaller(String baseUrl, IHttpServer httpServer) {
        this.baseUrl = baseUrl;
        this.httpServer = httpServer;
    }

    @Override
    public JSONObject call(ICgmserverTenantDatabase tenant, String function, JSONObject input) throws IOException {
        logger.info(String.format("+call|%s|%s|%s", CgmserverHelper.tenantInfo(tenant), function, input));
        final String base = baseUrl != null ? baseUrl : tenant.getAisUrl();
        if (base == null || "".equals(base)) {
            throw new IOException(String.format("Není zadána adresa AIS serveru pro volání %s.", function));
        }
        // Adds a slash only when the base lacks one: a base ending in ".../ais" and the function
        // "GetUsers" give ".../ais/GetUsers", and a base that already ends in "/" is not doubled.
        final String url = base + (base.endsWith("/") ? "" : "/") + function;
        final String payload = httpServer.executePost(url, input.toString());

        final JSONObject result;
        try {
            result = JSONHelper.parseStringToJson(payload);
        } catch (JSONException e) {
            throw new IOException(String.format("Neplatná odpověď AIS serveru na %s: %s", function, excerpt(payload)), e);
        }
        final Object error = result.opt("error");
        // Treats error as absent when it is missing, JSON null, false or an empty string; any
        // other value, such as true or a message, fails the call.
        if (error != null && !JSONObject.NULL.equals(error) && !Boolean.FALSE.equals(error) && !"".equals(error.toString())) {
            throw new IOException(String.format("Chyba AIS serveru při volání %s: %s", function, error));
        }
        if (result.optJSONArray("result") == null) {
            throw new IOException(String.format("Odpověď AIS serveru na %s neobsahuje result: %s", function, excerpt(payload)));
        }
        logger.info(String.format("-call|%s|%d", function, result.getJSONArray("result").length()));
        return result;
    }

    /**
     * Shortens the payload for error messages to its first 200 characters followed by "..."; null
     * and shorter payloads pass through unchanged.
     */
    private static String excerpt(String payload) {
        final String result;
        if (payload != null && payload.length() > 200) {
            result = payload.substring(0, 200) + "...";
        } else {
            result = payload;
        }
        return result;
    }
}
