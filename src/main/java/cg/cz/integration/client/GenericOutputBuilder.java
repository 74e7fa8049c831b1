/*
 * Base response builder that writes the error, message and statusCode keys into the inherited json
 * object. fromException sets error to true and stores the exception message through setMessage.
 */
package cg.cz.integration.client;

import cg.cz.integration.GenericBuilder;
import cg.cz.support.JSONHelper;

public class GenericOutputBuilder extends GenericBuilder {

    public void setError(boolean error) {
        json.put("error", error);
    }

    public void setMessage(String message) {
        json.put("message", JSONHelper.NormalizeNull(message));
    }

    public void fromException(Exception ex) {
        setError(true);
        setMessage(ex.getMessage());
    }

    /**
     * Integrační server vrátí tuto hodnotu jako HTTP status odpovědi.
     */
    public void setStatusCode(Integer statusCode) {
        // A null statusCode removes the key, because org.json put with a null value deletes the
        // entry.
        json.put("statusCode", statusCode);
    }
}
