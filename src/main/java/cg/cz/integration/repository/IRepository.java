package cg.cz.integration.repository;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IRepository {
    IntegrationValues getUserApiKeyAndWorkplaceId(String integrationSystem, String origin, String system) throws SQLException;
    String getUserApiKey(String integrationSystem, String user) throws SQLException;

    void setUserApiCode(String integrationSystem, String user, String apiCode) throws SQLException;

    String getWorkplaceId(String integrationSystem, String user) throws SQLException;

    void setWorkplaceId(String integrationSystem, String user, String workplace, String doctorIds) throws SQLException;

    List<JSONObject> getUsedWorkplaceIds(String integrationSystem) throws SQLException;

    List<JSONObject> getUsedDoctors(String integrationSystem) throws SQLException;

    void appendUserInvitation(String integrationSystem, String userId, String email, String claims, String status) throws SQLException;

    String lookupPatientId(String integrationSystem, String origin, String system) throws SQLException;

    Map<String, JSONObject> rlookupPatientIds(String integrationSystem, String origin, String[] system) throws SQLException;

    Map<String, JSONObject> rlookupDoctorIds(String integrationSystem, String[] externalDoctorIds) throws SQLException;

    Map<String, JSONObject> rlookupPracPatientIds(String integrationSystem, String userId, String[] externalIds) throws SQLException;

    int assignPatient(String integrationSystem, String origin, String system, String practiceId, String targetSystem) throws SQLException;

    void setDoctorId(String integrationSystem, String origin, String targetSystem, String practiceId) throws SQLException;

    String getAssignedDoctorId(String integrationSystem, String externalId) throws SQLException;

    Map<String, String> lookupPatientIds(String integrationSystem, String origin, String[] system) throws SQLException;

    void storePatientImport(String id, String integrationSystem, String origin, String doctorId, String[] system, String prac, String zam, String mode, int commit) throws SQLException;

    void commitPatientImport(String id, String login) throws SQLException;

    List<PatientImportEntry> getPatientImportJobs(String integrationSystem) throws SQLException;

    void documentCacheSetDocument(String key, String document) throws SQLException;

    String documentCacheGetDocument(String key, int expiry_ms) throws SQLException;

    Long getCountNotImportedJobs(String integrationSystem, String id, String doctorId) throws SQLException;

    LocalDateTime getDateLastImportedJobs(String integrationSystem, String key, String doctorId) throws SQLException;

    void documentCacheClearCache(String key) throws SQLException;

    int removeUser(String system, String patientId, String doctorId, String specifier, String externalId) throws SQLException;

    String getLicenceProblemDate(String medevio, boolean enabled) throws SQLException;

    void setLicenceDemo(String medevio) throws SQLException;

    String getLicenceOff(String medevio) throws SQLException;

    String getLicenceDemoDate(String medevio) throws SQLException;

    Map<String, JSONObject> getPatientSyncInfos(String integrationSystem) throws SQLException;

    void setAutoUpdate(String integrationSystem, String user, String externalId, int enabled) throws SQLException;

    int setPatientUpdate(String integrationSystem, String id, String externalId, String selectedWorkplaceId, String doctorId, Timestamp syncTime) throws SQLException;

    void setPatientProblem(String integrationSystem, String id, String externalId, String selectedWorkplaceId, String doctorId, PatientImportItemOutputWrapper output, Timestamp syncTime, String message) throws SQLException;

    List<JSONObject> getPatientProblems(String integrationSystem, String user) throws SQLException;

    JSONObject getLastImportParameters(String integrationSystem, String user) throws SQLException;

    Timestamp getLastSyncTime(String integrationSystem, String user) throws SQLException;

    int assignPrescription(String medevio, String origin, String prescriptionId, String targetSystem, String target) throws SQLException;

    String lookupPrescriptionId(String medevio, String origin, String prescriptionId) throws SQLException;

    List<String> resolveIntegrationSystems(String username, String selectedWorkplaceId) throws SQLException;
}
