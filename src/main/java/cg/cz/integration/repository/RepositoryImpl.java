/*
 * Stores and reads integration settings, user API tokens, workplace and doctor ids, patient and
 * prescription links, patient import jobs, licence dates and a keyed document cache through JDBC.
 * Most public methods borrow a connection from the DataSource and pass it to an IStatements
 * implementation, which runs the queries. The connection is closed when the try-with-resources
 * block ends. Where a method reads and then writes, or replaces one link with another, it switches
 * the connection to serializable isolation with auto-commit off and commits once all steps have
 * run. Several write paths first resolve the workplace id for a practice number and skip the write
 * when none is stored.
 */
package cg.cz.integration.repository;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.common.MeddiHelper;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;
import cg.cz.support.LoggingHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IRepository as a thin layer over IStatements. This class decides connection scope and
 * transaction boundaries, while the statement object holds the query logic. No connection is kept
 * between calls, so instances hold no per-request state.
 */
public class RepositoryImpl implements IRepository {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryImpl.class);

    /**
     * Source of a fresh connection for each call. Every use sits in a try-with-resources block, so
     * a connection is closed even when a statement throws.
     */
    private final DataSource ds;
    /**
     * Query object every method delegates to. It always receives the caller's open connection, so
     * isolation level and auto-commit settings made here apply to its statements.
     */
    private final IStatements statements;

    /**
     * The statement object is built here from the given NowGenerator and is never supplied from
     * outside. Code that needs the current time inside queries therefore depends on the generator
     * passed to this constructor.
     */
    public RepositoryImpl(final DataSource ds, final NowGenerator nowGenerator) {
        this.ds = ds;
        // Only the NowGenerator is handed on; the DataSource stays in this class, which owns all
        // connection handling.
        this.statements = new Statements(nowGenerator);
    }

    @Override
    public IntegrationValues getUserApiKeyAndWorkplaceId(final String integrationSystem, final String userId, final String practicenumber) throws SQLException {
        // Both lookups below share one connection but no explicit transaction. Each runs under the
        // connection's default auto-commit setting.
        IntegrationValues result;
        try (Connection con = ds.getConnection()) {
            // The API key is looked up by user id and the workplace id by practice number, so the
            // two values can come from different records. Either may be null if the statement
            // finds nothing.
            final String apiKey = this.statements.getUserApiKey(con, integrationSystem, userId);
            final String workplaceId = this.statements.getWorkplaceId(con, integrationSystem, practicenumber);
            // The integration system name is copied into the result as passed in, next to the two
            // looked-up values.
            result = new IntegrationValues(integrationSystem, apiKey, workplaceId);
        }
        return result;
    }

    @Override
    public String getUserApiKey(final String integrationSystem, final String userId) throws SQLException {
        String result;
        try (Connection con = ds.getConnection()) {
            result = this.statements.getUserApiKey(con, integrationSystem, userId);
        }
        return result;
    }

    @Override
    public void setUserApiCode(final String integrationSystem, final String userId, final String token) throws SQLException {
        // The token is masked by LoggingHelper before logging. A null token is logged as null
        // without calling the helper.
        logger.info(String.format("+setUserApiCode|%s|%s|%s", integrationSystem, userId,
                null == token ? null : LoggingHelper.anonymizeUserToken(token)));
        try (Connection con = ds.getConnection()) {
            // A null or empty token removes the stored key. The check runs on the untrimmed value,
            // so a token of only spaces does not count as empty: it is trimmed to an empty string
            // and stored through the set branch.
            if (null == token || "".equals(token)) {
                this.statements.removeUserApiKey(con, integrationSystem, userId);
            } else {
                // The token is trimmed before hashing so that surrounding whitespace does not
                // change the stored value. For example, " abc " and "abc" both store "abc" and the
                // same hash. setDoctorId derives its hash the same way.
                final String trimmedToken = token.trim();
                // sha256Hex returns the SHA-256 digest as a 64-character lowercase hex string.
                // Both the plain token and this hash are passed to the statement.
                final String tokenHash = DigestUtils.sha256Hex(trimmedToken);
                this.statements.setUserApiKey(con, integrationSystem, userId, trimmedToken, tokenHash);
            }
        }
        logger.info(String.format("-setUserApiCode|%s|%s|%s", integrationSystem, userId,
                null == token ? null : LoggingHelper.anonymizeUserToken(token)));
    }

    @Override
    public void setDoctorId(final String integrationSystem, final String zam, final String token, final String doctorId) throws SQLException {
        // Unlike setUserApiCode, token is passed to the masking helper here without a null check.
        logger.info(String.format("+setDoctorId|%s|%s|%s|%s",
                integrationSystem,
                zam,
                LoggingHelper.anonymizeUserToken(token),
                doctorId));
        try (Connection con = ds.getConnection()) {
            // trim is called on token without a null check, so token must be non-null or a
            // NullPointerException is thrown before any statement runs. The hash is computed
            // exactly as in setUserApiCode, so it matches the hash stored there for the same
            // trimmed token.
            final String trimmedToken = token.trim();
            final String tokenHash = DigestUtils.sha256Hex(trimmedToken);
            // A null or empty doctorId removes the doctor link found by token hash alone. A
            // non-empty one is stored with zam, token hash and doctor id.
            if (null == doctorId || "".equals(doctorId)) {
                this.statements.removeDoctorId(con, integrationSystem, tokenHash);
            } else {
                this.statements.setDoctorId(con, integrationSystem, zam, tokenHash, doctorId);
            }
        }
        logger.info(String.format("-setDoctorId|%s|%s|%s|%s",
                integrationSystem,
                zam,
                LoggingHelper.anonymizeUserToken(token),
                doctorId));
    }

    @Override
    public void setAutoUpdate(final String integrationSystem, final String prac, final String zam, final int autoupdate) throws SQLException {
        // Holds the int returned by the statement. It is only logged on exit and never returned to
        // the caller.
        int result = 0;
        logger.info(String.format("+setAutoUpdate|%s|%s|%s|%d", integrationSystem, prac, zam, autoupdate));
        try (Connection con = ds.getConnection()) {
            // Passes the practice number, zam and the int flag straight through. No range check is
            // made on autoupdate here.
            result = this.statements.setAutoupdate(con, integrationSystem, prac, zam, autoupdate);
        }
        logger.info(String.format("-setAutoUpdate|%s|%s|%s|%d|%d", integrationSystem, prac, zam, autoupdate, result));
    }

    @Override
    public String getAssignedDoctorId(final String integrationSystem, final String assignedZam) throws SQLException {
        String result;
        try (Connection con = ds.getConnection()) {
            // Looks up the doctor id by integration system and the assigned zam only. No token or
            // practice number takes part.
            result = this.statements.getAssignedDoctorId(con, integrationSystem, assignedZam);
        }
        return result;
    }

    @Override
    public String getWorkplaceId(final String integrationSystem, final String prac) throws SQLException {
        String result;
        try (Connection con = ds.getConnection()) {
            // Same workplace lookup that assignPatient, assignPrescription, setPatientUpdate and
            // setPatientProblem run before writing. A null or empty result here makes those
            // methods skip their writes.
            result = this.statements.getWorkplaceId(con, integrationSystem, prac);
        }
        return result;
    }

    @Override
    public List<JSONObject> getUsedWorkplaceIds(final String integrationSystem) throws SQLException {
        List<JSONObject> result;
        try (Connection con = ds.getConnection()) {
            // Returns the statement's list as is. Its JSONObject fields are defined by the
            // statement, not by this class.
            result = this.statements.getUsedWorkplaceIds(con, integrationSystem);
        }
        return result;
    }

    @Override
    public List<JSONObject> getUsedDoctors(final String integrationSystem) throws SQLException {
        List<JSONObject> result;
        try (Connection con = ds.getConnection()) {
            // Returns the statement's list of JSONObjects for the integration system unchanged.
            result = this.statements.getUsedDoctors(con, integrationSystem);
        }
        return result;
    }

    @Override
    public List<JSONObject> getPatientProblems(final String integrationSystem, final String practicenumber) throws SQLException {
        List<JSONObject> result;
        try (Connection con = ds.getConnection()) {
            // Returns the statement's list of JSONObjects for the practice number unchanged.
            // setPatientProblem is the write path for the same kind of data in this class.
            result = this.statements.getPatientProblems(con, integrationSystem, practicenumber);
        }
        return result;
    }

    @Override
    public JSONObject getLastImportParameters(final String integrationSystem, final String practicenumber) throws SQLException {
        // Entry and exit lines use a plus and a minus prefix, as in the other logged methods. A
        // missing minus line in the log means the statement threw.
        logger.info(String.format("+getLastImportParameters|%s|%s", integrationSystem, practicenumber));
        JSONObject result;
        try (Connection con = ds.getConnection()) {
            // Returns the statement's JSONObject unchanged. Whether it can be null when nothing is
            // found depends on the statement.
            result = this.statements.getLastImportParameters(con, integrationSystem, practicenumber);
        }
        logger.info(String.format("-getLastImportParameters|%s|%s", integrationSystem, practicenumber));
        return result;
    }

    @Override
    public Timestamp getLastSyncTime(final String integrationName, final String practicenumber) throws SQLException {
        Timestamp result;
        try (Connection con = ds.getConnection()) {
            // Returns the statement's timestamp unchanged for the given integration name and
            // practice number.
            result = this.statements.getLastSyncTime(con, integrationName, practicenumber);
        }
        return result;
    }

    @Override
    public void appendUserInvitation(
            final String integrationSystem,
            final String zam,
            final String zamInvited,
            final String email,
            final String response) throws SQLException {
        // Logs zamInvited, email and the full response text. The inviting zam is not logged.
        logger.info(String.format("+appendUserInvitation|%s|%s|%s|%s",
                integrationSystem,
                zamInvited,
                email,
                response));

        try (Connection con = ds.getConnection()) {
            // Pulls the workplace id and user id out of the raw invitation response through
            // MeddiHelper. Both are stored next to the full response in one insert.
            final String workplaceId = MeddiHelper.extractIdFromInvitationResult(response, "workplaceId");
            final String userId = MeddiHelper.extractIdFromInvitationResult(response, "userId");

            // The response is inserted as received, after the two ids have been taken from it.
            this.statements.insertUserInvitation(con, integrationSystem, zam, zamInvited, email, workplaceId, userId, response);
        }
        logger.info(String.format("-appendUserInvitation|%s|%s|%s|%s",
                integrationSystem,
                zamInvited,
                email,
                response));
    }

    @Override
    public void setWorkplaceId(final String integrationSystem, final String practicenumber, final String zam, final String workplaceId) throws SQLException {
        try (Connection con = ds.getConnection()) {
            // A null or empty workplaceId unsets the link for the practice number in a single
            // auto-committed statement. The serializable transaction below is used only for the
            // assign branch.
            if (null == workplaceId || "".equals(workplaceId)) {
                this.statements.unsetWorkplaceId(con, integrationSystem, practicenumber);
            } else {
                // The isolation level is set before auto-commit is turned off. Both settings apply
                // to the two statements that follow.
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

                con.setAutoCommit(false);

                // Runs first with the workplace id alone, before setWorkplaceId links that id to
                // this practice number and zam. Inside one transaction, other connections see both
                // changes together at commit.
                this.statements.removeWorkplaceId(con, integrationSystem, workplaceId);

                this.statements.setWorkplaceId(con, integrationSystem, practicenumber, zam, workplaceId);

                // Commit is reached only if both statements succeed. On an exception the
                // connection is closed without this commit.
                con.commit();
            }
        }
    }

    @Override
    public void setLicenceDemo(final String integrationSystem) throws SQLException {
        try (Connection con = ds.getConnection()) {
            // Serializable isolation makes the read below and the conditional insert act as one
            // step against other callers doing the same.
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

            con.setAutoCommit(false);

            // Only a null result triggers the insert. Any stored value, even an empty string,
            // leaves the record unchanged.
            String licenceDemoDate = this.statements.getLicenceDemoDate(con, integrationSystem);
            if (null == licenceDemoDate) {
                this.statements.insertLicenceDemoDate(con, integrationSystem);
            }

            // Commit runs on both paths, even when no insert happened.
            con.commit();
        }
    }

    @Override
    public int assignPrescription(
            final String integrationSystem,
            final String prac,
            final String zam,
            final String ereceptId,
            final String prescriptionId) throws SQLException {
        // Stays 0 when the practice has no workplace id. In that case nothing is written, but the
        // commit below still runs.
        int result = 0;
        try (Connection con = ds.getConnection()) {
            // Auto-commit is turned off before the isolation level is set. This order differs from
            // setWorkplaceId, but both settings are in place before the first statement.
            con.setAutoCommit(false);

            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

            final String workplaceId = this.statements.getWorkplaceId(con, integrationSystem, prac);
            // The workplace id is read inside the same serializable transaction as the writes that
            // depend on it.
            if (null != workplaceId && !"".equals(workplaceId)) {
                // An empty or null prescriptionId removes the link for this ereceptId in the
                // workplace. The method then returns removePrescriptionId's result.
                if (null == prescriptionId || "".equals(prescriptionId)) {
                    result = this.statements.removePrescriptionId(con, integrationSystem, ereceptId, workplaceId);
                    logger.info(String.format("assignPrescription: Ais ereceptIdientu ereceptId:%s byla odebrána ve workplaceid:%s vazba na MEDDI ereceptIdienta.", ereceptId, workplaceId));
                } else {
                    // Clears whatever entry in this workplace holds the prescriptionId before it
                    // is assigned to ereceptId below, so the unassign and the new assignment
                    // commit together. The count here is only used to decide whether to log.
                    final int unassignPrescriptionIdResult = this.statements.unassignPrescriptionId(con, integrationSystem, workplaceId, prescriptionId);
                    if (unassignPrescriptionIdResult > 0) {
                        logger.info(String.format("assignPrescription: Meddi ereceptIdient ve workplaceid:%s s patientid:%s byl odpojen.",
                                workplaceId,
                                prescriptionId));
                    }
                    // The returned value comes from this call, not from the unassign step.
                    result = this.statements.setPrescriptionId(con, integrationSystem, zam, ereceptId, workplaceId, prescriptionId);
                    logger.info(String.format("assignPrescription: Ais ereceptIdient ereceptId:%s byl přiřazen ve workplaceid:%s na MEDDI ereceptIdienta patientid:%s.",
                            ereceptId,
                            workplaceId,
                            prescriptionId));
                }
            }
            con.commit();
        }
        return result;
    }

    @Override
    public int assignPatient(
            final String integrationSystem,
            final String prac,
            final String zam,
            final String pac,
            final String patientId) throws SQLException {
        // Stays 0 when no workplace id is stored for prac. Same flow as assignPrescription,
        // applied to patient links keyed by pac.
        int result = 0;
        try (Connection con = ds.getConnection()) {
            con.setAutoCommit(false);

            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

            final String workplaceId = this.statements.getWorkplaceId(con, integrationSystem, prac);
            if (null != workplaceId && !"".equals(workplaceId)) {
                // A null or empty patientId drops the link for pac in this workplace instead of
                // setting one.
                if (null == patientId || "".equals(patientId)) {
                    result = this.statements.removePatientId(con, integrationSystem, pac, workplaceId);
                    logger.info(String.format("assignPatient: Ais pacientu pac:%s byla odebrána ve workplaceid:%s vazba na MEDDI pacienta.", pac, workplaceId));
                } else {
                    // Clears the patientId from any entry in this workplace before linking it to
                    // pac, so both changes share one transaction. The count is only logged when
                    // above zero.
                    final int unassignPatientIdResult = this.statements.unassignPatientId(con, integrationSystem, workplaceId, patientId);
                    if (unassignPatientIdResult > 0) {
                        logger.info(String.format("assignPatient: Meddi pacient ve workplaceid:%s s patientid:%s byl odpojen.",
                                workplaceId,
                                patientId));
                    }
                    // The method's return value is setPatientId's result. The unassign count does
                    // not add to it.
                    result = this.statements.setPatientId(con, integrationSystem, zam, pac, workplaceId, patientId);
                    logger.info(String.format("assignPatient: Ais pacient pac:%s byl přiřazen ve workplaceid:%s na MEDDI pacienta patientid:%s.",
                            pac,
                            workplaceId,
                            patientId));
                }
            }
            // Reached whether or not a workplace id was found. If a statement throws, commit is
            // skipped and the connection is closed.
            con.commit();
        }
        return result;
    }

    @Override
    public String lookupPatientId(final String integrationName, final String practicenumber, final String pac) throws SQLException {
        String result = null;
        // Wraps the single pac in a one-element array and reuses the batch lookup, which opens its
        // own connection.
        final Map<String, String> patientIds = this.lookupPatientIds(integrationName, practicenumber, new String[]{pac});
        // lookupPatientIds always returns a map, so this guard only protects against a different
        // return. An empty map also leads to null.
        if (null != patientIds) {
            // With one pac the map holds at most one entry. For example, a record
            // {"patientid":"P9"} for pac "123" gives {"123":"P9"}, so "P9" is returned, while a
            // missing record gives null.
            Optional<String> firstPatientId = patientIds.values().stream().findFirst();
            if (firstPatientId.isPresent()) {
                result = firstPatientId.get();
            }
        }
        return result;
    }

    @Override
    public Map<String, String> lookupPatientIds(final String integrationName, final String practicenumber, final String[] pacs) throws SQLException {
        // A TreeMap keeps the result sorted by pac key.
        Map<String, String> result = new TreeMap<>();

        // An empty array returns the empty map without opening a connection. A null array throws
        // NullPointerException here.
        if (pacs.length > 0) {
            try (Connection con = ds.getConnection()) {

                final Map<String, JSONObject> patientRecords = this.statements.lookupPatientIds(con, integrationName, practicenumber, pacs);

                for (Map.Entry<String, JSONObject> entry : patientRecords.entrySet()) {
                    // org.json's optString returns an empty string, not null, when the record has
                    // no patientid key. Such pacs therefore map to "" rather than being left out.
                    result.put(entry.getKey(), entry.getValue().optString("patientid"));
                }
            }
        }
        return result;
    }

    @Override
    public String lookupPrescriptionId(final String integrationName, final String practicenumber, final String ereceptId) throws SQLException {
        String result = null;

        // A null or empty ereceptId returns null without touching the database.
        if (null != ereceptId && !ereceptId.isEmpty()) {
            try (Connection con = ds.getConnection()) {
                result = this.statements.lookupPrescriptionId(con, integrationName, practicenumber, ereceptId);
            }
        }

        return result;
    }

    @Override
    public List<String> resolveIntegrationSystems(final String prac, final String zam) throws SQLException {
        List<String> result;
        try (Connection con = ds.getConnection()) {
            // The interface method takes zam before prac, the reverse of this method's parameters.
            // The call passes them in the interface's order.
            result = this.statements.resolveIntegrationSystems(con, zam, prac);
        }
        return result;
    }

    @Override
    public void storePatientImport(
            final String integrationSystem,
            final String prac,
            final String zam,
            final String workplaceid,
            final String[] pacs,
            final String jobId,
            final String mode,
            final String range,
            final int invitation) throws SQLException {
        // Reads pacs.length for the log line, so pacs must be non-null even before the statement
        // runs.
        logger.info(String.format("+storePatientImport|%s|%s|%s|%s|%d", integrationSystem,
                prac,
                zam,
                jobId,
                pacs.length));
        try (Connection con = ds.getConnection()) {
            // All import parameters, including the pac array, go to the statement on one
            // connection. Any multi-row handling is left to the statement.
            this.statements.storePatientImport(con, integrationSystem, prac, zam, workplaceid, pacs, jobId, mode, range, invitation);
        }
        logger.info(String.format("-storePatientImport|%s|%s|%s|%s|%d", integrationSystem,
                prac,
                zam,
                jobId,
                pacs.length));
    }

    @Override
    public void commitPatientImport(final String integrationSystem, final String jobId) throws SQLException {
        try (Connection con = ds.getConnection()) {
            // Marks the job identified by jobId for this integration system through the statement.
            // There is no transaction setup beyond the connection defaults.
            this.statements.commitPatientImport(con, integrationSystem, jobId);
        }
    }

    @Override
    public List<PatientImportEntry> getPatientImportJobs(final String integrationSystem) throws SQLException {
        // The entry and exit log lines of this method carry the label processPatientImportResult
        // rather than the method name.
        logger.info(String.format("+processPatientImportResult|%s",
                integrationSystem));
        List<PatientImportEntry> result;
        try (Connection con = ds.getConnection()) {
            result = this.statements.getPatientImportJobs(con, integrationSystem);
        }
        logger.info(String.format("-processPatientImportResult|%s",
                integrationSystem));
        return result;
    }

    @Override
    public void documentCacheSetDocument(final String key, final String document) throws SQLException {
        try (Connection con = ds.getConnection()) {
            // A null document deletes the cache entry for the key instead of storing a null value.
            if (null == document) {
                this.statements.documentDeleteDocument(con, key);
            } else {
                this.statements.documentSetDocument(con, key, document);
            }
        }
    }

    @Override
    public String documentCacheGetDocument(final String key, final int maxAgeMinutes) throws SQLException {
        String result;
        try (Connection con = ds.getConnection()) {
            // maxAgeMinutes is passed to the statement unchanged. How old entries are treated is
            // decided there.
            result = this.statements.documentGetDocument(con, key, maxAgeMinutes);
        }
        return result;
    }

    @Override
    public Long getCountNotImportedJobs(final String integrationSystem, final String prac, final String workplaceId) throws SQLException {
        Long result;
        try (Connection con = ds.getConnection()) {
            // The boxed Long from the statement is returned as is. It may therefore be null,
            // unlike a primitive count.
            result = this.statements.getCountNotImportedJobs(con, integrationSystem, prac, workplaceId);
        }
        return result;
    }

    @Override
    public LocalDateTime getDateLastImportedJobs(final String integrationSystem, final String prac, final String workplaceId) throws SQLException {
        LocalDateTime result;
        try (Connection con = ds.getConnection()) {
            // Returns the statement's LocalDateTime for the practice number and workplace id
            // unchanged.
            result = this.statements.getDateLastImportedJobs(con, integrationSystem, prac, workplaceId);
        }
        return result;
    }

    @Override
    public void documentCacheClearCache(final String prefix) throws SQLException {
        try (Connection con = ds.getConnection()) {
            // A null prefix clears the whole cache. Any other value, including an empty string,
            // goes to the prefix-based clear.
            if (null == prefix) {
                this.statements.documentClearCacheAll(con);
            } else {
                this.statements.documentClearCache(con, prefix);
            }
        }
    }

    @Override
    public int removeUser(
            final String integrationSystem,
            final String prac,
            final String zam,
            final String selectedZam,
            final String tokenHash) throws SQLException {
        int result;
        try (Connection con = ds.getConnection()) {
            // Only selectedZam and the integration system reach the statement.
            result = this.statements.removeUser(con, integrationSystem, selectedZam);
        }
        return result;
    }

    @Override
    public String getLicenceProblemDate(final String integrationSystem, final boolean isLicenced) throws SQLException {
        String result;

        try (Connection con = ds.getConnection()) {
            // A licensed system has its problem date removed and the method returns null. This
            // branch uses a single auto-committed statement.
            if (isLicenced) {
                result = null;
                this.statements.removeLicenceProblemDate(con, integrationSystem);
            } else {
                // For an unlicensed system, read and insert run in one serializable transaction.
                // The first such call records a problem date, and later calls return what the read
                // finds.
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                con.setAutoCommit(false);

                result = this.statements.getLicenceProblemDate(con, integrationSystem);

                if (null == result) {
                    // The value returned by the insert becomes the method's result, so the caller
                    // gets a date even on the first call.
                    final String dummy = this.statements.insertLicenceProblemDate(con, integrationSystem);
                    result = dummy;
                }

                con.commit();
            }
        }

        return result;
    }

    @Override
    public Map<String, JSONObject> rlookupPracPatientIds(
            final String integrationSystem,
            final String prac,
            final String[] patientIds) throws SQLException {
        Map<String, JSONObject> result = null;
        try (Connection con = ds.getConnection()) {
            // Unlike the two methods below, this one does not short-circuit an empty array. A
            // connection is opened and the statement decides the result.
            result = this.statements.rlookupPracPatientIds(con, integrationSystem, prac, patientIds);
        }
        return result;
    }

    @Override
    public Map<String, JSONObject> rlookupPatientIds(
            final String integrationSystem,
            final String workplaceId,
            final String[] patientIds) throws SQLException {
        Map<String, JSONObject> result = null;
        // An empty array returns a new empty HashMap without opening a connection. A null array
        // throws NullPointerException here.
        if (patientIds.length == 0) {
            result = new HashMap<>();
        } else {
            try (Connection con = ds.getConnection()) {
                result = this.statements.rlookupPatientIds(con, integrationSystem, workplaceId, patientIds);
            }
        }
        return result;
    }

    @Override
    public Map<String, JSONObject> rlookupDoctorIds(
            final String integrationSystem,
            final String[] doctorIds) throws SQLException {
        Map<String, JSONObject> result = null;
        // Opens a connection only for a non-empty array. An empty array gets a new empty HashMap,
        // the same as rlookupPatientIds.
        if (doctorIds.length > 0) {
            try (Connection con = ds.getConnection()) {
                result = this.statements.rlookupDoctorIds(con, integrationSystem, doctorIds);
            }
        } else {
            result = new HashMap<>();
        }
        return result;
    }

    @Override
    public String getLicenceOff(final String integrationSystem) throws SQLException {
        String result;

        /*
         * For medevio the licence check is always reported as off.
         */
        if ("medevio".equalsIgnoreCase(integrationSystem)) {
            // Returned without opening a connection. The match ignores case, so any spelling of
            // that name in upper or lower case takes this branch.
            result = "1";
        } else {
            try (Connection con = ds.getConnection()) {
                // Every other system gets the stored value from the statement, which may differ
                // from "1" or be null.
                result = this.statements.getLicenceOff(con, integrationSystem);
            }
        }

        return result;
    }

    @Override
    public String getLicenceDemoDate(final String integrationSystem) throws SQLException {
        String result;
        try (Connection con = ds.getConnection()) {
            // Read-only counterpart of setLicenceDemo, which inserts the value this call returns
            // when none exists.
            result = this.statements.getLicenceDemoDate(con, integrationSystem);
        }
        return result;
    }

    @Override
    public Map<String, JSONObject> getPatientSyncInfos(final String integrationSystem) throws SQLException {
        logger.info(String.format("+getPatientSyncInfos|%s", integrationSystem));
        Map<String, JSONObject> result;
        try (Connection con = ds.getConnection()) {
            // Returns the statement's map keyed by string for the integration system, wrapped in
            // entry and exit log lines.
            result = this.statements.getPatientSyncInfos(con, integrationSystem);
        }
        logger.info(String.format("-getPatientSyncInfos|%s", integrationSystem));
        return result;
    }

    @Override
    public int setPatientUpdate(
            final String integrationSystem,
            final String prac,
            final String zam,
            final String pac,
            final String patientId,
            final Timestamp updated) throws SQLException {
        // Logged at debug level, unlike the info-level entry and exit lines of most other write
        // methods.
        logger.debug(String.format("+setPatientUpdate|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, updated));
        int result = 0;
        try (Connection con = ds.getConnection()) {
            final String workplaceId = this.statements.getWorkplaceId(con, integrationSystem, prac);
            // Writes only when both a workplace id for prac and a non-empty patientId exist.
            // Otherwise 0 is returned and nothing is written.
            if (null != workplaceId && !"".equals(workplaceId) && null != patientId && !"".equals(patientId)) {
                // The updated timestamp is passed through as given. A null value is handed to the
                // statement unchanged.
                result = this.statements.setPatientUpdated(con, integrationSystem, zam, pac, workplaceId, patientId, updated);
            }
        }
        logger.debug(String.format("-setPatientUpdate|%s|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, updated, result));
        return result;
    }

    @Override
    public void setPatientProblem(
            final String integrationSystem,
            final String prac,
            final String zam,
            final String pac,
            final String patientId,
            final PatientImportItemOutputWrapper patientImportItem,
            final Timestamp updated,
            final String jobid) throws SQLException {
        logger.info(String.format("+setPatientProblem|%s|%s|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, patientImportItem, updated, jobid));
        int result = 0;
        try (Connection con = ds.getConnection()) {
            // The write depends only on the workplace id. Unlike setPatientUpdate, an empty
            // patientId does not stop it.
            final String workplaceId = this.statements.getWorkplaceId(con, integrationSystem, prac);
            if (null != workplaceId && !"".equals(workplaceId)) {
                // The sort key comes from the import item through MeddiHelper and is stored next
                // to the item's JSON form and the job id.
                final String sortkey = MeddiHelper.determineSortKey(patientImportItem);
                this.statements
                        .setPatientProblem(con, integrationSystem, prac, zam, pac, workplaceId, patientId, patientImportItem.toJson(), updated, sortkey, jobid);
            }
        }
        logger.info(String.format("-setPatientProblem|%s|%s|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, patientImportItem, updated, jobid));
    }

    /**
     * Query operations the repository delegates to. Each method receives the caller's open
     * connection and neither opens nor closes one, so the repository's isolation and commit
     * settings apply to them.
     */
    public interface IStatements {

        int setUserApiKey(
                Connection con,
                String integrationSystem,
                String userId,
                String apiKey,
                String apiKeyHash) throws SQLException;

        int unassignPrescriptionId(
                Connection con,
                String integrationSystem,
                String workplaceId,
                String prescriptionId) throws SQLException;

        int setWorkplaceId(
                Connection con,
                String integrationSystem,
                String practicenumber,
                String zam,
                String workplaceId) throws SQLException;

        int removeWorkplaceId(
                Connection con,
                String integrationSystem,
                String workplaceId) throws SQLException;

        int setPatientUpdated(
                Connection con,
                String integrationSystem,
                String zam,
                String pac,
                String workplaceId,
                String patientId,
                Timestamp updated) throws SQLException;

        String getUserApiKey(
                Connection con,
                String integrationSystem,
                String userId) throws SQLException;

        int removePrescriptionId(
                Connection con,
                String integrationSystem,
                String ereceptId,
                String workplaceId) throws SQLException;

        /**
         * Returns the workplace id for a practice number. The repository treats null and empty
         * results alike as "no workplace".
         */
        String getWorkplaceId(
                Connection con,
                String integrationSystem,
                String practicenumber) throws SQLException;

        int removeUserApiKey(
                Connection con,
                String integrationSystem,
                String userId) throws SQLException;

        int unsetWorkplaceId(
                Connection con,
                String integrationSystem,
                String practicenumber) throws SQLException;

        List<JSONObject> getUsedWorkplaceIds(
                Connection con,
                String integrationSystem) throws SQLException;

        List<JSONObject> getUsedDoctors(
                Connection con,
                String integrationSystem) throws SQLException;

        int insertUserInvitation(
                Connection con,
                String integrationSystem,
                String zam,
                String zamInvited,
                String email,
                String workplaceId,
                String userId,
                String response) throws SQLException;

        int setPatientId(
                Connection con,
                String integrationSystem,
                String zam,
                String pac,
                String workplaceId,
                String patientId) throws SQLException;

        int removePatientId(
                Connection con,
                String integrationSystem,
                String pac,
                String workplaceId) throws SQLException;

        /**
         * Returns one JSONObject per found pac, keyed by pac. The repository reads only the
         * patientid field from each.
         */
        Map<String, JSONObject> lookupPatientIds(
                Connection con,
                String integrationName,
                String practicenumber,
                String[] pacs) throws SQLException;

        Map<String, JSONObject> rlookupPatientIds(
                Connection con,
                String integrationSystem,
                String workplaceId,
                String[] patientIds) throws SQLException;

        Map<String, JSONObject> rlookupDoctorIds(
                Connection con,
                String integrationSystem,
                String[] doctorIds) throws SQLException;

        Map<String, JSONObject> rlookupPracPatientIds(
                Connection con,
                String integrationSystem,
                String prac,
                String[] patientIds) throws SQLException;

        int removeDoctorId(
                Connection con,
                String integrationSystem,
                String tokenHash) throws SQLException;

        int setDoctorId(
                Connection con,
                String integrationSystem,
                String zam,
                String tokenHash,
                String doctorId) throws SQLException;

        int unassignPatientId(
                Connection con,
                String integrationSystem,
                String workplaceId,
                String patientId) throws SQLException;

        String getAssignedDoctorId(
                Connection con,
                String integrationSystem,
                String assignedZam) throws SQLException;

        void storePatientImport(
                Connection con,
                String integrationSystem,
                String prac, String zam,
                String workplaceid,
                String[] pacs,
                String jobId,
                String mode,
                String range,
                int invitation) throws SQLException;

        List<PatientImportEntry> getPatientImportJobs(
                Connection con,
                String integrationSystem) throws SQLException;

        void documentDeleteDocument(
                Connection con,
                String key) throws SQLException;

        void documentSetDocument(
                Connection con,
                String key,
                String document) throws SQLException;

        String documentGetDocument(
                Connection con,
                String key,
                int maxAgeMinutes) throws SQLException;

        void commitPatientImport(
                Connection con,
                String integrationSystem,
                String jobId) throws SQLException;

        Long getCountNotImportedJobs(
                Connection con,
                String integrationSystem,
                String prac,
                String workplaceId) throws SQLException;

        LocalDateTime getDateLastImportedJobs(
                Connection con,
                String integrationSystem,
                String prac,
                String workplaceId) throws SQLException;

        void documentClearCacheAll(
                Connection con) throws SQLException;

        void documentClearCache(
                Connection con,
                String prefix) throws SQLException;

        int removeUser(
                Connection con,
                String integrationSystem,
                String selectedZam) throws SQLException;

        void removeLicenceProblemDate(
                Connection con,
                String integrationSystem) throws SQLException;

        String getLicenceProblemDate(
                Connection con,
                String integrationSystem) throws SQLException;

        /**
         * Returns the stored value, which getLicenceProblemDate hands straight to its caller.
         */
        String insertLicenceProblemDate(
                Connection con,
                String integrationSystem) throws SQLException;

        String getLicenceDemoDate(
                Connection con,
                String integrationSystem) throws SQLException;

        /**
         * Its returned String is not used by setLicenceDemo, which only needs the insert to
         * happen.
         */
        String insertLicenceDemoDate(
                Connection con,
                String integrationSystem) throws SQLException;

        /**
         * Consulted for every integration system except the one answered with "1" directly in
         * getLicenceOff.
         */
        String getLicenceOff(
                Connection con,
                String integrationSystem) throws SQLException;

        Map<String, JSONObject> getPatientSyncInfos(
                Connection con,
                String integrationSystem) throws SQLException;

        int setAutoupdate(
                Connection con,
                String integrationSystem,
                String prac,
                String zam,
                int autoupdate) throws SQLException;

        void setPatientProblem(
                Connection con,
                String integrationSystem,
                String prac,
                String zam,
                String pac,
                String workplaceId,
                String patientId,
                JSONObject patientImportItemJson,
                Timestamp updated,
                String sortKey,
                String jobid) throws SQLException;

        List<JSONObject> getPatientProblems(Connection con, String integrationSystem, String practicenumber) throws SQLException;

        JSONObject getLastImportParameters(Connection con, String integrationSystem, String practicenumber) throws SQLException;

        Timestamp getLastSyncTime(Connection con, String integrationName, String practicenumber) throws SQLException;

        int setPrescriptionId(Connection con, String integrationSystem, String zam, String ereceptId, String workplaceId, String prescriptionId) throws SQLException;

        String lookupPrescriptionId(Connection con, String integrationName, String practicenumber, String ereceptId) throws SQLException;

        /**
         * The parameter order is zam then prac, the reverse of
         * IRepository.resolveIntegrationSystems. Callers must match this order.
         */
        List<String> resolveIntegrationSystems(Connection con, String zam, String prac) throws SQLException;
    }
}
