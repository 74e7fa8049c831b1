/*
 * Calendar response builder that adds a url key passed through JSONHelper.NormalizeNull.
 */
package cg.cz.integration.client;

import cg.cz.support.JSONHelper;

public class OpenCalendarOutputBuilder extends GenericOutputBuilder {

    public void setUrl(String url) {
        json.put("url", JSONHelper.NormalizeNull(url));
    }
}
