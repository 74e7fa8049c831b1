/*
 * Workplace detail response builder with setters for name, type and id. Each value is passed
 * through JSONHelper.NormalizeNull before it is stored.
 */
package cg.cz.integration.client;

import cg.cz.support.JSONHelper;

public class WorkplaceDetailOutputBuilder extends GenericOutputBuilder {

    public void setName(String name) {
        json.put("name", JSONHelper.NormalizeNull(name));
    }

    public void setType(String type) {
        json.put("type", JSONHelper.NormalizeNull(type));
    }

    public void setId(String id) {
        json.put("id", JSONHelper.NormalizeNull(id));
    }
}
