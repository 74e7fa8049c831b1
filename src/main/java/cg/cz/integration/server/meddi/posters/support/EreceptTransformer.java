/*
 * Decodes a Base64-encoded eRecept XML upload into an org.json object and reads the document ID
 * from it. toJson turns the bytes into UTF-8 text, converts the XML with XML.toJSONObject, logs
 * the pretty-printed result and returns an object parsed back from that same text. getEreceptId
 * expects the top-level Doklad element of such an object.
 */
package cg.cz.integration.server.meddi.posters.support;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EreceptTransformer {

    private static final Logger logger = LoggerFactory.getLogger(EreceptTransformer.class);

    // Vysvětlení pojmu:
    // indentFactor the number of spaces to add to each level of indentation toString(indentFactor)
    private static final int PRETTY_PRINT_INDENT_FACTOR = 2;

    public static JSONObject toJson(String uploadfilecontent) {

        JSONObject obj = null;
        try {
            // Any failure from here on, from invalid Base64 to malformed XML, is caught below and
            // rethrown as an IllegalArgumentException that keeps the cause.
            byte[] decoded = Base64.getDecoder().decode(uploadfilecontent);
            String ereceptXmlText = new String(decoded, StandardCharsets.UTF_8);

            JSONObject xmlJSONObj = XML.toJSONObject(ereceptXmlText);
            String content = xmlJSONObj.toString(PRETTY_PRINT_INDENT_FACTOR);
            logger.info(String.format("erecept-json: %s", content));

            JSONTokener jsonTokener = new JSONTokener(content);
            obj = new JSONObject(jsonTokener);

        } catch (Exception ex) {
            logger.error("Failed to parse JSON File: {}", uploadfilecontent);
            throw new IllegalArgumentException(String.format("Soubor eReceptu nelze načíst: %s", ex.getMessage()), ex);
        }

        JSONObject result = obj == null ? new JSONObject() : obj;
        return result;
    }

    public static String getEreceptId(JSONObject erecept) {
        String ereceptId = null;
        // optJSONObject gives null when Doklad is missing or not an object, so the result stays
        // null; a missing ID_Dokladu gives an empty string instead.
        final JSONObject doklad = erecept.optJSONObject("Doklad");
        if (doklad instanceof JSONObject) {
            ereceptId = doklad.optString("ID_Dokladu");
        }

        return ereceptId;
    }
}
