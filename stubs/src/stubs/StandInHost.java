package stubs;

import cg.cz.servercore.IServerCore1;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.sql.DataSource;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the servlet container host the service is deployed to (the start): starts the stand-in servers
 * (AIS, Meddi, Medevio, licence) on localhost, lays out target/host as a Tomcat base (webapps/integration/WEB-INF/web.xml
 * from src/main/webapp, conf/servercore.xml from a template with the stand-ins' addresses filled in), and serves
 * /integration on embedded Tomcat 9 with naming enabled and java:comp/env/global/servercore bound to a
 * {@link ServerCoreStandIn}. The product classes come from the classpath (the web app folder holds only web.xml and
 * its class loader delegates to the parent), so IServerCore1 is loaded once.
 * main(jdbcUrl [port]) is the start (stubs/start, PostgreSQL, port 8080 by default); tests use
 * {@link #start(String, Path)} (free port).
 */
public class StandInHost {

    private static final Logger logger = LoggerFactory.getLogger(StandInHost.class);

    private static final String CONTEXT_PATH = "/integration";
    private static final Path HOST_BASE = Paths.get("target", "host");
    private static final Path WEB_XML = Paths.get("src", "main", "webapp", "WEB-INF", "web.xml");
    private static final Path SERVERCORE_TEMPLATE = Paths.get("stubs", "servercore.xml");

    private AisServerStandIn ais;
    private MeddiServerStandIn meddi;
    private MedevioServerStandIn medevio;
    private LicenceServerStandIn licence;
    private ServerCoreStandIn serverCore;
    private Tomcat tomcat;
    private String baseUrl;

    private StandInHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            throw new IllegalArgumentException("usage: StandInHost <jdbcUrl> [port]");
        }
        final String jdbcUrl = args[0];
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        final StandInHost host = start(jdbcUrl, SERVERCORE_TEMPLATE, port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "stand-in-host-stop"));

        System.out.println();
        System.out.println(String.format("Integration service: %s (meddi/<function>, medevio/<function>)", host.getBaseUrl()));
        System.out.println(String.format("AIS stand-in (X-CGM-AISTYPE: %s, X-CGM-AISURL): %s", ServerCoreStandIn.AIS_TYPE, host.ais.getUrl()));
        System.out.println(String.format("Meddi stand-in: https://%s, Medevio stand-in: https://%s, licence stand-in: %s",
                host.meddi.getHostname(), host.medevio.getHostname(), host.licence.getHostname()));
        System.out.println(String.format("Try: curl -X POST -H 'X-CGM-AISTYPE: %s' -H 'X-CGM-AISURL: %s'"
                + " -d '{\"zam\":\"1\",\"apicode\":\"meddi-token-doctor\"}' %s/meddi/setuserapicode",
                ServerCoreStandIn.AIS_TYPE, host.ais.getUrl(), host.getBaseUrl()));
        System.out.println("Ctrl-C stops it.");
        host.tomcat.getServer().await();
    }

    public static StandInHost start(String jdbcUrl, Path servercoreTemplate) throws Exception {
        return start(jdbcUrl, servercoreTemplate, 0);
    }

    private static StandInHost start(String jdbcUrl, Path servercoreTemplate, int port) throws Exception {
        final StandInHost host = new StandInHost();
        try {
            host.startAll(jdbcUrl, servercoreTemplate, port);
        } catch (Exception | Error e) {
            host.stop();
            throw e;
        }
        return host;
    }

    private void startAll(String jdbcUrl, Path servercoreTemplate, int port) throws Exception {
        logger.info(String.format("+start|%s|%d", servercoreTemplate, port));
        ais = AisServerStandIn.start(Paths.get("stubs", "ais-data.json"));
        meddi = MeddiServerStandIn.start(Paths.get("stubs", "meddi-data.json"));
        medevio = MedevioServerStandIn.start(Paths.get("stubs", "medevio-data.json"));
        licence = LicenceServerStandIn.start();
        serverCore = new ServerCoreStandIn(jdbcUrl, ais.getUrl());
        serverCore.register();

        final Path base = HOST_BASE.toAbsolutePath();
        final Path webapp = base.resolve("webapps").resolve("integration");
        Files.createDirectories(webapp.resolve("WEB-INF"));
        Files.copy(WEB_XML, webapp.resolve("WEB-INF").resolve("web.xml"), StandardCopyOption.REPLACE_EXISTING);
        final String servercore = Files.readString(servercoreTemplate, StandardCharsets.UTF_8)
                .replace("@MEDDI_HOSTNAME@", meddi.getHostname())
                .replace("@MEDEVIO_HOSTNAME@", medevio.getHostname())
                .replace("@LICENCE_HOSTNAME@", licence.getHostname());
        Files.createDirectories(base.resolve("conf"));
        Files.writeString(base.resolve("conf").resolve("servercore.xml"), servercore, StandardCharsets.UTF_8);

        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        tomcat.setHostname("localhost");
        tomcat.setPort(port);
        // Listens on localhost only, unlike a Tomcat connector with no address set, which binds to
        // every interface.
        tomcat.getConnector().setProperty("address", "localhost");
        tomcat.enableNaming();
        // No default web.xml is merged in, unlike Tomcat's usual setup, so the app gets no default
        // or JSP servlet.
        tomcat.setAddDefaultWebXmlToWebapp(false);

        final ContextConfig contextConfig = new ContextConfig();
        contextConfig.setDefaultWebXml(Constants.NoDefaultWebXml);
        final StandardContext context = (StandardContext) tomcat.addWebapp(tomcat.getHost(), CONTEXT_PATH, webapp.toString(), contextConfig);
        context.setParentClassLoader(StandInHost.class.getClassLoader());
        final WebappLoader loader = new WebappLoader();
        // Loads parent-first, unlike Tomcat's default web app loader, which looks in WEB-INF
        // first; that keeps IServerCore1 to a single class.
        loader.setDelegate(true);
        context.setLoader(loader);
        final StandardJarScanner jarScanner = new StandardJarScanner();
        // Jars on the classpath are not scanned, unlike Tomcat's default scanner.
        jarScanner.setScanClassPath(false);
        context.setJarScanner(jarScanner);
        // A servlet that fails to start fails the whole context, which Tomcat by default only
        // logs.
        context.setFailCtxIfServletStartFails(true);
        // the web app's own loader holds no classes, so its leak checks (which warn without --add-opens) have nothing to do
        context.setClearReferencesObjectStreamClassCaches(false);
        context.setClearReferencesRmiTargets(false);
        context.setClearReferencesThreadLocals(false);

        final ContextResource resource = new ContextResource();
        resource.setName("global/servercore");
        resource.setType(IServerCore1.class.getName());
        resource.setProperty("factory", ServerCoreStandIn.Factory.class.getName());
        resource.setProperty(ServerCoreStandIn.INSTANCE_PROPERTY, serverCore.getInstanceId());
        context.getNamingResources().addResource(resource);

        tomcat.start();
        if (context.getState() != LifecycleState.STARTED) {
            throw new IllegalStateException(String.format("%s did not start: %s", CONTEXT_PATH, context.getState()));
        }
        baseUrl = String.format("http://localhost:%d%s", tomcat.getConnector().getLocalPort(), CONTEXT_PATH);
        logger.info(String.format("-start|%s", baseUrl));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public AisServerStandIn getAis() {
        return ais;
    }

    public MeddiServerStandIn getMeddi() {
        return meddi;
    }

    public MedevioServerStandIn getMedevio() {
        return medevio;
    }

    public LicenceServerStandIn getLicence() {
        return licence;
    }

    public DataSource getDataSource() {
        return serverCore.getDataSource();
    }

    public synchronized void stop() {
        logger.info("+stop");
        if (tomcat != null) {
            try {
                tomcat.stop();
                tomcat.destroy();
            } catch (Exception e) {
                logger.error(String.format("tomcat stop|%s", e));
            }
            tomcat = null;
        }
        if (serverCore != null) {
            serverCore.unregister();
        }
        if (licence != null) {
            licence.stop();
            licence = null;
        }
        if (medevio != null) {
            medevio.stop();
            medevio = null;
        }
        if (meddi != null) {
            meddi.stop();
            meddi = null;
        }
        if (ais != null) {
            ais.stop();
            ais = null;
        }
        logger.info("-stop");
    }
}
