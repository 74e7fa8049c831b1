/*
 * Reads a workspace's id, name, type and parent workplace id from its JSON object for the
 * Workspace interface.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Workspace;

import org.json.JSONObject;

/**
 * Input DTO <Workspace> wrapper
 */
public class WorkspaceWrapper extends GenericInputWrapper implements Workspace {

	public WorkspaceWrapper(JSONObject json) {
		super(json);
	}
	
	@Override
	public String getId() {  return  json.optString("id");	}

	@Override
	public String getName() {  return  json.optString("name"); }

	@Override
	public String getType() { return json.optString("type"); }

	@Override
	public String getParentWorkplaceId() {
		// optString gives an empty string when there is no parentWorkplaceId entry, so an absent
		// parent reads as "" rather than null.
		String result = json.optString("parentWorkplaceId");
		return result;
	}

}
