package cg.cz.integration.server.meddi;

import java.sql.SQLException;

/**
 * Cache dokumentů (JSON textů) podle klíče.
 */
public interface IDocumentCache extends IDocumentRevoker {

    /**
     * @param key klíč dokumentu
     * @param maxAgeMinutes nejvyšší stáří dokumentu v minutách
     * @return dokument, nebo null, pokud není nebo je starší
     */
    String GetDocument(String key, int maxAgeMinutes) throws SQLException;

    /**
     * @param key klíč dokumentu
     * @param document dokument; null dokument odstraní
     */
    void SetDocument(String key, String document) throws SQLException;

    /**
     * Odstraní dokumenty, jejichž klíč začíná daným prefixem.
     */
    void ClearCache(String keyPrefix) throws SQLException;
}
