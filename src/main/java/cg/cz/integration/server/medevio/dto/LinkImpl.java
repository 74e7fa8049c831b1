/*
 * Holds an immutable link that is built in code. The three-argument constructor leaves prac and
 * zam null. toJson writes only href, rel and method, so prac and zam never appear in the JSON even
 * when they are set.
 */
package cg.cz.integration.server.medevio.dto;

import cg.cz.integration.server.dto.Link;

import org.json.JSONObject;

public class LinkImpl implements Link {

    private final String href;
    private final String method;
    private final String rel;
    private final String prac;
    private final String zam;

    @Override
    public String getIntegrationSystem() {
        return null;
    }

    @Override
    public String getHref() {
        return href;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRel() {
        return rel;
    }

    @Override
    public String getPrac() {
        return prac;
    }

    @Override
    public String getZam() {
        return zam;
    }

    @Override
    public void validate() {

    }

    @Override
    public JSONObject toJson() {
        final JSONObject result = new JSONObject();

        result.put("href", href);
        result.put("rel", rel);
        result.put("method", method);

        return result;
    }

    public LinkImpl(String href, String method, String rel) {
        this.href = href;
        this.method = method;
        this.rel = rel;

        this.prac = null;
        this.zam = null;
    }

    public LinkImpl(String href, String method, String rel, String prac, String zam) {
        this.href = href;
        this.method = method;
        this.rel = rel;
        this.prac = prac;
        this.zam = zam;
    }

}
