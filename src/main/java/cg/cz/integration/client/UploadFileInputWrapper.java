/*
 * Request view for a file upload that reads the target pac, the file name and the file content
 * string. Each one is an empty string when its key is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class UploadFileInputWrapper extends GenericInputWrapper {

    public UploadFileInputWrapper(JSONObject json) {
        super(json);
    }

    public String getPac() {
        final String result = json.optString("pac");
        return result;
    }

    public String getFileName() {
        final String result = json.optString("filename");
        return result;
    }

    public String getuploadfilecontent() {
        final String result = json.optString("uploadfilecontent");
        return result;
    }
}
