package cg.cz.servercore;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Rozhraní kontejneru (JNDI java:comp/env/global/servercore), jen členy, které integrace volá.
 */
public interface IServerCore1 {

	/**
	 * @return klíč "ais" + dbid, hodnota XML manifest databáze (viz XmlBasedTenant)
	 */
	Map<String, String> readDatabases() throws SQLException;

	/**
	 * @return datasource podle dbid, nebo (je-li dbid null) podle aisType a aisUrl; null pokud žádná neodpovídá
	 */
	DataSource resolveDataSource(String name, String aisUrl, String aisType, String dbid) throws SQLException;

	/**
	 * @return dbid (bez prefixu "ais") databáze podle aisType a aisUrl; null pokud žádná neodpovídá
	 */
	String resolveDbid(String name, String aisUrl, String aisType, String dbid) throws SQLException;
}
