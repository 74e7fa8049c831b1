/*
 * Reads the validation errors of one bulk-import item answered with status 400. It turns the
 * errors array into a stream of ErrorWrapper objects, each of which exposes its message.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data položky hromadného importu se stavem 400: {@code {"errors":[{path,message}]}}.
 */
public class ImportPatientsBadRequestOutputWrapper extends GenericWrapper {

    public ImportPatientsBadRequestOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<ErrorWrapper> getErrorStream() {
        JSONArray array = json.optJSONArray("errors");
        Stream<ErrorWrapper> result;
        // A missing errors key, or one that is not an array, gives an empty stream instead of
        // null, so callers can consume the stream without a check.
        if (array != null) {
            result = JSONArrays.JSONObjectStream(array).map(ErrorWrapper::new);
        } else {
            result = Stream.<ErrorWrapper>empty();
        }
        return result;
    }

    public static class ErrorWrapper extends GenericWrapper {
        public ErrorWrapper(JSONObject json) {
            super(json);
        }

        public String getMessage() {
            // Returns an empty string when the message key is absent.
            return json.optString("message");
        }
    }
}
