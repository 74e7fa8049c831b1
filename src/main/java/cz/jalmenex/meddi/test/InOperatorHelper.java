package cz.jalmenex.meddi.test;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InOperatorHelper implements InArrayOperatorBuilder {
    @Override
    public String buildInClauseFromArray(int partnerNosLength) {
        StringBuffer inClauseSqlBuffer = new StringBuffer();
        inClauseSqlBuffer.append(" IN (");
        for (int i = 0; i<partnerNosLength;i++) {
            if (i>0) {
                inClauseSqlBuffer.append(",");
            }
            inClauseSqlBuffer.append("?");
        }
        inClauseSqlBuffer.append(")");
        return inClauseSqlBuffer.toString();
    }

    @Override
    public int fillInClauseFromArray(String[] string, PreparedStatement st, int parameterOffset) throws SQLException {
        for (int i = 0; i < string.length; i++) {
            st.setString(i + parameterOffset + 1, string[i]);
        }
        int result = parameterOffset + string.length;
        return result;
    }

    @Override
    public int fillInClauseFromArray(Integer[] numbers, PreparedStatement st, int parameterOffset) throws SQLException {
        for (int i = 0; i < numbers.length; i++) {
            st.setInt(i + parameterOffset + 1, numbers[i]);
        }
        int result = parameterOffset + numbers.length;
        return result;
    }


}
