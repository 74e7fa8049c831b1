package cg.cz.integration.server.dto;

import org.json.JSONObject;

/**
 * Interface pro všechny buildery vracející JSON
 */
public interface Builder {
    /**
     * Each implementation assembles its own request body and returns it as a JSONObject.
     */
    JSONObject build();
}
