/*
 * Typed wrapper for a document item JSON object that adds nothing to what GenericInputWrapper
 * provides.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class DocumentItemWrapper extends GenericInputWrapper {
    public DocumentItemWrapper(JSONObject json) {
        super(json);
    }
}
