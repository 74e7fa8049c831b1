/*
 * Puts a document cache in front of another INccCustomerDataResolver for the licence count. A key
 * built from AIS type, AIS URL and account id is looked up first, and only on a miss is the
 * wrapped resolver called and a non-null answer written back.
 */
package cg.cz.integration.server.meddi;

import cg.cz.container.INccCustomerDataResolver;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedNccCallerImpl implements INccCustomerDataResolver {
    private static final Logger logger = LoggerFactory.getLogger(CachedNccCallerImpl.class);
    /**
     * Age limit in minutes passed with each cache lookup.
     */
    private static final int NCCMEDDILICENCECOUNT_CACHE_MINUTES = 60;

    private final INccCustomerDataResolver nccCustomerDataResolver;
    private final IDocumentCache documentCache;

    public CachedNccCallerImpl(INccCustomerDataResolver nccCustomerDataResolver,
                               IDocumentCache documentCache) {
        this.nccCustomerDataResolver = nccCustomerDataResolver;
        this.documentCache = documentCache;
    }

    @Override
    public Integer resolveMeddiLicenceCount(String aisType, String aisUrl, String corporateAccountSapId) throws IOException, URISyntaxException {
        String key = CacheKeyHelper.buildNccMeddiLicenceCountKey(aisType, aisUrl, corporateAccountSapId);
        String rawDocument = null;
        Integer result = null;

        try {
            rawDocument = this.documentCache.GetDocument(key, NCCMEDDILICENCECOUNT_CACHE_MINUTES);
        } catch (SQLException e) {
            rawDocument = null;
        }
        if(rawDocument == null) {
            result = this.nccCustomerDataResolver.resolveMeddiLicenceCount(aisType, aisUrl, corporateAccountSapId);
            // Null answers are never cached, so each later call asks the wrapped resolver again.
            if(result != null) {
                try {
                    this.documentCache.SetDocument(key, result.toString());
                } catch (SQLException e) {
                    // A failed cache write is only logged; the resolved count is still returned.
                    logger.error(String.format("Chyba při zápisu do cache. %s", new Object[]{key}));
                    e.printStackTrace();
                }
            }
        } else {
            // The cached text, written by toString above, is parsed back to an Integer.
            result = Integer.valueOf(rawDocument);
        }
        return result;
    }
}
