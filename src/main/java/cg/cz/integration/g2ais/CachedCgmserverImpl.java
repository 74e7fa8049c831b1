/*
 * Decorates another ICgmserverCaller so that GetUsers results are kept in a document cache, while
 * every other function goes straight to the wrapped caller. On a miss, the live result is fetched,
 * written to the cache and returned. A read error counts as a miss and a write error is only
 * logged, so cache trouble never stops the call itself.
 */
package cg.cz.integration.g2ais;

import cg.cz.integration.ICgmserverCaller;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.server.meddi.CacheKeyHelper;
import cg.cz.integration.server.meddi.IDocumentCache;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uklada do cache dokumentu seznam uzivatelu AIS (GetUsers), ostatni funkce vola primo.
 */
public class CachedCgmserverImpl implements ICgmserverCaller {

    private static final Logger logger = LoggerFactory.getLogger(CachedCgmserverImpl.class);
    /**
     * Freshness limit in minutes that is passed to GetDocument on each read.
     */
    private static final int GETUSERS_CACHE_MINUTES = 10;

    private final ICgmserverCaller cgmserverCaller;
    private final IDocumentCache documentCache;

    public CachedCgmserverImpl(ICgmserverCaller cgmserverCaller, IDocumentCache documentCache) {
        this.cgmserverCaller = cgmserverCaller;
        this.documentCache = documentCache;
    }

    @Override
    public JSONObject call(ICgmserverTenantDatabase tenant, String function, JSONObject input) throws IOException {
        JSONObject result;
        if ("GetUsers".equals(function)) {
            result = getUsers(tenant, input);
        } else {
            result = this.cgmserverCaller.call(tenant, function, input);
        }
        return result;
    }

    private JSONObject getUsers(ICgmserverTenantDatabase tenant, JSONObject input) throws IOException {
        // The key takes no tenant or input, so all tenants and inputs share one cached user list
        // while it lasts.
        String key = CacheKeyHelper.buildGetUsersKey();
        String rawDocument = null;
        JSONObject result;

        try {
            rawDocument = this.documentCache.GetDocument(key, GETUSERS_CACHE_MINUTES);
        } catch (SQLException e) {
            // A SQLException on read is treated like a miss and falls through to a live call.
            rawDocument = null;
        }
        if (rawDocument == null) {
            result = this.cgmserverCaller.call(tenant, "GetUsers", input);
            try {
                // If the write fails, the failure is logged and the live result is still returned.
                this.documentCache.SetDocument(key, result.toString());
            } catch (SQLException e) {
                logger.error(String.format("Chyba při zápisu do cache. %s", key));
                e.printStackTrace();
            }
        } else {
            // Cached text is parsed into a new JSONObject, so each cache hit gives the caller a
            // fresh object.
            result = new JSONObject(rawDocument);
        }
        return result;
    }
}
