package cg.cz.integration.server.meddi;

import java.sql.SQLException;

/**
 * Zneplatnění celé cache dokumentů.
 */
public interface IDocumentRevoker {
    void ClearCache() throws SQLException;
}
