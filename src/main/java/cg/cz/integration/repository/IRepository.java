/*
 * Declares the storage operations the integration code calls, most of them scoped by an
 * integration-system name and by the prac, zam and pac identifiers. They cover user tokens and
 * workplace ids, mappings from those identifiers to patient, doctor and prescription ids,
 * patient-import jobs and per-patient update or problem records, a keyed document cache, licence
 * dates and sync state. Every method declares SQLException, so each caller must handle or pass on
 * a failed storage call.
 */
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
    /**
     * Returns the token and workplace id together as IntegrationValues, so a caller can test
     * isConfigured() on the result to see whether both were found.
     */
    IntegrationValues getUserApiKeyAndWorkplaceId(String integrationSystem, String userId, String practicenumber) throws SQLException;
    String getUserApiKey(String integrationSystem, String user) throws SQLException;

    void setUserApiCode(String integrationSystem, String user, String apiCode) throws SQLException;

    String getWorkplaceId(String integrationSystem, String prac) throws SQLException;

    void setWorkplaceId(String integrationSystem, String practicenumber, String zam, String workplaceId) throws SQLException;

    List<JSONObject> getUsedWorkplaceIds(String integrationSystem) throws SQLException;

    List<JSONObject> getUsedDoctors(String integrationSystem) throws SQLException;

    void appendUserInvitation(String integrationSystem, String zam, String zamInvited, String email, String response) throws SQLException;

    String lookupPatientId(String integrationSystem, String practicenumber, String pac) throws SQLException;

    /**
     * Works in batch: it takes an array of patient ids for one workplace and returns a map of
     * JSONObject values, instead of making one lookup call per id.
     */
    Map<String, JSONObject> rlookupPatientIds(String integrationSystem, String workplaceId, String[] patientIds) throws SQLException;

    Map<String, JSONObject> rlookupDoctorIds(String integrationSystem, String[] externalDoctorIds) throws SQLException;

    Map<String, JSONObject> rlookupPracPatientIds(String integrationSystem, String prac, String[] patientIds) throws SQLException;

    int assignPatient(String integrationSystem, String prac, String zam, String pac, String patientId) throws SQLException;

    void setDoctorId(String integrationSystem, String zam, String token, String doctorId) throws SQLException;

    String getAssignedDoctorId(String integrationSystem, String assignedZam) throws SQLException;

    /**
     * Batch form of lookupPatientId: it takes an array of pac values for one practice and returns
     * a map of String values, where lookupPatientId returns a single String.
     */
    Map<String, String> lookupPatientIds(String integrationSystem, String practicenumber, String[] pacs) throws SQLException;

    /**
     * Stores an import job under jobId with its mode, range and invitation flag;
     * commitPatientImport and setPatientProblem both refer to a job by the same jobId.
     */
    void storePatientImport(String integrationSystem, String prac, String zam, String workplaceId, String[] pacs, String jobId, String mode, String range, int invitation) throws SQLException;

    void commitPatientImport(String integrationSystem, String jobId) throws SQLException;

    /**
     * Returns the jobs as PatientImportEntry values, which carry the job id, the pac array, the
     * update time, prac, zam, mode and integration system.
     */
    List<PatientImportEntry> getPatientImportJobs(String integrationSystem) throws SQLException;

    void documentCacheSetDocument(String key, String document) throws SQLException;

    /**
     * Reads a document written by documentCacheSetDocument under the same key; maxAgeMinutes is
     * the age limit the caller supplies for that read.
     */
    String documentCacheGetDocument(String key, int maxAgeMinutes) throws SQLException;

    Long getCountNotImportedJobs(String integrationSystem, String prac, String workplaceId) throws SQLException;

    LocalDateTime getDateLastImportedJobs(String integrationSystem, String prac, String workplaceId) throws SQLException;

    /**
     * Clears by key prefix instead of by one full key, unlike the set and get cache methods, so a
     * single call can cover many entries.
     */
    void documentCacheClearCache(String prefix) throws SQLException;

    int removeUser(String integrationSystem, String prac, String zam, String selectedZam, String tokenHash) throws SQLException;

    String getLicenceProblemDate(String medevio, boolean enabled) throws SQLException;

    void setLicenceDemo(String medevio) throws SQLException;

    String getLicenceOff(String medevio) throws SQLException;

    String getLicenceDemoDate(String medevio) throws SQLException;

    Map<String, JSONObject> getPatientSyncInfos(String integrationSystem) throws SQLException;

    void setAutoUpdate(String integrationSystem, String prac, String zam, int autoupdate) throws SQLException;

    /**
     * Takes the same prac, zam, pac and patient id as assignPatient plus a Timestamp, and returns
     * an int as assignPatient does.
     */
    int setPatientUpdate(String integrationSystem, String prac, String zam, String pac, String patientId, Timestamp updated) throws SQLException;

    /**
     * Takes the identifiers of setPatientUpdate plus the import item and the jobId of the import
     * it belongs to.
     */
    void setPatientProblem(String integrationSystem, String prac, String zam, String pac, String patientId, PatientImportItemOutputWrapper patientImportItem, Timestamp updated, String jobId) throws SQLException;

    List<JSONObject> getPatientProblems(String integrationSystem, String practicenumber) throws SQLException;

    JSONObject getLastImportParameters(String integrationSystem, String practicenumber) throws SQLException;

    Timestamp getLastSyncTime(String integrationSystem, String practicenumber) throws SQLException;

    int assignPrescription(String integrationSystem, String prac, String zam, String ereceptId, String prescriptionId) throws SQLException;

    String lookupPrescriptionId(String integrationSystem, String practicenumber, String ereceptId) throws SQLException;

    List<String> resolveIntegrationSystems(String prac, String zam) throws SQLException;
}
