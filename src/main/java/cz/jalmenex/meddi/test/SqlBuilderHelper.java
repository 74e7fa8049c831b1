/*
 * Turns JDBC result sets into JSON records and groups or nests them by key columns, so rows from
 * separate master and child queries can be joined in memory. Each fetch method reads its row
 * values through getColumnValue, which maps a small set of SQL types to JSON-ready values and
 * throws on any other type, and keys the records by the string form of chosen columns. The add,
 * toArray and combine methods then attach these groups to master records or reshape the nested
 * maps into JSON arrays and objects. Column names are lower-cased with the US locale, so every
 * JSON property name is lower case.
 */
package cz.jalmenex.meddi.test;

import cg.cz.support.JSONHelper;

import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlBuilderHelper {
    private static final Logger logger = LoggerFactory.getLogger(SqlBuilderHelper.class);

    /**
     * Stores each child value on the master record whose key equals the child map key, under
     * attributeName, changing the master records in place. Every child key needs a master record
     * or an IllegalStateException is thrown; records changed before that point stay changed, and
     * master records without children are left untouched.
     */
    public static void add0(Map<String, JSONObject> masterRecords, String attributeName, Map childRecords) {
        for (Object childEntry : childRecords.entrySet()) {
            String childEntryKey = ((Map.Entry) childEntry).getKey().toString();
            JSONObject masterRecord = masterRecords.getOrDefault(childEntryKey, null);
            if (masterRecord == null) {
                throw new IllegalStateException(String.format("Chybi záznam v master table s id %s",childEntry));
            }
            Object childEntryValue = ((Map.Entry) childEntry).getValue();
            masterRecord.put(attributeName, childEntryValue);
        }
    }

    /**
     * Two-level form of add0: the outer child key selects a group of master records and each inner
     * child key selects one record in that group. A missing group or a missing record throws
     * IllegalStateException.
     */
    public static void add1(Map<String, Map<String, JSONObject>> masterRecords1, String attributeName, Map childRecords1) {
        for (Object childEntry1 : childRecords1.entrySet()) {
            String childEntryKey1 = ((Map.Entry) childEntry1).getKey().toString();
            Map<String, JSONObject> masterRecords = masterRecords1.getOrDefault(childEntryKey1, null);
            if (masterRecords == null) {
                throw new IllegalStateException(String.format("Chybi záznam v master table s id %s",childEntryKey1));
            }

            // Each outer child value must be a Map, otherwise the cast throws ClassCastException.
            Map childRecords = (Map) ((Map.Entry) childEntry1).getValue();
            for (Object childEntry : childRecords.entrySet()) {
                String childEntryKey = ((Map.Entry) childEntry).getKey().toString();
                JSONObject masterRecord = masterRecords.getOrDefault(childEntryKey, null);
                if (masterRecord == null) {
                    throw new IllegalStateException(String.format("Chybi záznam v master table s id %s",childEntry));
                }
                Object childEntryValue = ((Map.Entry) childEntry).getValue();
                masterRecord.put(attributeName, childEntryValue);
            }
        }
    }

    /**
     * Builds one JSON object per row, keyed by the string form of the key column's value, with the
     * key column kept in the record. Rows with the same key replace earlier ones, so the last row
     * wins. If no column matches keyColumnName the key stays null and the record is stored under
     * the null key.
     */
    public static Map<String, JSONObject> fetchSingle0(ResultSet rs, String keyColumnName) throws SQLException {
        Map<String,JSONObject> result = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            String key = null;
            JSONObject record = new JSONObject();
            // JDBC columns are numbered from 1, hence the index shift.
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    // An SQL NULL arrives as JSONObject.NULL, whose string form is "null", so such
                    // rows are keyed "null".
                    key = value.toString();
                    record.put(columnName, value);
                } else {
                    record.put(columnName, value);
                }
            }
            result.put(key, record);
        }
        return result;
    }

    /**
     * Groups all rows into one JSON array per key value, keeping result-set order within a group
     * and keeping the key column in each record.
     */
    public static Map<String, JSONArray> fetchArray0(ResultSet rs, String keyColumnName) throws SQLException {
        Map<String,JSONArray> result = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            String key = null;
            JSONObject record = new JSONObject();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    key = value.toString();
                }
                record.put(columnName, value);
            }
            // The array is created on the first row with a key; rows keyed 7, 7, 9 give
            // {"7":[row1,row2],"9":[row3]}.
            JSONArray collection = result.getOrDefault(key, null);
            if (collection == null) {
                collection = new JSONArray();
                result.put(key, collection);
            }
            collection.put(record);
        }
        return result;
    }

    /**
     * Groups rows two levels deep, key then key1, into arrays of records from which both key
     * columns are removed.
     */
    public static Map<String, Map<String, JSONArray>> fetchArray1(ResultSet rs, String keyColumnName, String keyColumnName1) throws SQLException {
        Map<String,Map<String, JSONArray>> result = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            String key = null;
            String key1 = null;
            JSONObject record = new JSONObject();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                if (keyColumnName.equalsIgnoreCase(columnName) || keyColumnName1.equalsIgnoreCase(columnName)) {
                    // just skip
                } else {
                    record.put(columnName, value);
                }
                // The else-if means that when both key names match the same column, only key is
                // set and key1 stays null.
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    key = value.toString();
                } else if (keyColumnName1.equalsIgnoreCase(columnName)) {
                    key1 = value.toString();
                }
            }
            // Rows (a,x), (a,y), (a,x) give {"a":{"x":[row1,row3],"y":[row2]}}.
            Map<String,JSONArray> collection = result.getOrDefault(key, null);
            if (collection == null) {
                collection = new HashMap<>();
                result.put(key, collection);
            }
            JSONArray collection1 = collection.getOrDefault(key1, null);
            if (collection1 == null) {
                collection1 = new JSONArray();
                collection.put(key1, collection1);
            }
            collection1.put(record);
        }
        return result;
    }

    /**
     * Three-level form of fetchArray1: records end up in result[key][key1][key2] arrays with all
     * three key columns removed.
     */
    public static Map<String, Map<String, Map<String, JSONArray>>> fetchArray2(ResultSet rs, String keyColumnName, String keyColumnName1, String keyColumnName2) throws SQLException {
        Map<String, Map<String, Map<String, JSONArray>>> result = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            String key = null;
            String key1 = null;
            String key2 = null;
            JSONObject record = new JSONObject();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                if ( keyColumnName.equalsIgnoreCase(columnName) || keyColumnName1.equalsIgnoreCase(columnName) || keyColumnName2.equalsIgnoreCase(columnName) )
                {
                    // just skip
                } else {
                    record.put(columnName, value);
                }
                // Key columns are checked in order, so a column matching several key names sets
                // only the first matching key.
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    key = value.toString();
                } else if (keyColumnName1.equalsIgnoreCase(columnName)) {
                    key1 = value.toString();
                } else if (keyColumnName2.equalsIgnoreCase(columnName)) {
                    key2 = value.toString();
                }
            }
            Map<String, Map<String, JSONArray>> collection = result.getOrDefault(key, null);
            if (collection == null) {
                collection = new HashMap<>();
                result.put(key, collection);
            }
            Map<String,JSONArray> collection1 = collection.getOrDefault(key1, null);
            if (collection1 == null) {
                collection1 = new HashMap<>();
                collection.put(key1, collection1);
            }
            JSONArray collection2 = collection1.getOrDefault(key2, null);
            if (collection2 == null) {
                collection2 = new JSONArray();
                collection1.put(key2, collection2);
            }
            collection2.put(record);
        }
        return result;
    }

    /**
     * Maps each (key, key1) pair to a single record; later rows with the same pair replace earlier
     * ones. Only the first key column is removed from the record, so the key1 column stays in it.
     */
    public static Map<String, Map<String, JSONObject>> fetchSingle1(ResultSet rs, String keyColumnName, String keyColumnName1) throws SQLException {
        Map<String,Map<String, JSONObject>> result = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            String key = null;
            String key1 = null;
            JSONObject record = new JSONObject();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    // just skip
                }
                else {
                    record.put(columnName, value);
                }
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    key = value.toString();
                } else if (keyColumnName1.equalsIgnoreCase(columnName)) {
                    key1 = value.toString();
                }
            }
            Map<String,JSONObject> collection = result.getOrDefault(key, null);
            if (collection == null) {
                collection = new HashMap<>();
                result.put(key, collection);
            }
            collection.put(key1, record);
        }
        return result;
    }

    /**
     * Converts the current row's column to a JSON-ready value: BIGINT to Long, INTEGER to Integer,
     * CHAR and VARCHAR to String, CLOB to its full text, DATE and TIMESTAMP to ISO strings, and
     * SQL NULL to JSONObject.NULL. Any other column type is logged and rejected with
     * IllegalStateException, so every query fed to the fetch methods must select only these types.
     */
    private static Object getColumnValue(ResultSet rs, ResultSetMetaData rsmd, int columnIndex) throws SQLException {
        Object value = null;
        switch (rsmd.getColumnType(columnIndex)) {
            case Types.BIGINT:
            {
                long val = rs.getLong(columnIndex);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell NULL from a
                // real zero.
                if (rs.wasNull()) {
                    value = JSONObject.NULL;
                } else {
                    value = val;
                }
            }
            break;
            case Types.DATE: {
                Date val = rs.getDate(columnIndex);
                if (rs.wasNull()) {
                    value = JSONObject.NULL;
                } else {
                    // Formats as year-month-day with no time part.
                    value = val.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
                }
            }
            break;
            case Types.TIMESTAMP: {
                Timestamp val = rs.getTimestamp(columnIndex);
                if (rs.wasNull()) {
                    value = JSONObject.NULL;
                } else {
                    // Formats as a local date and time separated by "T", with no zone; fractional
                    // seconds appear only when non-zero.
                    value = val.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                }
            }
            break;
            case Types.CHAR:
            case Types.VARCHAR: {
                String val = rs.getString(columnIndex);
                if (rs.wasNull()) {
                    value = JSONObject.NULL;
                } else {
                    value = val;
                }
            }
            break;
            case Types.CLOB: {
                Clob clob = rs.getClob(columnIndex);
                if (rs.wasNull()) {
                    value = JSONObject.NULL;
                } else {
                    // CLOB positions start at 1, so this reads the whole text; the length is
                    // narrowed to int.
                    value = clob.getSubString(1,(int) clob.length());
                    // The text is already held in a String, so the Clob's resources can be
                    // released here.
                    clob.free();
                }
            }
            break;
            case Types.INTEGER: {
                // Boxed as Integer, which fetchPlain0Int relies on when it casts the value.
                int val = rs.getInt(columnIndex);
                if (rs.wasNull()) {
                    value = JSONObject.NULL;
                } else {
                    value = val;
                }
            }
            break;
            default:
                // Logs the column name, type name and type code so the rejected column can be
                // identified.
                logger.error(String.format("-getSpecificCorporateAccountDetails2|%s|%s|%d",rsmd.getColumnName(columnIndex), rsmd.getColumnTypeName(columnIndex), rsmd.getColumnType(columnIndex)));
                throw new IllegalStateException("Unsopported type");
        }
        return value;
    }

    /**
     * Flattens each inner map into a JSON array of its records, one array per outer key; the inner
     * keys are dropped and element order follows HashMap iteration.
     */
    public static Map<String, JSONArray> toArray(Map<String, Map<String, JSONObject>> positions, String attributeName) {
        Map<String, JSONArray> result = new HashMap<>();
        for (Map.Entry<String, Map<String, JSONObject>> item : positions.entrySet()) {
            JSONArray a = new JSONArray();
            for (Map.Entry<String,JSONObject> x : item.getValue().entrySet()) {
                JSONObject o = x.getValue();
                a.put(o);
            }
            result.put(item.getKey(), a);
        }
        return result;
    }

    /**
     * Turns each inner map of arrays into a JSON object whose properties are the inner keys, for
     * example {"7":{"a":[...]}} where "7" maps to an object with property "a".
     */
    public static Map<String, JSONObject> toArrayFormArray(Map<String, Map<String, JSONArray>> positions) {
        Map<String, JSONObject> result = new HashMap<>();
        for (Map.Entry<String, Map<String, JSONArray>> item : positions.entrySet()) {
            JSONObject a = new JSONObject();
            for (Map.Entry<String,JSONArray> x : item.getValue().entrySet()) {
                JSONArray o = x.getValue();
                a.put(x.getKey(),o);
            }
            result.put(item.getKey(), a);
        }
        return result;
    }

    /**
     * Returns every row as a JSON record with all columns, in result-set order and without
     * grouping.
     */
    public static List<JSONObject> fetch0(ResultSet rs) throws SQLException {
        ArrayList<JSONObject> result = new ArrayList<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            JSONObject rec = new JSONObject();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                rec.put(columnName, JSONHelper.NormalizeNull(value));
            }
            result.add(rec);
        }
        return result;
    }

    /**
     * Collects the key column's string value from each row in result-set order; rows with no
     * matching column add nothing, and SQL NULL adds "null".
     */
    public static List<String> fetchPlain0(ResultSet rs, String keyColumnName) throws SQLException {
        ArrayList<String> result = new ArrayList<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            String key = null;
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    key = value.toString();
                    result.add(key);
                }
            }

        }
        return result;
    }

    /**
     * The cast succeeds only for INTEGER columns; a BIGINT column yields Long and SQL NULL yields
     * JSONObject.NULL, and both throw ClassCastException.
     */
    public static List<Integer> fetchPlain0Int(ResultSet rs, String keyColumnName) throws SQLException {
        ArrayList<Integer> result = new ArrayList<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        while (rs.next()) {
            Integer key = null;
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                int columnIndex = i + 1;
                String columnName = rsmd.getColumnName(columnIndex).toLowerCase(Locale.US);
                Object value = getColumnValue(rs, rsmd, columnIndex);
                if (keyColumnName.equalsIgnoreCase(columnName)) {
                    key = (Integer) value;
                    result.add(key);
                }
            }

        }
        return result;
    }

    /**
     * Reshapes a three-level map into arrays of nested objects. For outer key t, middle key b and
     * inner key e with value v, result[t] holds {groupKey0: b, attributeName0: [{groupKey1: e,
     * attributeName1: v}]}, with order following HashMap iteration.
     */
    public static <T> Map<String,JSONArray> toArray2(Map<String, Map<String, Map<String, T>>> groupedData, String groupKey0, String attributeName0, String groupKey1, String attributeName1) {
        Map<String,JSONArray> result = new HashMap<>();
        for (Map.Entry<String,Map<String, Map<String,T>>> groupedDataEntry : groupedData.entrySet()) {
            JSONArray group0Array = new JSONArray();
            for (Map.Entry<String, Map<String, T>> group0Entry : groupedDataEntry.getValue().entrySet()) {
                JSONObject group0Object = new JSONObject();
                JSONArray group1Array = new JSONArray();
                for (Map.Entry<String, T> group1Entry : (group0Entry.getValue()).entrySet()) {
                    JSONObject group1Object = new JSONObject();
                    group1Object.put(groupKey1,group1Entry.getKey());
                    group1Object.put(attributeName1,group1Entry.getValue());
                    group1Array.put(group1Object);
                }
                group0Object.put(groupKey0,group0Entry.getKey());
                group0Object.put(attributeName0,group1Array);
                group0Array.put(group0Object);
            }
            result.put(groupedDataEntry.getKey(), group0Array);
        }
        return result;
    }

    /**
     * For each outer key of tenantBranch, looks up the matching two-level map and attaches to each
     * array object the inner map found under that object's lookupAtribut value, stored as
     * putAttribut. Objects without a match at either level are left unchanged.
     */
    public static void combineMaps2ByAttribute(Map<String, JSONArray> tenantBranch, Map<String, Map<String, Map<String, JSONArray>>> tenantExternalIdentificators, String lookupAtribut, String putAttribut) {
        for (Map.Entry<String, JSONArray> entry : tenantBranch.entrySet()) {
            Map<String, Map<String, JSONArray>> tenantsExternalIdentificats = tenantExternalIdentificators.getOrDefault(entry.getKey(), null);
            if (tenantsExternalIdentificats != null) {
                for (int i =0; i < entry.getValue().length(); i++) {
                    JSONObject tenantObject = entry.getValue().getJSONObject(i);
                    // getString throws JSONException when the object has no lookupAtribut
                    // property.
                    String tenantno = tenantObject.getString(lookupAtribut);
                    Map<String, JSONArray> externalIdents =  tenantsExternalIdentificats.getOrDefault(tenantno, null);
                    if (externalIdents != null) {
                        tenantObject.put(putAttribut, externalIdents);
                    }

                }
            }
        }
    }

}
