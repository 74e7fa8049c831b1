/*
 * Exposes documentation folder fields from the wrapped JSON, with each getter reading one key.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class DocumentationFolderWrapper extends GenericInputWrapper {
    public DocumentationFolderWrapper(JSONObject json) {
        super(json);
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getType() {
        return json.optString("type");
    }

    /**
     * The other getters return an empty string for a missing key, but this one returns null, so a
     * missing parent id can be told apart from an empty one.
     */
    public String getParentDocumentationFolderId() {
        return json.optString("parentDocumentationFolderId", null);
    }
}
