/*
 * Uploads a document to a patient's records in the remote cloud, choosing between two paths by
 * file name. A file named exactly erecept.xml is converted to prescription JSON and sent as a
 * prescription, and the remote prescription id is linked to the local e-prescription id. Any other
 * file is stored under a timestamped name in a documentation folder, which is created if none
 * matches. Both paths first require a configured user/workplace integration and a linked patient,
 * and both catch every exception into the result, so only validation can throw out of invoke.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IExtendedTenant;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.UploadFileInputWrapper;
import cg.cz.integration.client.UploadFileOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.dto.CreateFileOutputWrapper;
import cg.cz.integration.server.meddi.dto.CreateFolderOutputWrapper;
import cg.cz.integration.server.meddi.dto.CreatePrescriptionOutputWrapper;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationsOutputWrapper;
import cg.cz.integration.server.meddi.dto.UploadFileOutputWrapper;
import cg.cz.integration.server.meddi.posters.support.EreceptTransformer;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFilePoster extends UploadFileInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(UploadFilePoster.class);
    /**
     * The match is exact and case-sensitive: Erecept.xml, or a path ending in erecept.xml, takes
     * the generic path.
     */
    private static final String ERECEPT_FILENAME = "erecept.xml";

    private final IRepository repository;

    private final IMeddiCaller meddiCaller;

    private final IExtendedTenant tenant;
    private final NowGenerator nowGenerator;

    public UploadFilePoster(IRepository repository, IMeddiCaller meddiCaller, IExtendedTenant tenant, JSONObject json, NowGenerator nowGenerator) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.tenant = tenant;
        this.nowGenerator = nowGenerator;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        // Runs outside both try blocks, so an invalid request throws rather than returning an
        // error result.
        validate();

        UploadFileOutputBuilder result;
        if (ERECEPT_FILENAME.equals(getFileName())) {
            result = invokeErecept();
        } else {
            result = invokeGeneric();
        }

        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }

    /**
     * Four remote steps run in order, each checked for status 200 before the next starts: list the
     * folders, find or create the target folder, create the file entry, then upload the content
     * into that entry. A failure stops the chain with a message that carries the remote status.
     */
    private UploadFileOutputBuilder invokeGeneric() {
        UploadFileOutputBuilder result = new UploadFileOutputBuilder();
        try {
            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                    Helper.resolveIntegrationName(tenant), getZam(), getPrac()
            );
            if (!integrationValues.isConfigured()) {
                throw new IllegalStateException("Pracoviště nebo uživatel není správně napojen na systém MEDDI.");
            }

            String patientId = repository.lookupPatientId(
                    Helper.resolveIntegrationName(tenant), getPrac(), getPac()
            );
            if (patientId == null) {
                throw new IllegalStateException("Zvolený pacient není připojen do systému MEDDI.");
            }

            GetDocumentationsOutputWrapper documentations = meddiCaller.documentations(integrationValues, patientId, true);

            if (200 != documentations.getStatusCode()) {
                throw new IllegalStateException(String.format("Selhalo získání výpisu složek pacienta s chybou \"%s\".", documentations.getStatus()));
            }

            // Folder choice by priority: first a folder with the fixed type, else one with the
            // fixed name, else a new folder created with both, so later uploads match it on the
            // first test.
            Optional<DocumentationFolderWrapper> foundFolder = documentations.getDocumentationFolderStream().filter( f -> "CGM".equals(f.getType())).findFirst();

            if (!foundFolder.isPresent()) {
                foundFolder = documentations.getDocumentationFolderStream().filter( f -> "Záznamy".equals(f.getName())).findFirst();
            }

            String folderId;
            if (foundFolder.isPresent()) {
                DocumentationFolderWrapper folderWrapper = foundFolder.get();
                folderId = folderWrapper.getId();
            } else {
                CreateFolderOutputWrapper createFolderResult = meddiCaller.createFolder(integrationValues, patientId, "Záznamy", "CGM");

                if (200 != createFolderResult.getStatusCode()) {
                    throw new IllegalStateException(String.format("Selhalo vytvoření složky pro dokumenty u pacienta s chybou \"%s\".", createFolderResult.getStatus()));
                }
                folderId = createFolderResult.getId();
            }

            // The extension is everything from the last dot: report.v2.pdf splits into report.v2
            // and .pdf. A name without a dot gets an empty extension, and a name such as .pdf
            // gives an empty base.
            String fileName = getFileName();
            String fileNameWithoutExtension;
            String fileNameExtension;
            if(fileName.contains(".")){
                fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
                fileNameExtension = fileName.substring(fileName.lastIndexOf('.'));
            } else {
                fileNameWithoutExtension = fileName;
                fileNameExtension = "";
            }

            // For example, report.pdf becomes report-<14 digits>.pdf, the digits being year
            // through second of the generator's time, so two uploads of the same name within one
            // second get the same final name.
            DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.US);
            LocalDateTime now = nowGenerator.now();
            String nowText = formater.format(now);
            String finalFileName = fileNameWithoutExtension +"-"+ nowText +fileNameExtension;
            CreateFileOutputWrapper createFileResult = meddiCaller.createFile(integrationValues, patientId, folderId, finalFileName);

            if (200 != createFileResult.getStatusCode()) {
                throw new IllegalStateException(String.format("Selhalo vytvoření dokumentu se složce pacienta s chybou \"%s\".", createFileResult.getStatus()));
            }

            String fileId = createFileResult.getFileId();

            String uploadfilecontent = getuploadfilecontent();
            UploadFileOutputWrapper uploadFileResult = meddiCaller.uploadFile(integrationValues, patientId, folderId, fileId, uploadfilecontent);

            if (200 != uploadFileResult.getStatusCode()) {
                throw new IllegalStateException(String.format("Selhalo uložení dokumentu do složky pacienta s chybou \"%s\".", uploadFileResult.getStatus()));
            }

            result.setError(false);
            result.setMessage("File uploaded successfully.");
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        return result;
    }

    /**
     * The prescription path uses no folders: the uploaded XML is turned into prescription JSON and
     * sent with createPrescription, and success requires both status 200 and no error flag.
     */
    private UploadFileOutputBuilder invokeErecept() {
        UploadFileOutputBuilder result = new UploadFileOutputBuilder();
        try {

            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId(
                    Helper.resolveIntegrationName(tenant), getZam(), getPrac()
            );
            if (!integrationValues.isConfigured()) {
                throw new IllegalStateException("Pracoviště nebo uživatel není správně napojen na systém MEDDI.");
            }

            String patientId = repository.lookupPatientId(
                    Helper.resolveIntegrationName(tenant), getPrac(), getPac()
            );
            if (patientId == null) {
                throw new IllegalStateException("Zvolený pacient není připojen do systému MEDDI.");
            }

            // Parsing or conversion failures from the transformer are caught below and reported as
            // an error result.
            JSONObject erecept = EreceptTransformer.toJson(getuploadfilecontent());

            CreatePrescriptionOutputWrapper prescription = meddiCaller.createPrescription(integrationValues, patientId, erecept);
            logger.info(prescription.toString());

            // Comparing through Integer.equals handles a null status code, which simply counts as
            // failure.
            if (new Integer(200).equals(prescription.getStatusCode()) && !prescription.getIsError()) {

                // The e-prescription id is read from the converted JSON and stored with the remote
                // prescription id for this workplace and user, linking the two.
                String ereceptId = EreceptTransformer.getEreceptId(erecept);
                repository.assignPrescription(Helper.resolveIntegrationName(tenant), getPrac(), getZam(), ereceptId, prescription.getPrescriptionId());

                result.setError(false);
                result.setMessage("File uploaded successfully.");
                result.setMeddiPrescription(prescription);
            } else {
                // On failure the response's whole text becomes the message, as the wrapper's
                // toString formats it.
                result.setError(true);
                result.setMessage(prescription.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        return result;
    }
}
