/*
 * Request view for auto update whose getAutoUpdate yields 0 when autoupdate is missing or not a
 * number.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class SetAutoUpdateInputWrapper extends GenericInputWrapper {

    public SetAutoUpdateInputWrapper(JSONObject json) {
        super(json);
    }

    public int getAutoUpdate() {
        final int result = json.optInt("autoupdate", 0);
        return result;
    }
}
