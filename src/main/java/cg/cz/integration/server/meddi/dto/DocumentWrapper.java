/*
 * Reads a document JSON object on demand. It exposes the links and the items as lazy wrapper
 * streams, the creation time and type as text, and a title taken from a nested path. Missing
 * arrays give empty streams and missing plain strings give "".
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.server.dto.Link;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentWrapper extends GenericInputWrapper {
    public DocumentWrapper(JSONObject json) {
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

    public Stream<DocumentItemWrapper> getItemsStream() {
        JSONArray jsonArray = json.optJSONArray("items");
        Stream<DocumentItemWrapper> result;
        if (jsonArray!=null) {
            // Each object in "items" becomes a DocumentItemWrapper, created only as the stream is
            // consumed.
            result = JSONArrays.JSONObjectStream(jsonArray).map(DocumentItemWrapper::new);
        } else {
            result = Stream.<DocumentItemWrapper>empty();
        }
        return result;
    }


    public String getCreatedAt() {
        return json.optString("createdAt");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        String result=null;
        // Uses a JSON Pointer lookup: {"title":{"extra":{"text":"Report"}}} gives "Report". If any
        // level is missing, the result is null rather than an empty string.
        Object text = json.optQuery("/title/extra/text");
        if (text!=null) {
            result=text.toString();
        }
        return result;
    }

    public String getIntegrationSystem() {
        return "meddi";
    }
}
