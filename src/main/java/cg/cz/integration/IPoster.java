package cg.cz.integration;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Vykonává jednu funkci integračního serveru nad vstupním JSONem.
 */
public interface IPoster {
    JSONObject invoke() throws SQLException, IOException;
}
