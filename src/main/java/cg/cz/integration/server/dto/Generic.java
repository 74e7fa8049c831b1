/*
 * Base contract for the DTOs here: a string form and a JSONObject form.
 */
package cg.cz.integration.server.dto;

import org.json.JSONObject;

public interface Generic {
    String toString();
    JSONObject toJson();
}
