/*
 * Presents a workspace from JSON for the Workspace interface. The id is read from the "slug" key,
 * not from an "id" key. The parent workplace id is a fixed constant.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Workspace;

import org.json.JSONObject;

/**
 * Wrapper class for data structure related to the Workspace entity
 */
public class WorkspaceWrapper extends GenericInputWrapper implements Workspace {

    public WorkspaceWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        return json.optString("slug");
    }

    @Override
    public String getName() {
        return json.optString("name");
    }

    @Override
    public String getType() {
        return json.optString("type");
    }

    /**
     * Gives the same constant for every workspace, and the JSON is not read at all.
     */
    @Override
    public String getParentWorkplaceId() {
        String result="dummy";
        return result;
    }


}
