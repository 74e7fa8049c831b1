/*
 * Implements the document cache by passing each call unchanged to the repository, so age limits
 * and prefix matching are decided there, and SQL errors reach the caller.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.repository.IRepository;

import java.sql.SQLException;

/**
 * Cache dokumentů v databázi (tabulka documentcache).
 */
public class DocumentCacheImpl implements IDocumentCache {

    private final IRepository repository;

    public DocumentCacheImpl(IRepository repository) {
        this.repository = repository;
    }

    @Override
    public String GetDocument(String key, int maxAgeMinutes) throws SQLException {
        final String result = repository.documentCacheGetDocument(key, maxAgeMinutes);
        return result;
    }

    @Override
    public void SetDocument(String key, String document) throws SQLException {
        repository.documentCacheSetDocument(key, document);
    }

    @Override
    public void ClearCache(String keyPrefix) throws SQLException {
        repository.documentCacheClearCache(keyPrefix);
    }

    @Override
    public void ClearCache() throws SQLException {
        // The no-argument overload differs from the prefix overload only in passing null as the
        // prefix to the repository.
        repository.documentCacheClearCache(null);
    }
}
