/*
 * Read-only link view over a JSON object. Only the href is taken from the data; the method and
 * relation are fixed values.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Link;

import org.json.JSONObject;

public class LinkWrapper extends GenericInputWrapper implements Link {

    public LinkWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getIntegrationSystem() {
        return null;
    }

    @Override
    public String getHref() {
        // Read from the "url" key; gives "" when that key is absent.
        return json.optString("url");
    }

    @Override
    public String getMethod() {
        return "GET";
    }
    
    @Override
    public String getRel() {
     return "self";
    }

}
