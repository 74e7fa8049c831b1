/*
 * Pairs a documentation folder with the source string it came from, and forwards the id and
 * parent-id lookups to the folder. Both fields are set once at construction; a null folder makes
 * the forwarding getters throw.
 */
package cg.cz.integration.server.meddi.dto;

public class DocumentationFolderWithOriginWrapper {
    private final DocumentationFolderWrapper documentationFolder;
    private final String source;

    public DocumentationFolderWrapper getDocumentationFolder() {
        return documentationFolder;
    }

    public String getSource() {
        return source;
    }

    public DocumentationFolderWithOriginWrapper(DocumentationFolderWrapper documentationFolder, String source) {
        this.documentationFolder = documentationFolder;
        this.source = source;
    }

    public String getId() {
        String result = documentationFolder.getId();
        return result;
    }

    public String getParentDocumentationFolderId() {
        String result = documentationFolder.getParentDocumentationFolderId();
        return result;
    }

    public String getIntegrationSystem() {
        return "meddi";
    }

}
