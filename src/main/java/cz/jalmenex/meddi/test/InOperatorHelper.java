/*
 * Expands an array into one "?" placeholder per element and binds the elements one by one, so the
 * fragment and the matching fill call must use the same array length.
 */
package cz.jalmenex.meddi.test;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InOperatorHelper implements InArrayOperatorBuilder {
    @Override
    public String buildInClauseFromArray(int arrayLength) {
        StringBuffer inClauseSqlBuffer = new StringBuffer();
        inClauseSqlBuffer.append(" IN (");
        // Length 3 gives " IN (?,?,?)"; length 0 gives " IN ()".
        for (int i = 0; i<arrayLength;i++) {
            if (i>0) {
                inClauseSqlBuffer.append(",");
            }
            inClauseSqlBuffer.append("?");
        }
        inClauseSqlBuffer.append(")");
        return inClauseSqlBuffer.toString();
    }

    @Override
    public int fillInClauseFromArray(String[] strings, PreparedStatement st, int parameterOffset) throws SQLException {
        for (int i = 0; i < strings.length; i++) {
            st.setString(i + parameterOffset + 1, strings[i]);
        }
        // With parameterOffset 2 and three strings, parameters 3, 4 and 5 are bound and 5 is
        // returned.
        int result = parameterOffset + strings.length;
        return result;
    }

    @Override
    public int fillInClauseFromArray(Integer[] numbers, PreparedStatement st, int parameterOffset) throws SQLException {
        for (int i = 0; i < numbers.length; i++) {
            // setInt takes an int, so each Integer is unboxed and a null element throws
            // NullPointerException.
            st.setInt(i + parameterOffset + 1, numbers[i]);
        }
        int result = parameterOffset + numbers.length;
        return result;
    }


}
