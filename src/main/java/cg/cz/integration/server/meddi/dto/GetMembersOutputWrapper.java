/*
 * Exposes the members of an API response through GetMembersOutput, turning each object in the
 * top-level "data" array into a MemberWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.GetMembersOutput;
import cg.cz.integration.server.dto.Member;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetMembersOutputWrapper extends JsonApiCallResultWrapper implements GetMembersOutput {

    public GetMembersOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    @Override
    public Stream<Member> getMemberStream() {
        JSONArray jsonArray = json.optJSONArray("data");
        // Absent or non-array "data" yields an empty stream; MemberWrapper objects are made
        // lazily, one per array object, on each new stream.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(MemberWrapper::new) : Stream.empty();
    }
}
