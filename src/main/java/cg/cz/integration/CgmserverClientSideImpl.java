/*
 * Serves AIS function results that arrive inside a client request instead of calling the AIS
 * server. The factory takes the "cgmserver" object from the request and returns null when it is
 * absent, so callers need another ICgmserver for that case. GetUsers returns the carried answer as
 * it is, and GetPacsIV filters the carried answer down to the requested pacs. The other two
 * functions always fail with IOException.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersOutputWrapper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AIS data, ktera s sebou nese pozadavek klienta (AIS dostupny jen z klienta).
 * Pozadavek je nese v objektu "cgmserver" jako odpovedi AIS funkci podle jmena funkce, napr.
 * {"cgmserver":{"GetUsers":{"result":[...]},"GetPacsIV":{"result":[...]}}}.
 */
public class CgmserverClientSideImpl implements ICgmserver {

    private static final String CGMSERVER = "cgmserver";

    private final JSONObject answers;

    private CgmserverClientSideImpl(JSONObject answers) {
        this.answers = answers;
    }

    /**
     * Vrati AIS nad daty z pozadavku, nebo null, pokud je pozadavek nenese.
     */
    public static ICgmserver create(JSONObject inputJson) {
        JSONObject answers = inputJson.optJSONObject(CGMSERVER);
        return answers != null ? new CgmserverClientSideImpl(answers) : null;
    }

    @Override
    public GetUsersOutputWrapper GetUsers(ICgmserverTenantDatabase tenant, GetUsersInputBuilder input) {
        // Ignores the tenant and the input; when no GetUsers answer was carried, null is handed to
        // the wrapper.
        return new GetUsersOutputWrapper(answers.optJSONObject("GetUsers"));
    }

    /**
     * Polozky pozadovanych pacu v poradi pozadavku; pac, ktery pozadavek nenese, ve vystupu chybi.
     */
    @Override
    public GetPacsIVOutputWrapper GetPacsIV(ICgmserverTenantDatabase tenant, GetPacsIVInputBuilder input) {
        GetPacsIVOutputWrapper carried = new GetPacsIVOutputWrapper(answers.optJSONObject("GetPacsIV"));
        JSONArray items = new JSONArray();
        // The input must contain a pacs array, otherwise getJSONArray throws JSONException. The
        // loop walks the requested pacs in request order and keeps the first carried item whose
        // getPac equals the pac's text. Duplicate carried items therefore collapse to one, while a
        // pac requested twice appears twice. Example: a request [7, 3] with carried items for 3, 5
        // and 7 gives the output [7, 3].
        for (Object pac : input.build().getJSONArray("pacs")) {
            carried.getResultStream()
                    .filter(item -> pac.toString().equals(item.getPac()))
                    .findFirst()
                    .ifPresent(item -> items.put(item.toJson()));
        }
        JSONObject result = new JSONObject();
        result.put("result", items);
        return new GetPacsIVOutputWrapper(result);
    }

    @Override
    public GetPacsOutputWrapper GetPacs(ICgmserverTenantDatabase tenant, GetPacsInputBuilder input) throws IOException {
        throw new IOException("Funkce GetPacs není u AIS dat z pozadavku k dispozici.");
    }

    @Override
    public GetUpdatedPacsOutputWrapper GetUpdatedPacs(ICgmserverTenantDatabase tenant, GetUpdatedPacsInputBuilder input) throws IOException {
        throw new IOException("Funkce GetUpdatedPacs není u AIS dat z pozadavku k dispozici.");
    }
}
