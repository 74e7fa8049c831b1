/*
 * Wraps an HTTP response as a JSON view together with its status code. The constructor parses the
 * payload first and rethrows any IOException recorded in the response. It then rejects status
 * codes outside the accepted set with an IOException, so every constructed instance holds an
 * accepted status. Subclasses widen that set by overriding getAcceptableStatusCodes.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.common.ResponseWithStatus;
import cg.cz.integration.server.dto.JsonApiCallResult;
import cg.cz.support.JSONHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Výsledek volání JSON API: tělo odpovědi (pole je v klíči "result") a HTTP status.
 * Přijímá jen 200 a kódy z getAcceptableStatusCodes(), jinak vyhodí IOException.
 */
public class JsonApiCallResultWrapper extends GenericInputWrapper implements JsonApiCallResult {

    private final int statusCode;

    public JsonApiCallResultWrapper(ResponseWithStatus response) throws IOException {
        // Java requires the super call to come first, so parsing runs in a static helper before
        // statusCode is assigned.
        super(parsePayload(response));
        this.statusCode = response.getStatusCode();

        if (!isAcceptableStatusCode(statusCode)) {
            throw new IOException(String.format("Neočekávaná odpověď serveru. HTTP %d: %s", statusCode, response.getPayload()));
        }
    }

    private static JSONObject parsePayload(ResponseWithStatus response) throws IOException {
        if (response.getIoException() != null) {
            throw response.getIoException();
        }

        final String payload = response.getPayload();
        JSONObject result;
        try {
            result = JSONHelper.parseStringToJson(payload);
        } catch (JSONException ex) {
            // A payload that JSONHelper cannot parse as JSON is kept as text, for example
            // producing {"result": "Bad Gateway"}.
            result = new JSONObject();
            result.put("result", payload);
        }
        return result;
    }

    private boolean isAcceptableStatusCode(int code) {
        // Example: with accepted codes {404, 409}, a 409 passes and a 500 fails, while 200 always
        // passes.
        boolean result = code == HttpURLConnection.HTTP_OK;
        for (int acceptable : getAcceptableStatusCodes()) {
            result = result || code == acceptable;
        }
        return result;
    }

    /**
     * Kódy přijaté navíc k 200 (např. 404, 409).
     */
    protected int[] getAcceptableStatusCodes() {
        return new int[0];
    }

    @Override
    public Integer getStatusCode() {
        return statusCode;
    }

    @Override
    public String getStatus() {
        return String.valueOf(statusCode);
    }

    @Override
    public Boolean getIsError() {
        // Any accepted status other than 200 counts as an error, for example an accepted 404.
        return statusCode != HttpURLConnection.HTTP_OK;
    }

    @Override
    public JSONObject getError() {
        JSONObject result = null;
        if (getIsError()) {
            // Returns the nested error object when one is present and otherwise the whole body. It
            // returns null for status 200.
            result = json.optJSONObject("error");
            if (result == null) {
                result = json;
            }
        }
        return result;
    }
}
