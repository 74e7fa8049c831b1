/*
 * Extends the doctor output with enrolment results: invitation, workplace mapping and user status,
 * plus two lists of workplaces for assignment, one available and one already used. The bulk append
 * methods loop over arrays and delegate to the single item appenders, which create each list
 * lazily on first use.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.dto.Workspace;
import cg.cz.integration.server.meddi.dto.UsedWorkspaceBuilder;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrollUserAndWorkspaceOutputBuilder
        extends GetDoctorOutputBuilder
{
    public void setInvitationStatus(InvitationStatusOutputBuilder builder)
    {
        json.put("invitationstatus", JSONHelper.NormalizeNull(builder.build()));
    }

    public void setWorkplaceMappingStatus(String value)
    {
        json.put("workplacemappingstatus", JSONHelper.NormalizeNull(value));
    }

    public void appendAvailableWorkplacesForAssign(Workspace[] workspaceWrappers)
    {
        // The array must not be null; an empty array adds nothing, so the
        // availableworkplacesforassign key stays absent.
        for (Workspace workspaceWrapper : workspaceWrappers)
        {
            appendAvailableWorkplaceForAssign(workspaceWrapper.getId(), workspaceWrapper.getName());
        }
    }

    public void appendUsedWorkplacesForAssign(UsedWorkspaceBuilder[] workspaceWrappers)
    {
        for (UsedWorkspaceBuilder workspaceWrapper : workspaceWrappers)
        {
            appendUsedWorkplaceForAssign(workspaceWrapper);
        }
    }

    public void setUserStatus(String value)
    {
        json.put("userstatus", JSONHelper.NormalizeNull(value));
    }

    public void appendUsedWorkplaceForAssign(UsedWorkspaceBuilder usedWorkspaceBuilder)
    {
        JSONArray jsonArray = json.optJSONArray("usedworkplaceforassign");

        // Created on the first append only, so repeated calls accumulate into one list instead of
        // replacing it.
        if (jsonArray == null)
        {
            jsonArray = new JSONArray();
            json.put("usedworkplaceforassign", jsonArray);
        }

        JSONObject workspaceObject = usedWorkspaceBuilder.build();
        jsonArray.put(workspaceObject);
    }

    public void appendAvailableWorkplaceForAssign(String id, String name)
    {
        JSONArray jsonArray = json.optJSONArray("availableworkplacesforassign");

        if (jsonArray == null)
        {
            jsonArray = new JSONArray();
            json.put("availableworkplacesforassign", jsonArray);
        }

        // Each entry carries only id and name, unlike used entries, which take whatever the
        // UsedWorkspaceBuilder builds.
        JSONObject workspaceObject = new JSONObject();
        workspaceObject.put("id", JSONHelper.NormalizeNull(id));
        workspaceObject.put("name", JSONHelper.NormalizeNull(name));
        jsonArray.put(workspaceObject);
    }
}
