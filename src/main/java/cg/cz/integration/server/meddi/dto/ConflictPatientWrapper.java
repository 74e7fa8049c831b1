/*
 * Wraps a JSON object holding a nested user and a list of links, reading both on demand. The user
 * is returned as a PatientUserWrapper and the links as a lazy LinkWrapper stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.integration.server.dto.ConflictPatient;
import cg.cz.integration.server.dto.Link;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConflictPatientWrapper extends GenericWrapper implements ConflictPatient {
    public ConflictPatientWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public PatientUserWrapper getUser() {
        // A missing "user" value, or one that is not an object, gives null, so callers must check
        // the result before using it.
        JSONObject userObject = json.optJSONObject("user");
        PatientUserWrapper result;
        if (userObject!=null) {
            result = new PatientUserWrapper(userObject);
        } else {
            result=null;
        }
        return result;
    }

    @Override
    public Stream<Link> getLinksStream() {
        // Links are wrapped one at a time as the stream is consumed; a missing array gives an
        // empty stream.
        JSONArray jsonArray = json.optJSONArray("links");
        Stream<Link> result;
        if (jsonArray!=null) {
            result = JSONArrays.JSONObjectStream(jsonArray).map(LinkWrapper::new);
        } else {
            result=Stream.<Link>empty();
        }
        return result;
    }

}
