/*
 * Base request view that reads the shared prac and zam keys from the wrapped JSON, each as an
 * empty string when absent. validate does nothing here, so it accepts any input.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.dto.GenericInput;

import org.json.JSONObject;

public class GenericInputWrapper extends GenericWrapper implements GenericInput {

    public GenericInputWrapper(JSONObject json) {
        super(json);
    }

    @Override
    public String getPrac() {
        final String result = json.optString("prac");
        return result;
    }

    @Override
    public String getZam() {
        final String result = json.optString("zam");
        return result;
    }

    @Override
    public void validate() {
    }
}
