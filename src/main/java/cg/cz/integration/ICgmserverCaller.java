package cg.cz.integration;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Volani funkce AIS serveru: vstupni JSON dokument, vystup {"result":[...]}.
 */
public interface ICgmserverCaller {

    JSONObject call(ICgmserverTenantDatabase tenant, String function, JSONObject input) throws IOException;
}
