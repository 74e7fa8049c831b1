/*
 * Read-only view of a clinic member. The user view and both id accessors read the same JSON
 * object, and any role entries are wrapped as Role views.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Member;
import cg.cz.integration.server.dto.MemberUser;
import cg.cz.integration.server.dto.Role;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberWrapper extends GenericInputWrapper implements Member {

    public MemberWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public MemberUser getUser() {
        // A new wrapper over this same JSON object is returned on each call, so user fields and
        // member fields come from one level.
        MemberUserWrapper result = new MemberUserWrapper(json);
        return result;
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getUserId() {
        // Same key as getId, so the member id and the user id are always equal.
        return json.optString("id");
    }

    @Override
    public Stream<Role> getRoleStream() {
        final Stream<Role> result;

        // A missing or non-array "roles" gives an empty stream instead of null.
        JSONArray jsonArray = json.optJSONArray("roles");
        if (jsonArray != null) {
            result = JSONArrays.JSONObjectStream(jsonArray).map(RoleWrapper::new);
        } else {
            result = Stream.empty();
        }
        return result;
    }

}
