/*
 * Exposes the questionnaires of an API response as a stream of QuestionnaireWrapper, one per
 * object in the top-level "data" array.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetQuestionnairesOutputWrapper extends JsonApiCallResultWrapper {

    public GetQuestionnairesOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    public Stream<QuestionnaireWrapper> getQuestionnaireStream() {
        JSONArray jsonArray = json.optJSONArray("data");
        // Absent or non-array "data" yields an empty stream rather than null.
        return jsonArray != null ? JSONArrays.JSONObjectStream(jsonArray).map(QuestionnaireWrapper::new) : Stream.empty();
    }
}
