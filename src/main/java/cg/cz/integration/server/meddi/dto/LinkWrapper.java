/*
 * Wraps one link object with href, method and rel read as text, tagged with a fixed source-system
 * name.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Link;

import org.json.JSONObject;

public class LinkWrapper extends GenericInputWrapper implements Link {

    public LinkWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getIntegrationSystem() {
        // Constant tag, not read from the link object.
        return "meddi";
    }

    @Override
    public String getHref() {
        // Each getter returns an empty string when its key is absent or JSON null.
        return json.optString("href");
    }

    @Override
    public String getMethod() {
        return json.optString("method");
    }

    @Override
    public String getRel() {
        return json.optString("rel");
    }
}
