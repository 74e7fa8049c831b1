package stubs;

import cg.cz.servercore.IServerCore1;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the servlet container's servercore (cg.cz.servercore.IServerCore1, bound in JNDI as
 * java:comp/env/global/servercore): it knows one AIS database, dbid "1", aisType "PCDOKTOR" and the aisUrl of
 * the AIS stand-in, and hands out its DataSource on a JDBC URL: PostgreSQL (the driver's PGSimpleDataSource;
 * user and password may ride in the URL, e.g. ?user=..&password=..) for the start, H2 (JdbcDataSource) in tests.
 * For H2 the schema src/main/resources/integration.sql is loaded once, from the classpath, when the stand-in is
 * made; an in-memory H2 URL therefore needs ;DB_CLOSE_DELAY=-1 to keep it.
 * {@link Factory} is the JNDI object factory through which Tomcat hands the registered instance to the web app.
 */
public class ServerCoreStandIn implements IServerCore1 {

    public static final String DBID = "1";
    public static final String AIS_TYPE = "PCDOKTOR";

    public static final String INSTANCE_PROPERTY = "instance";
    private static final AtomicInteger instanceCounter = new AtomicInteger();
    private static final Map<String, ServerCoreStandIn> instances = new ConcurrentHashMap<>();

    private final Logger logger = LoggerFactory.getLogger(ServerCoreStandIn.class);

    private final String aisUrl;
    private final DataSource dataSource;
    private final String instanceId = Integer.toString(instanceCounter.incrementAndGet());

    public ServerCoreStandIn(String jdbcUrl, String aisUrl) throws SQLException {
        logger.info(String.format("+ServerCoreStandIn|%s|%s", jdbcUrl.replaceAll("password=[^&;]*", "password=***"), aisUrl));
        this.aisUrl = aisUrl;
        if (jdbcUrl.startsWith("jdbc:h2:")) {
            final JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL(jdbcUrl);
            try (Connection con = h2.getConnection(); Statement statement = con.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/integration.sql'");
            }
            dataSource = h2;
        } else {
            final PGSimpleDataSource postgres = new PGSimpleDataSource();
            postgres.setURL(jdbcUrl);
            dataSource = postgres;
        }
        logger.info(String.format("-ServerCoreStandIn|%s", this));
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    private boolean matches(String aisUrl, String aisType, String dbid) {
        final boolean result;
        if (dbid != null) {
            result = DBID.equals(dbid);
        } else {
            result = AIS_TYPE.equals(aisType) && this.aisUrl.equals(aisUrl);
        }
        return result;
    }

    @Override
    public Map<String, String> readDatabases() {
        final String manifest = String.format("<database><aisType>%s</aisType><aisUrl>%s</aisUrl></database>",
                escapeXml(AIS_TYPE), escapeXml(aisUrl));
        return Collections.singletonMap("ais" + DBID, manifest);
    }

    @Override
    public DataSource resolveDataSource(String name, String aisUrl, String aisType, String dbid) {
        final DataSource result = matches(aisUrl, aisType, dbid) ? dataSource : null;
        logger.info(String.format("resolveDataSource|%s|%s|%s|%s|%s", name, aisUrl, aisType, dbid, result != null));
        return result;
    }

    @Override
    public String resolveDbid(String name, String aisUrl, String aisType, String dbid) {
        final String result = matches(aisUrl, aisType, dbid) ? DBID : null;
        logger.info(String.format("resolveDbid|%s|%s|%s|%s|%s", name, aisUrl, aisType, dbid, result));
        return result;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Makes this instance reachable for {@link Factory} under {@link #getInstanceId()} (until {@link #unregister()}).
     */
    public void register() {
        instances.put(instanceId, this);
    }

    public void unregister() {
        instances.remove(instanceId);
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return String.format("ServerCoreStandIn{dbid=%s, aisType=%s, aisUrl=%s, instance=%s}", DBID, AIS_TYPE, aisUrl, instanceId);
    }

    /**
     * JNDI object factory of a Tomcat resource (factory property) whose "instance" property names a registered
     * ServerCoreStandIn.
     */
    public static class Factory implements ObjectFactory {

        @Override
        public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
            final Reference reference = (Reference) obj;
            final String instanceId = Objects.toString(reference.get(INSTANCE_PROPERTY).getContent(), null);
            final ServerCoreStandIn result = instances.get(instanceId);
            if (result == null) {
                throw new IllegalStateException(String.format("No ServerCoreStandIn registered as %s", instanceId));
            }
            return result;
        }
    }
}
