/*
 * Builds a workspace entry from a Workspace's name and id. It can also add prac, updated and
 * updatedBy taken from a UsedWorkspaceWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.dto.Workspace;

/**
 * Output DTO - UserWorkspace builder into Meddi Input DTO
 */
public class UsedWorkspaceBuilder extends GenericBuilder {
	
	public UsedWorkspaceBuilder(Workspace w) {
		//id in output always match w.getId()
		json.put("name", w.getName());
		json.put("id", w.getId());				
	}

	/**
	 * Passing null for j gives a builder with only name and id. appendUsedWorkspace can still be
	 * called on it later to add the rest.
	 */
	public static UsedWorkspaceBuilder combine(Workspace w, UsedWorkspaceWrapper j) {
		UsedWorkspaceBuilder result = new UsedWorkspaceBuilder(w);
		if (j != null)
			result.appendUsedWorkspace(j);
		return result;
	}

	/**
	 * Ignores null. Calling it again overwrites the same three keys with the newer wrapper's
	 * values.
	 */
	public void appendUsedWorkspace(UsedWorkspaceWrapper u) {
		if (u!=null) {
			json.put("prac", u.getPrac());
			json.put("updated", u.getUpdated());
			json.put("updatedBy", u.getUpdatedBy());			
		}
	}
	
}
