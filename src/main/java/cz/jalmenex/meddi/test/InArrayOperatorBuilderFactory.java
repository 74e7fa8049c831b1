/*
 * Picks the array-binding strategy for a connection. If the connection's toString contains
 * "jdbc:h2" it uses one placeholder per element; otherwise it binds one SQL array with =ANY.
 */
package cz.jalmenex.meddi.test;

import java.sql.Connection;

public class InArrayOperatorBuilderFactory {

    public static boolean isH2Databse(Connection c) {
        String s = c.toString();
        boolean result = s.contains("jdbc:h2");
        return result;
    }

    public static InArrayOperatorBuilder createFromConnection(Connection c) {
        boolean isH2Databse = isH2Databse(c);
        InArrayOperatorBuilder result;
        if (isH2Databse) {
            result = new InOperatorHelper();
        } else {
            result = new AnyOperatorHelper();
        }
        return result;
    }
}
