/*
 * Contract for turning a value array into an SQL membership fragment and binding its values; each
 * fill method returns the last parameter index it used.
 */
package cz.jalmenex.meddi.test;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface InArrayOperatorBuilder {
    public String buildInClauseFromArray(int arrayLength);
    public int fillInClauseFromArray(String[] strings, PreparedStatement st, int parameterOffset) throws SQLException;
    public int fillInClauseFromArray(Integer[] numbers, PreparedStatement st, int parameterOffset) throws SQLException;
}
