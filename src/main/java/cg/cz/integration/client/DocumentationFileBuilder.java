/*
 * Turns a documentation file into output JSON with its name, local creation date, URLs, source and
 * a documentationfolder array that appendDocumentationFolder extends.
 */
package cg.cz.integration.client;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.meddi.dto.DocumentationFileWrapper;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWithOriginWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentationFileBuilder
        extends GenericBuilder
{
    private final JSONArray documentationfolderArray = new JSONArray();

    public DocumentationFileBuilder(DocumentationFileWrapper documentationFile)
    {
        // The array is stored before any folder is appended, so later appends land in the array
        // already placed in json.
        json.put("documentationfolder", documentationfolderArray);
        if (documentationFile.getIntegrationSystem() != null)
        {
            // The file's own JSON sits under a key named after its integration system and is left
            // out when that is null.
            json.put(documentationFile.getIntegrationSystem(), documentationFile.toJson());
        }
        Helper.addUrlToObject(json, documentationFile.getLinksStream(), null);

        json.put("name", documentationFile.getName());
        json.put("dat", JSONHelper.utcToLocalDateTime(documentationFile.getCreatedAt()));
    }

    public void appendDocumentationFolder(DocumentationFolderWithOriginWrapper folder)
    {
        JSONObject jsonObject = new JSONObject();
        if (folder.getIntegrationSystem() != null)
        {
            jsonObject.put(folder.getIntegrationSystem(), folder.getDocumentationFolder().toJson());
        }
        documentationfolderArray.put(jsonObject);
    }

    public void setOrigin(String origin)
    {
        json.put("source", JSONHelper.NormalizeNull(origin));
    }
}
