/*
 * Maps integration-side identifiers for users, workplaces, patients, prescriptions and doctor ids
 * to local keys. It also keeps a time-limited document cache, tracks patient import jobs and
 * patient problems, and reads licence markers from a manifest table, all through the integration
 * schema. Each method takes a Connection owned by the caller, prepares its own statement, binds
 * parameters by position, and closes its statement and result set before returning, so
 * transactions and the connection's lifetime stay with the caller. Writes that must replace an
 * existing row choose between a PostgreSQL-style INSERT ... ON CONFLICT upsert and an H2 MERGE ...
 * KEY, depending on what InArrayOperatorBuilderFactory reports for the connection. Each updated
 * and imported column written here is stamped from the shared NowGenerator. Patient import jobs
 * move through storePatientImport, then getPatientImportJobs, then commitPatientImport.
 */
package cg.cz.integration.repository;

import cg.cz.integration.ServerHelper;
import cg.cz.integration.server.common.NowGenerator;

import cz.jalmenex.meddi.test.InArrayOperatorBuilder;
import cz.jalmenex.meddi.test.InArrayOperatorBuilderFactory;
import cz.jalmenex.meddi.test.SqlBuilderHelper;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class provides implementation of SQL statements for RepositoryImpl.IStatements interface in RepositoryImpl class.
 */
public class Statements implements RepositoryImpl.IStatements {

  /**
   * Single clock for every updated and imported stamp this class writes and for the cache cutoff
   * in documentGetDocument; its LocalDateTime goes through Timestamp.valueOf, so a null from now()
   * would throw NullPointerException at that conversion.
   */
  private final NowGenerator nowGenerator;

  /**
   * The clock is the only state the class holds; nothing else is kept between calls.
   */
  public Statements(NowGenerator nowGenerator) {
    this.nowGenerator = nowGenerator;
  }

  @Override
  public int setUserApiKey(Connection con, String integrationSystem, String zam, String token, String tokenHash) throws SQLException {
    String sql;
    // Both branches take the same five positional values in the same order, so the binding code
    // below serves either SQL text. The ON CONFLICT form needs a unique constraint on
    // (integrationsystem,zam), which on that database allows at most one token per user per
    // integration system.
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      sql = "INSERT INTO integration.doctor (integrationsystem,zam,token,tokenhash,updated) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem,zam) DO UPDATE SET token=excluded.token, updated=excluded.updated, tokenhash=excluded.tokenhash";
    } else {
      // H2 MERGE with KEY updates the row whose key columns match, or inserts one, writing every
      // listed column; the upsert above leaves the key columns as they are and rewrites token,
      // updated and tokenhash.
      sql = "MERGE INTO integration.doctor (integrationsystem,zam,token,tokenhash,updated) KEY (integrationsystem,zam) VALUES (?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    // Closing in finally releases the statement even when a binding call or executeUpdate throws.
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, zam);
      statement.setString(3, token);
      statement.setString(4, tokenHash);
      // The updated column records the write time, not a value from the caller; executeUpdate then
      // reports the affected row count, which the method returns.
      statement.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int setWorkplaceId(Connection con, String integrationSystem, String prac, String zam, String workplaceId) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // Keyed on (integrationsystem, prac): a second call for the same prac replaces its
      // workplaceid instead of adding a row, so each prac maps to one workplace per integration
      // system.
      sql = "INSERT INTO integration.workplace (integrationsystem,prac,workplaceid,updated,updatedby) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem, prac) DO UPDATE SET workplaceid=excluded.workplaceid, updated=excluded.updated, updatedby=excluded.updatedby";
    } else {
      sql = "MERGE INTO integration.workplace (integrationsystem,prac,workplaceid,updated,updatedby) KEY (integrationsystem,prac) VALUES (?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      statement.setString(3, workplaceId);
      statement.setTimestamp(4, Timestamp.valueOf(nowGenerator.now()));
      // zam is stored only as updatedby, recording who made the change, and is not part of the
      // key.
      statement.setString(5, zam);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int setPatientId(Connection con, String integrationSystem, String zam, String pac, String workplaceId, String patientId) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // The key is (integrationsystem, pac, workplaceid), so one pac may hold different patientid
      // values in different workplaces, while repeating a pac within one workplace overwrites its
      // patientid.
      sql = "INSERT INTO integration.patient (integrationsystem,pac,workplaceid,patientid,updated,updatedby) VALUES (?,?,?,?,?,?) ON CONFLICT (integrationsystem,pac,workplaceid) DO UPDATE SET patientid=excluded.patientid, updated=excluded.updated, updatedby=excluded.updatedby";
    } else {
      sql = "MERGE INTO integration.patient (integrationsystem,pac,workplaceid,patientid,updated,updatedby) KEY (integrationsystem,pac,workplaceid) VALUES (?,?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, pac);
      statement.setString(3, workplaceId);
      statement.setString(4, patientId);
      statement.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
      // Here too zam only fills updatedby.
      statement.setString(6, zam);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int setPrescriptionId(Connection con, String integrationSystem, String zam, String ereceptId, String workplaceId, String prescriptionId) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // Keyed by ereceptid within a workplace; unassignPrescriptionId deletes in the other
      // direction, by prescriptionid.
      sql = "INSERT INTO integration.prescription (integrationsystem,ereceptid,workplaceid,prescriptionid,updated,updatedby) VALUES (?,?,?,?,?,?) ON CONFLICT (integrationsystem,ereceptid,workplaceid) DO UPDATE SET prescriptionid=excluded.prescriptionid, updated=excluded.updated, updatedby=excluded.updatedby";
    } else {
      sql = "MERGE INTO integration.prescription (integrationsystem,ereceptid,workplaceid,prescriptionid,updated,updatedby) KEY (integrationsystem,ereceptid,workplaceid) VALUES (?,?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, ereceptId);
      statement.setString(3, workplaceId);
      statement.setString(4, prescriptionId);
      statement.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
      statement.setString(6, zam);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }


  @Override
  public int setPatientUpdated(Connection con, String integrationSystem, String zam, String pac, String workplaceId, String patientId, Timestamp updated) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // Same key as integration.patient, but this table also carries reftime, which
      // getPatientProblems compares with patientproblem.reftime to decide whether a recorded
      // problem is newer than the last patient update.
      sql = "INSERT INTO integration.patientupdate (integrationsystem,pac,workplaceid,patientid,updated,updatedby,reftime) VALUES (?,?,?,?,?,?,?) ON CONFLICT (integrationsystem,pac,workplaceid) DO UPDATE SET patientid=excluded.patientid, updated=excluded.updated, updatedby=excluded.updatedby, reftime=excluded.reftime";
    } else {
      sql = "MERGE INTO integration.patientupdate (integrationsystem,pac,workplaceid,patientid,updated,updatedby,reftime) KEY (integrationsystem,pac,workplaceid) VALUES (?,?,?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, pac);
      statement.setString(3, workplaceId);
      statement.setString(4, patientId);
      // Two timestamps are written: the updated column gets the current time from nowGenerator,
      // while the caller's updated argument goes into reftime at position 7.
      statement.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
      statement.setString(6, zam);
      statement.setTimestamp(7, updated);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public String getUserApiKey(Connection con, String integrationSystem, String zam) throws SQLException {
    // Returns the stored token itself, while getUsedDoctors exposes only tokenhash from the same
    // table.
    final String sql = "SELECT token FROM integration.doctor WHERE integrationsystem=? AND zam=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, zam);
      final ResultSet rs;
      rs = statement.executeQuery();
      try {
        // fetchPlain0 collects the named column into a list; the first entry is returned and an
        // empty list gives null. With the (integrationsystem,zam) key used by the upsert, at most
        // one row can match.
        final List<String> tokenList = SqlBuilderHelper.fetchPlain0(rs, "token");
        if (tokenList.size() > 0) {
          return tokenList.get(0);
        } else {
          return null;
        }
      } finally {
        // The result set is closed before the statement in the outer finally, even when fetching
        // throws.
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public List<JSONObject> getUsedWorkplaceIds(Connection con, String integrationSystem) throws SQLException {
    // All workplace mappings of one integration system as JSON rows from fetch0, including when
    // and by whom each mapping was set.
    final String sql = "SELECT prac,workplaceid,updated,updatedby FROM integration.workplace WHERE integrationsystem=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      final ResultSet rs;
      rs = statement.executeQuery();
      try {
        final List<JSONObject> workplaceList;
        workplaceList = SqlBuilderHelper.fetch0(rs);
        return workplaceList;
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public List<JSONObject> getUsedDoctors(Connection con, String integrationSystem) throws SQLException {
    // Lists doctors by tokenhash, zam and update time without exposing the raw token.
    final String sql = "SELECT tokenhash,zam,updated FROM integration.doctor WHERE integrationsystem=?";

    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      final ResultSet rs = statement.executeQuery();
      try {
        final List<JSONObject> doctorList = SqlBuilderHelper.fetch0(rs);
        return doctorList;
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  /**
   * Invitations are stored against a workplaceid, so the join to integration.workplace turns the
   * caller's prac into workplaceid; an invitation whose workplace is no longer mapped to that prac
   * does not appear.
   */
  public List<JSONObject> getInvitedUsers(Connection con, String integrationSystem, String prac, String zam) throws SQLException {
    final String sql =
        "SELECT userinvitation.userid, userinvitation.email, userinvitation.updated, userinvitation.updatedby\n" +
            "FROM integration.userinvitation\n" +
            "JOIN integration.workplace ON userinvitation.integrationsystem=workplace.integrationsystem and userinvitation.workplaceid=workplace.workplaceid\n" +
            "WHERE userinvitation.integrationsystem=? AND workplace.prac=? AND userinvitation.zam=?;";

    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      // zam filters on the invitation's zam column, which insertUserInvitation fills from
      // zamInvited, not from the inviting user.
      statement.setString(3, zam);
      final ResultSet rs = statement.executeQuery();
      try {
        final List<JSONObject> invitationList = SqlBuilderHelper.fetch0(rs);
        return invitationList;
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public int insertUserInvitation(Connection con, String integrationSystem, String zam, String zamInvited, String email, String workplaceid, String userId, String response) throws SQLException {
    // Plain insert with no upsert branch for either database, so each call tries to add a new row.
    final String sql = "INSERT INTO integration.userinvitation (integrationsystem,zam,workplaceid,userid,email,updated,updatedby,response) VALUES (?,?,?,?,?,?,?,?)";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      // The invited user's zam fills the zam column, while the zam parameter (the user making the
      // invitation) goes to position 7 as updatedby; swapping them would attribute invitations to
      // the wrong user.
      statement.setString(2, zamInvited);
      statement.setString(3, workplaceid);
      statement.setString(4, userId);
      statement.setString(5, email);
      statement.setTimestamp(6, Timestamp.valueOf(nowGenerator.now()));
      statement.setString(7, zam);
      statement.setString(8, response);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public String getWorkplaceId(Connection con, String integrationSystem, String prac) throws SQLException {
    // Forward lookup from prac to workplaceid; null means the prac has no mapping in this
    // integration system.
    final String sql = "SELECT workplaceid FROM integration.workplace WHERE integrationsystem=? AND prac=?";

    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      final ResultSet rs = statement.executeQuery();
      try {
        final List<String> workplaceIdList = SqlBuilderHelper.fetchPlain0(rs, "workplaceid");
        if (workplaceIdList.size() > 0) {
          return workplaceIdList.get(0);
        } else {
          return null;
        }
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public int removeUserApiKey(Connection con, String integrationSystem, String userId) throws SQLException {
    // userId is matched against the zam column, so callers pass a zam here; removeUser runs the
    // same DELETE.
    final String sql = "DELETE FROM integration.doctor WHERE integrationsystem=? AND zam=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, userId);
      // Returns 0 when nothing matched, which lets the caller tell an absent key from a removal.
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int unsetWorkplaceId(Connection con, String integrationSystem, String prac) throws SQLException {
    // Removes the mapping by prac; removeWorkplaceId below removes by workplaceid instead.
    final String sql = "DELETE FROM integration.workplace WHERE integrationsystem=? AND prac=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int removeWorkplaceId(Connection con, String integrationSystem, String workplaceId) throws SQLException {
    // Matching on workplaceid deletes every prac row that points to that workplace, so one call
    // can remove several mappings.
    final String sql = "DELETE FROM integration.workplace WHERE integrationsystem=? AND workplaceid=?";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, workplaceId);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int removePatientId(Connection con, String integrationSystem, String pac, String workplaceId) throws SQLException {
    // Deletes by the local pac; unassignPatientId deletes by the remote patientid instead.
    final String sql = "DELETE FROM integration.patient WHERE integrationsystem=? AND pac=? AND workplaceid=?";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, pac);
      statement.setString(3, workplaceId);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int removePrescriptionId(Connection con, String integrationSystem, String ereceptId, String workplaceId) throws SQLException {
    // Deletes by ereceptid; unassignPrescriptionId deletes by prescriptionid instead.
    final String sql = "DELETE FROM integration.prescription WHERE integrationsystem=? AND ereceptid=? AND workplaceid=?";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, ereceptId);
      statement.setString(3, workplaceId);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public Map<String, JSONObject> lookupPatientIds(Connection connection, String integrationName, String prac, String[] pacs) throws SQLException {
    // The builder is taken from the connection so the IN fragment suits the database in use; it is
    // used twice, first to render the fragment for pacs.length values and then to bind those
    // values.
    InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);

    // String.format inserts only the operator fragment produced from the array length; the pac
    // values stay as bound parameters and are not spliced into the SQL text. The join limits
    // matches to patients whose workplace is mapped to the given prac.
    final String sql = String.format("SELECT patient.pac,patient.patientid,workplace.prac,patient.workplaceid \n" +
        "FROM integration.patient\n" +
        "JOIN integration.workplace ON workplace.integrationsystem=patient.integrationsystem AND workplace.workplaceid=patient.workplaceid\n" +
        "WHERE patient.integrationsystem=? AND workplace.prac=? AND patient.pac %s;", operatorHelper.buildInClauseFromArray(pacs.length));

    try (PreparedStatement st = connection.prepareStatement(sql)) {
      st.setString(1, integrationName);
      st.setString(2, prac);
      // The offset 2 tells the builder how many parameters precede the IN list, since integration
      // name and prac already take the first two positions; rlookupDoctorIds passes 1 for its
      // single leading parameter.
      operatorHelper.fillInClauseFromArray(pacs, st, 2);

      try (ResultSet rs = st.executeQuery()) {
        // fetchSingle0 returns a map keyed by the pac column, so callers look up results by the
        // local ids they passed in; a pac with no mapping yields no row and so no entry.
        return SqlBuilderHelper.fetchSingle0(rs, "pac");
      }
    }
  }

  @Override
  public Map<String, JSONObject> rlookupPatientIds(Connection connection, String integrationName, String workplaceId, String[] patientIds) throws SQLException {
    InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);
    // Reverse of lookupPatientIds: the input is remote patientid values within one workplaceid,
    // and the map is keyed by patientid; the workplace join still supplies prac for each row.
    final String sql = String.format("SELECT patient.pac,patient.patientid,workplace.prac,patient.workplaceid \n" +
        "FROM integration.patient\n" +
        "JOIN integration.workplace ON workplace.integrationsystem=patient.integrationsystem AND workplace.workplaceid=patient.workplaceid\n" +
        "WHERE patient.integrationsystem=? AND patient.workplaceid=? AND patient.patientid %s;", operatorHelper.buildInClauseFromArray(patientIds.length));

    try (PreparedStatement st = connection.prepareStatement(sql)) {
      st.setString(1, integrationName);
      st.setString(2, workplaceId);
      operatorHelper.fillInClauseFromArray(patientIds, st, 2);
      try (ResultSet rs = st.executeQuery()) {
        return SqlBuilderHelper.fetchSingle0(rs, "patientid");
      }
    }

  }

  @Override
  public Map<String, JSONObject> rlookupDoctorIds(Connection connection, String integrationName, String[] doctorIds) throws SQLException {
    InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);
    String sqlPg = String.format("SELECT DISTINCT ON (doctorcloud.doctorid) doctorcloud.doctorid, doctor.zam, doctorcloud.updated FROM integration.doctorcloud JOIN integration.doctor ON doctorcloud.integrationsystem=doctor.integrationsystem AND doctorcloud.tokenhash=doctor.tokenhash WHERE doctor.integrationsystem=? AND doctorcloud.doctorid %s ORDER BY doctorcloud.doctorid, doctorcloud.updated DESC;", operatorHelper.buildInClauseFromArray(doctorIds.length));
    // Joins doctorcloud to doctor on tokenhash to turn remote doctorid values into local zam
    // values; rows are ordered by doctorid and then by updated ascending, so for a doctorid linked
    // through several token hashes the newest link comes last.
    String sqlPg9 = String.format("SELECT doctorcloud.doctorid, doctor.zam, doctorcloud.updated FROM integration.doctorcloud JOIN integration.doctor ON doctorcloud.integrationsystem=doctor.integrationsystem AND doctorcloud.tokenhash=doctor.tokenhash WHERE doctor.integrationsystem=? AND doctorcloud.doctorid %s ORDER BY doctorcloud.doctorid, doctorcloud.updated ASC;", operatorHelper.buildInClauseFromArray(doctorIds.length));
    try (PreparedStatement st = connection.prepareStatement(sqlPg9)) {
      st.setString(1, integrationName);
      // Only the integration name precedes the IN list here, hence the offset 1.
      operatorHelper.fillInClauseFromArray(doctorIds, st, 1);
      try (ResultSet rs = st.executeQuery()) {
        // The map is keyed by doctorid; how several rows with one doctorid reduce to a single
        // entry depends on fetchSingle0 together with the ascending order above.
        return SqlBuilderHelper.fetchSingle0(rs, "doctorid");
      }
    }
  }


  @Override
  public Map<String, JSONObject> rlookupPracPatientIds(Connection connection, String integrationName, String prac, String[] patientIds) throws SQLException {
    InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);
    // Like rlookupPatientIds, but scoped by prac through the workplace join instead of by a
    // workplaceid, so patientids from any workplace currently mapped to that prac match.
    final String sql = String.format("SELECT patient.pac,patient.patientid,workplace.prac,patient.workplaceid \n" +
        "FROM integration.patient\n" +
        "JOIN integration.workplace ON workplace.integrationsystem=patient.integrationsystem AND workplace.workplaceid=patient.workplaceid\n" +
        "WHERE patient.integrationsystem=? AND workplace.prac=? AND patient.patientid %s;", operatorHelper.buildInClauseFromArray(patientIds.length));

    try (PreparedStatement st = connection.prepareStatement(sql)) {
      st.setString(1, integrationName);
      st.setString(2, prac);
      operatorHelper.fillInClauseFromArray(patientIds, st, 2);
      try (ResultSet rs = st.executeQuery()) {
        return SqlBuilderHelper.fetchSingle0(rs, "patientid");
      }
    }
  }

  @Override
  public int setDoctorId(Connection con, String integrationSystem, String zam, String tokenHash, String doctorId) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // Keyed on (integrationsystem, tokenhash), so a token hash is linked to one doctorid at a
      // time; rlookupDoctorIds and getAssignedDoctorId reach the zam by joining back to
      // integration.doctor through this hash.
      sql = "INSERT INTO integration.doctorcloud (integrationsystem,tokenhash,doctorid,updatedby,updated) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem,tokenhash) DO UPDATE SET doctorid=excluded.doctorid, updatedby=excluded.updatedby, updated=excluded.updated";
    } else {
      sql = "MERGE INTO integration.doctorcloud (integrationsystem,tokenhash,doctorid,updatedby,updated) KEY (integrationsystem,tokenhash) VALUES (?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, tokenHash);
      statement.setString(3, doctorId);
      // zam only records who made the link; the link to the user goes through tokenHash.
      statement.setString(4, zam);
      statement.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int removeDoctorId(Connection con, String integrationSystem, String tokenHash) throws SQLException {
    // Removes the doctorid link for one token hash; the doctor row holding the token stays in
    // integration.doctor.
    final String sql = "DELETE FROM integration.doctorcloud WHERE integrationsystem=? AND tokenhash=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, tokenHash);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }


  @Override
  public int unassignPrescriptionId(Connection con, String integrationSystem, String workplaceId, String prescriptionId) throws SQLException {
    // Deletes by remote prescriptionid within a workplace; if several ereceptid values carried
    // that prescriptionid in the workplace, all of those rows go.
    final String sql = "DELETE FROM integration.prescription WHERE integrationsystem=? AND workplaceid=? AND prescriptionid=?;";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, workplaceId);
      statement.setString(3, prescriptionId);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public int unassignPatientId(Connection con, String integrationSystem, String workplaceId, String patientId) throws SQLException {
    // Deletes by remote patientid within a workplace; every pac row carrying that patientid there
    // is removed.
    final String sql = "DELETE FROM integration.patient WHERE integrationsystem=? AND workplaceid=? AND patientid=?;";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, workplaceId);
      statement.setString(3, patientId);
      return statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public String getAssignedDoctorId(Connection con, String integrationSystem, String assignedZam) throws SQLException {
    // The join follows every token hash linked for this zam; ORDER BY updated DESC with LIMIT 1
    // picks the most recently set doctorid, so links set at 09:00 and 10:00 yield the 10:00 one.
    String sql = "SELECT doctorcloud.doctorid FROM integration.doctorcloud JOIN integration.doctor ON doctor.integrationsystem=doctorcloud.integrationsystem AND doctor.tokenhash=doctorcloud.tokenhash WHERE doctorcloud.integrationsystem=? AND doctor.zam=? ORDER BY doctorcloud.updated DESC LIMIT 1;";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, assignedZam);
      try (ResultSet rs = statement.executeQuery()) {
        final List<String> doctorIdList = SqlBuilderHelper.fetchPlain0(rs, "doctorid");
        // LIMIT 1 leaves at most one value, and a zam with no link gives null.
        if (doctorIdList.size() > 0) {
          return doctorIdList.get(0);
        } else {
          return null;
        }
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public void storePatientImport(Connection con, String integrationSystem, String prac, String zam, String workplaceId, String[] pacs, String jobId, String mode, String range, int invitation) throws SQLException {
    // imported is not written here; commitPatientImport is what stamps it, and
    // getPatientImportJobs and getCountNotImportedJobs treat a null imported as pending.
    final String sql = "INSERT INTO integration.patientimport (integrationsystem,jobid,prac,pacs,workplaceid,updated,updatedby,mode,range,invitation) VALUES (?,?,?,?,?,?,?,?,?,?);";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, jobId);
      statement.setString(3, prac);
      // The pac list is stored as one SQL array of varchar, which getPatientImportJobs turns back
      // into a String array.
      Array pacsArray = con.createArrayOf("varchar", pacs);
      statement.setArray(4, pacsArray);
      statement.setString(5, workplaceId);
      statement.setTimestamp(6, Timestamp.valueOf(nowGenerator.now()));
      // zam becomes updatedby; getPatientImportJobs skips jobs whose updatedby is null and returns
      // this column under the alias zam.
      statement.setString(7, zam);
      statement.setString(8, mode);
      statement.setString(9, range);
      // range and invitation are what getLastImportParameters later returns for the newest job of
      // mode I.
      statement.setInt(10, invitation);
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public List<PatientImportEntry> getPatientImportJobs(Connection con, String integrationSystem) throws SQLException {
    final List<PatientImportEntry> result = new ArrayList<>();
    // Selects pending jobs only (imported IS NULL), oldest first by updated, and only while the
    // job's prac and workplaceid still match a current workplace mapping; a job whose workplace
    // was remapped drops out of this list while staying unimported.
    final String sql = "SELECT patientimport.updated,patientimport.jobid,patientimport.pacs,patientimport.mode,patientimport.prac,patientimport.updatedby zam,patientimport.integrationsystem FROM integration.patientimport JOIN integration.workplace ON workplace.integrationsystem=patientimport.integrationsystem AND workplace.prac=patientimport.prac AND workplace.workplaceid=patientimport.workplaceid WHERE patientimport.integrationsystem=? AND patientimport.imported IS NULL AND patientimport.updatedby IS NOT NULL ORDER BY patientimport.updated ASC;";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, integrationSystem);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          final String jobId = rs.getString("jobid");
          final Array pacsArray = rs.getArray("pacs");
          final Timestamp updated = rs.getTimestamp("updated");
          // getArray returns an Object[] from the driver; copying it through a stream into
          // String[] throws ArrayStoreException if an element is not a String, and a null pacs
          // column fails at getArray with NullPointerException.
          final Object[] array = (Object[]) pacsArray.getArray();
          final String[] pacs = Arrays.stream(array).toArray(String[]::new);
          final String prac = rs.getString("prac");
          // zam here is the alias the query gives to updatedby.
          final String zam = rs.getString("zam");
          final String mode = rs.getString("mode");
          final String integrationsystem = rs.getString("integrationsystem");
          final PatientImportEntry entry = new PatientImportEntry(jobId, pacs, updated, prac, zam, mode, integrationsystem);
          result.add(entry);
        }
      }
    }
    // Empty when nothing is pending; a job stays in this list until commitPatientImport sets its
    // imported time.
    return result;
  }

  @Override
  public void documentDeleteDocument(Connection con, String key) throws SQLException {
    // Removes one cache entry by exact key; documentClearCache removes by prefix.
    final String sql = "DELETE FROM integration.documentcache WHERE docid=?";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, key);
      statement.executeUpdate();
    }
  }

  @Override
  public void documentSetDocument(Connection con, String key, String document) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // Upsert on docid: storing a document again replaces its text and restarts its age, because
      // updated is reset to now.
      sql = "INSERT INTO integration.documentcache (docid,doc,updated) VALUES (?,?,?) ON CONFLICT (docid) DO UPDATE SET doc=excluded.doc, updated=excluded.updated";
    } else {
      sql = "MERGE INTO integration.documentcache (docid,doc,updated) KEY (docid) VALUES (?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, key);
      statement.setString(2, document);
      statement.setTimestamp(3, Timestamp.valueOf(nowGenerator.now()));
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }


  @Override
  public String documentGetDocument(Connection con, String key, int maxAgeMinutes) throws SQLException {
    LocalDateTime now = nowGenerator.now();
    // A cached document counts only if it was written after now minus maxAgeMinutes. With
    // maxAgeMinutes 30 and now at 10:00 the cutoff is 09:30, so an entry updated at 09:45 is
    // returned, while one updated exactly at 09:30 is not, since the comparison is strict. A value
    // of 0 puts the cutoff at now and excludes entries written earlier.
    LocalDateTime oldestPossible = now.minusMinutes(maxAgeMinutes);
    // Stale rows are not deleted here; they stop being returned and stay in the table until
    // documentDeleteDocument or a clear call removes them.
    final String sql = "SELECT doc FROM integration.documentcache WHERE docid=? AND updated>?";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, key);
      statement.setTimestamp(2, Timestamp.valueOf(oldestPossible));
      try (ResultSet rs = statement.executeQuery()) {
        // A stale entry and a missing entry both give null.
        final List<String> documentList = SqlBuilderHelper.fetchPlain0(rs, "doc");
        if (documentList.size() > 0) {
          return documentList.get(0);
        } else {
          return null;
        }
      }
    }
  }

  @Override
  public void commitPatientImport(Connection con, String integrationSystem, String jobId) throws SQLException {
    // Stamps every row with this jobid in the integration system, which removes it from
    // getPatientImportJobs and getCountNotImportedJobs; calling it again moves the imported time
    // forward.
    final String sql = "UPDATE integration.patientimport SET imported=? WHERE integrationsystem=? AND jobid=?";
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setTimestamp(1, Timestamp.valueOf(nowGenerator.now()));
      statement.setString(2, integrationSystem);
      statement.setString(3, jobId);
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public Long getCountNotImportedJobs(Connection con, String integrationName, String prac, String workplaceId) throws SQLException {
    Long result = null;
    // COUNT without GROUP BY always yields exactly one row, so the loop runs once and an empty
    // selection gives 0 instead of the initial null.
    final String sql = "SELECT COUNT(jobid) AS jobcount FROM integration.patientimport WHERE integrationsystem=? AND prac=? AND workplaceid=? AND imported IS NULL";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, integrationName);
      statement.setString(2, prac);
      statement.setString(3, workplaceId);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          result = rs.getLong("jobcount");
        }
      }
    }
    return result;
  }

  @Override
  public LocalDateTime getDateLastImportedJobs(Connection con, String integrationSystem, String prac, String workplaceId) throws SQLException {
    LocalDateTime result = null;
    // Among imported jobs it picks the one created last, sorting by updated (the creation stamp
    // written by storePatientImport) and not by imported, and returns that job's imported time;
    // with no imported job the result stays null.
    final String sql = "SELECT imported FROM integration.patientimport WHERE integrationsystem=? AND prac=? AND workplaceid=? AND imported IS NOT NULL ORDER BY updated DESC LIMIT 1;";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      statement.setString(3, workplaceId);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          final Timestamp imported = rs.getTimestamp("imported");
          // imported cannot be null here because the query requires IS NOT NULL, and LIMIT 1 makes
          // this loop run at most once.
          result = imported.toLocalDateTime();
        }
      }
    }
    return result;
  }

  @Override
  public void documentClearCacheAll(Connection con) throws SQLException {
    // TRUNCATE empties the whole cache table regardless of key or age.
    final String sql = "TRUNCATE TABLE integration.documentcache;";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.executeUpdate();
    }
  }

  @Override
  public void documentClearCache(Connection con, String prefix) throws SQLException {
    final String sql = "DELETE FROM integration.documentcache WHERE docid LIKE ?";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      // The prefix gets a trailing % wildcard, so any % or _ already inside prefix also acts as a
      // pattern character, and a null prefix becomes the text null followed by %.
      statement.setString(1, prefix + "%");
      statement.executeUpdate();
    }
  }

  @Override
  public int removeUser(Connection con, String integrationSystem, String selectedZam) throws SQLException {
    // Same statement as removeUserApiKey; returns the number of deleted doctor rows, 0 when the
    // user had none.
    final String sql = "DELETE FROM integration.doctor WHERE integrationsystem=? AND zam=?";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, integrationSystem);
      statement.setString(2, selectedZam);
      return statement.executeUpdate();
    }
  }

  @Override
  public void removeLicenceProblemDate(Connection con, String integrationName) throws SQLException {
    // manifest is a property/value table; ServerHelper derives the property name from the
    // integration, so each integration has its own licence problem entry.
    String property = ServerHelper.licenceProblemDateKey(integrationName);
    // property is double-quoted so the database reads it as a column name; the insert methods
    // quote it only on their H2 branch.
    final String sql = "DELETE FROM integration.manifest WHERE \"property\"=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, property);
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public String insertLicenceProblemDate(Connection con, String integrationName) throws SQLException {
    String property = ServerHelper.licenceProblemDateKey(integrationName);
    LocalDateTime now = nowGenerator.now();
    // Formats the current time to whole seconds with no zone or fraction, using a US locale so the
    // text does not vary with the default locale; this string is both stored and returned.
    DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    String result = formater.format(now);
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // ON CONFLICT DO NOTHING keeps a date already stored for this property, yet the method still
      // returns the newly formatted time, so the returned value can differ from the stored one;
      // getLicenceProblemDate reads the stored value.
      sql = "INSERT INTO integration.manifest (property,value) VALUES (?,?) ON CONFLICT (property) DO NOTHING";
    } else {
      // The H2 branch is a plain insert with quoted column names and no conflict clause.
      sql = "INSERT INTO integration.manifest (\"property\",\"value\") VALUES (?,?)";
    }
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, property);
      statement.setString(2, result);
      statement.executeUpdate();
    } finally {
      statement.close();
    }
    return result;
  }

  @Override
  public String getLicenceProblemDate(Connection con, String integrationName) throws SQLException {
    String property = ServerHelper.licenceProblemDateKey(integrationName);
    final String sql = "SELECT \"value\" FROM integration.manifest WHERE \"property\"=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, property);
      final ResultSet rs = statement.executeQuery();
      try {
        // First stored value, or null when the property is absent.
        final List<String> valueList = SqlBuilderHelper.fetchPlain0(rs, "value");
        if (valueList.size() > 0) {
          return valueList.get(0);
        } else {
          return null;
        }
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public String getLicenceDemoDate(Connection con, String integrationName) throws SQLException {
    // Same lookup pattern as getLicenceProblemDate, using the demo date key.
    String property = ServerHelper.licenceDemoDateKey(integrationName);
    final String sql = "SELECT \"value\" FROM integration.manifest WHERE \"property\"=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, property);
      final ResultSet rs = statement.executeQuery();
      try {
        final List<String> valueList = SqlBuilderHelper.fetchPlain0(rs, "value");
        if (valueList.size() > 0) {
          return valueList.get(0);
        } else {
          return null;
        }
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public String insertLicenceDemoDate(Connection con, String integrationName) throws SQLException {
    // Mirrors insertLicenceProblemDate for the demo date: on the ON CONFLICT branch an existing
    // demo date is kept while the returned string is the current time.
    String property = ServerHelper.licenceDemoDateKey(integrationName);
    LocalDateTime now = nowGenerator.now();
    DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    String result = formater.format(now);
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      sql = "INSERT INTO integration.manifest (property,value) VALUES (?,?) ON CONFLICT (property) DO NOTHING";
    } else {
      sql = "INSERT INTO integration.manifest (\"property\",\"value\") VALUES (?,?)";
    }
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, property);
      statement.setString(2, result);
      statement.executeUpdate();
    } finally {
      statement.close();
    }
    return result;
  }

  @Override
  public String getLicenceOff(Connection con, String integrationName) throws SQLException {
    // Reads the stored licence-off value as text; this method does not interpret it.
    String property = ServerHelper.licenceOffKey(integrationName);
    final String sql = "SELECT \"value\" FROM integration.manifest WHERE \"property\"=?";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, property);
      final ResultSet rs = statement.executeQuery();
      try {
        final List<String> valueList = SqlBuilderHelper.fetchPlain0(rs, "value");
        if (valueList.size() > 0) {
          return valueList.get(0);
        } else {
          return null;
        }
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }

  @Override
  public Map<String, JSONObject> getPatientSyncInfos(Connection con, String integrationSystem) throws SQLException {
    // Only prac rows with autoupdate greater than zero count; setAutoupdate with 0 keeps the row
    // but leaves it out of this result.
    final String sql = "SELECT autoupdate.prac, autoupdate.zam FROM integration.autoupdate WHERE autoupdate.integrationsystem=? AND autoupdate.autoupdate>0;";
    PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      final ResultSet rs = statement.executeQuery();
      try {
        // Keyed by prac; since setAutoupdate upserts on (integrationsystem, prac), there is one
        // row per prac within an integration system.
        final Map<String, JSONObject> patientSyncInfos = SqlBuilderHelper.fetchSingle0(rs, "prac");
        return patientSyncInfos;
      } finally {
        rs.close();
      }
    } finally {
      statement.close();
    }
  }


  public Map<String, JSONObject> getManifestInfos(Connection connection, String integrationName) throws SQLException {
    // All three licence properties of this integration are fetched in one query.
    String licenceproblemdateKey = ServerHelper.licenceProblemDateKey(integrationName);
    String licenceOffKey = ServerHelper.licenceOffKey(integrationName);
    String licencedemodateKey = ServerHelper.licenceDemoDateKey(integrationName);

    final String sql = "SELECT \"value\" FROM integration.manifest WHERE \"property\" IN (?,?,?)";

    try (PreparedStatement st = connection.prepareStatement(sql)) {
      st.setString(1, licenceproblemdateKey);
      st.setString(2, licenceOffKey);
      st.setString(3, licencedemodateKey);
      try (ResultSet rs = st.executeQuery()) {
        // Only value is selected and the map is keyed by it, so entries do not carry which of the
        // three properties they came from.
        return SqlBuilderHelper.fetchSingle0(rs, "value");
      }
    }


  }

  @Override
  public int setAutoupdate(Connection con, String integrationSystem, String prac, String zam, int autoupdate) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // Upsert on (integrationsystem, prac): the latest call sets both the zam and the autoupdate
      // level for that prac.
      sql = "INSERT INTO integration.autoupdate (integrationsystem,prac,zam,autoupdate,updated) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem, prac) DO UPDATE SET zam=excluded.zam, autoupdate=excluded.autoupdate, updated=excluded.updated";
    } else {
      sql = "MERGE INTO integration.autoupdate (integrationsystem,prac,zam,autoupdate,updated) KEY (integrationsystem,prac) VALUES (?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      statement.setString(3, zam);
      statement.setInt(4, autoupdate);
      statement.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
      return statement.executeUpdate();
    } finally {
      statement.close();
    }

  }

  @Override
  public void setPatientProblem(Connection con, String integrationSystem, String prac, String zam, String pac, String workplaceId, String patientId, JSONObject problem, Timestamp updated, String sortKey, String jobid) throws SQLException {
    String sql;
    if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
      // Keyed like patientupdate, so each pac in a workplace keeps only its latest problem; a new
      // call replaces the JSON, reftime, sortkey and jobid.
      sql = "INSERT INTO integration.patientproblem (integrationsystem,pac,workplaceid,patientid,updated,updatedby,problem,reftime,sortkey,jobid) VALUES (?,?,?,?,?,?,?,?,?,?)" +
          " ON CONFLICT (integrationsystem,pac,workplaceid)" +
          " DO UPDATE SET patientid=excluded.patientid, updated=excluded.updated, updatedby=excluded.updatedby, problem=excluded.problem, reftime=excluded.reftime, sortkey=excluded.sortkey, jobid=excluded.jobid;";
    } else {
      sql = "MERGE INTO integration.patientproblem (integrationsystem,pac,workplaceid,patientid,updated,updatedby,problem,reftime,sortkey,jobid) KEY (integrationsystem,pac,workplaceid) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }
    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, pac);
      statement.setString(3, workplaceId);
      statement.setString(4, patientId);
      statement.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
      statement.setString(6, zam);
      // The JSON is stored as text via toString and parsed back in getPatientProblems; a null
      // problem throws NullPointerException here, inside the try, so the statement is still
      // closed.
      statement.setString(7, problem.toString());
      // The caller's updated argument becomes reftime, which is compared with
      // patientupdate.reftime; the updated column itself gets now.
      statement.setTimestamp(8, updated);
      statement.setString(9, sortKey);
      // jobid links the problem to a patientimport row, whose mode getPatientProblems checks.
      statement.setString(10, jobid);
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  @Override
  public List<JSONObject> getPatientProblems(Connection con, String integrationSystem, String prac) throws SQLException {
    final String sql = "SELECT patientproblem.pac, patientproblem.problem " +
        "FROM integration.patientproblem " +
        "JOIN integration.workplace ON workplace.integrationsystem=patientproblem.integrationsystem AND workplace.workplaceid=patientproblem.workplaceid " +
        "LEFT OUTER JOIN integration.patient ON patient.integrationsystem=patientproblem.integrationsystem AND patient.pac=patientproblem.pac AND patient.workplaceid=patientproblem.workplaceid " +
        "LEFT OUTER JOIN integration.patientupdate ON patientupdate.integrationsystem=patientproblem.integrationsystem AND patientupdate.pac=patientproblem.pac AND patientupdate.workplaceid=patientproblem.workplaceid " +
        "LEFT OUTER JOIN integration.patientimport ON patientimport.integrationsystem=patientproblem.integrationsystem AND patientimport.jobid=patientproblem.jobid " +
        "WHERE ((patient.patientid IS NOT NULL AND patientimport.mode IN ('U','S') AND (patientupdate.reftime IS NULL OR patientupdate.reftime<patientproblem.reftime)) OR patient.patientid IS NULL) " +
        "AND patientproblem.integrationsystem=? AND workplace.prac=? " +
        "ORDER BY patientproblem.sortkey; ";
    final List<JSONObject> result = new ArrayList<>();

    final PreparedStatement statement = con.prepareStatement(sql);
    try {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          final String pac = rs.getString("pac");
          final String problem = rs.getString("problem");
          // Parsing throws JSONException if the stored text is not a JSON object, which aborts the
          // whole list.
          JSONObject problemJson = new JSONObject(problem);
          JSONObject item = new JSONObject();
          item.put("pac", pac);
          item.put("problem", problemJson);
          result.add(item);

        }
      }
    } finally {
      statement.close();
    }
    return result;
  }


  @Override
  public JSONObject getLastImportParameters(Connection con, String integrationSystem, String prac) throws SQLException {
    final String sql = "SELECT patientimport.range, patientimport.invitation FROM integration.patientimport JOIN integration.workplace ON workplace.integrationsystem=patientimport.integrationsystem AND workplace.prac=patientimport.prac AND workplace.workplaceid=patientimport.workplaceid WHERE patientimport.integrationsystem=? AND patientimport.prac=? AND patientimport.mode='I' ORDER BY patientimport.updated DESC LIMIT 1;";
    List<JSONObject> resultSet;
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, integrationSystem);
      statement.setString(2, prac);
      try (ResultSet rs = statement.executeQuery()) {
        resultSet = SqlBuilderHelper.fetch0(rs);
      }
    }

    final JSONObject result;
    // null when no such job exists; otherwise the JSON row carries range and invitation as stored
    // by storePatientImport.
    if (!resultSet.isEmpty()) {
      result = resultSet.get(0);
    } else {
      result = null;
    }
    return result;
  }

  @Override
  public Timestamp getLastSyncTime(Connection con, String integrationName, String prac) throws SQLException {
    Timestamp result = null;
    // Unlike getLastImportParameters, every mode counts here, so the newest job of any kind gives
    // the sync time; that time is the job's creation stamp, not its imported time.
    final String sql = "SELECT patientimport.updated FROM integration.patientimport JOIN integration.workplace ON workplace.integrationsystem=patientimport.integrationsystem AND workplace.prac=patientimport.prac AND workplace.workplaceid=patientimport.workplaceid WHERE patientimport.integrationsystem=? AND patientimport.prac=? ORDER BY patientimport.updated DESC LIMIT 1;";
    try (PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, integrationName);
      statement.setString(2, prac);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          result = rs.getTimestamp("updated");
        }
      }
    }
    return result;
  }


  @Override
  public String lookupPrescriptionId(Connection connection, String integrationName, String prac, String ereceptId) throws SQLException {
    InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);

    // Finds the prescriptionid for an ereceptid through the workplaces mapped to prac; with no
    // ORDER BY, if more than one such workplace holds the ereceptid, which row comes first is up
    // to the database.
    final String sql = "SELECT prescription.prescriptionid\n" +
        "FROM integration.prescription\n" +
        "JOIN integration.workplace ON workplace.integrationsystem=prescription.integrationsystem AND workplace.workplaceid=prescription.workplaceid\n" +
        "WHERE prescription.integrationsystem=? AND workplace.prac=? AND prescription.ereceptid=?;";

    try (PreparedStatement st = connection.prepareStatement(sql)) {
      st.setString(1, integrationName);
      st.setString(2, prac);
      st.setString(3, ereceptId);

      try (ResultSet rs = st.executeQuery()) {
        final List<String> prescriptionidList = SqlBuilderHelper.fetchPlain0(rs, "prescriptionid");
        if (prescriptionidList.size() > 0) {
          return prescriptionidList.get(0);
        } else {
          return null;
        }
      }
    }
  }

  @Override
  public List<String> resolveIntegrationSystems(Connection con, String zam, String prac) throws SQLException {
    List<String> result = new ArrayList<>();
    // Returns each integration system that has at least one doctor row, once, in ascending name
    // order.
    final String sql = "SELECT DISTINCT doctor.integrationsystem FROM integration.doctor ORDER BY doctor.integrationsystem ASC;";
    try (PreparedStatement statement = con.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
      result = SqlBuilderHelper.fetchPlain0(rs, "integrationsystem");
    }
    return result;
  }
}
