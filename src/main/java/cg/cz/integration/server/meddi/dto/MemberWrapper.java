/*
 * Wraps one member entry, exposing its ids, its nested user as a MemberUserWrapper and its "roles"
 * array as a stream of RoleWrapper, through the Member interface.
 */
package cg.cz.integration.server.meddi.dto;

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
        JSONObject jsonObject = json.optJSONObject("user");
        // Null when "user" is absent or not a JSON object, so callers must check before use.
        return jsonObject != null ? new MemberUserWrapper(jsonObject) : null;
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    @Override
    public String getUserId() {
        // "id" and "userId" are separate keys; either returns an empty string when absent.
        return json.optString("userId");
    }

    @Override
    public Stream<Role> getRoleStream() {
        JSONArray jsonArray = json.optJSONArray("roles");
        // Absent or non-array "roles" yields an empty stream; each call builds new RoleWrapper
        // objects lazily.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(RoleWrapper::new) : Stream.empty();
    }
}
