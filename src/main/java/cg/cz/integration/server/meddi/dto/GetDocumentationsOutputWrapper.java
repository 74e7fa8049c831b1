/*
 * Exposes the documentation folders of an API response as a stream of DocumentationFolderWrapper,
 * one per object in the top-level "data" array.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetDocumentationsOutputWrapper extends JsonApiCallResultWrapper {

    public GetDocumentationsOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    public Stream<DocumentationFolderWrapper> getDocumentationFolderStream() {
        JSONArray jsonArray = json.optJSONArray("data");
        // Absent or non-array "data" yields an empty stream; each call returns a new stream over
        // the same array.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(DocumentationFolderWrapper::new) : Stream.empty();
    }
}
