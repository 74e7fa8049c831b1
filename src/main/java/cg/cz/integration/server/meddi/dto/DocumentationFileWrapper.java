/*
 * Reads a documentation file's JSON on demand. Links come as a LinkWrapper stream that is empty
 * when the array is missing. Name and creation time are returned as text, "" when absent, and the
 * integration-system tag is fixed.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Link;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentationFileWrapper extends GenericInputWrapper {
    public DocumentationFileWrapper(JSONObject json) {
        super(json);
    }

    public Stream<Link> getLinksStream() {
        JSONArray jsonArray = json.optJSONArray("links");
        Stream<Link> result;
        if (jsonArray!=null) {
            result = JSONArrays.JSONObjectStream(jsonArray).map(LinkWrapper::new);
        } else {
            result = Stream.<Link>empty();
        }
        return result;
    }

    public String getName() {
        return json.optString("name");
    }

    public String getCreatedAt() {
        return json.optString("createdAt");
    }

    public String getIntegrationSystem() {
        return "meddi";
    }
}
