/*
 * Binds a whole Java array as one SQL array parameter, so the clause fragment is the fixed
 * "=ANY(?)" whatever the array length. Each fill method builds the array through the statement's
 * own connection, binds it at the position after parameterOffset and returns that position as the
 * new offset.
 */
package cz.jalmenex.meddi.test;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AnyOperatorHelper implements InArrayOperatorBuilder {
    @Override
    public String buildInClauseFromArray(int arrayLength) {
        return "=ANY(?)";
    }

    @Override
    public int fillInClauseFromArray(String[] strings, PreparedStatement st, int parameterOffset) throws SQLException {
        Array array = st.getConnection().createArrayOf("varchar", strings);
        st.setArray(parameterOffset + 1, array);
        // With parameterOffset 2 the array is bound as parameter 3 and 3 is returned, ready for
        // the next parameter.
        int result = parameterOffset + 1;
        return result;
    }

    @Override
    public int fillInClauseFromArray(Integer[] numbers, PreparedStatement st, int parameterOffset) throws SQLException {
        Array array = st.getConnection().createArrayOf("int4", numbers);
        st.setArray(parameterOffset + 1, array);
        int result = parameterOffset + 1;
        return result;
    }

}
