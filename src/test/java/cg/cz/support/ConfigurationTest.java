package cg.cz.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cg.cz.database.OperatingSystemOperations;
import cz.jalmenex.meddi.support.ProxyConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration over a Tomcat-like layout: the war at <dir>/webapps/integration, the settings in
 * <dir>/conf/servercore.xml, joined as IntegrationServer.init joins them.
 */
class ConfigurationTest {

    @TempDir
    Path dir;

    private Configuration configuration(String servercoreXml) throws Exception {
        final Path war = Files.createDirectories(dir.resolve("webapps").resolve("integration"));
        if (servercoreXml != null) {
            Files.write(Files.createDirectories(dir.resolve("conf")).resolve("servercore.xml"), servercoreXml.getBytes(StandardCharsets.UTF_8));
        }
        final WarPathResolver warPathResolver = new WarPathResolver();
        warPathResolver.setWarPath(war.toString());
        return new Configuration(warPathResolver, new OperatingSystemOperations());
    }

    @Test
    void readsEachSettingFromServercoreXml() throws Exception {
        final Configuration configuration = configuration("<servercore>"
                + "<parameter name=\"meddiHostname\" value=\"https://meddi.example:8443\"/>"
                + "<parameter name=\"medevioHostname\" value=\"https://medevio.example\"/>"
                + "<parameter name=\"httpsProxy\" value=\"http://user:secret@proxy.example:3128\"/>"
                + "<parameter name=\"patientSynnchronizationPeriodSeconds\" value=\"300\"/>"
                + "<parameter name=\"patientSynnchronizationStep\" value=\"50\"/>"
                + "</servercore>");

        final HostnameResolverImpl hostnameResolver = new HostnameResolverImpl(configuration);
        assertEquals("https://meddi.example:8443", hostnameResolver.resolveHostname("meddi"));
        assertEquals("https://medevio.example", hostnameResolver.resolveHostname("MEDEVIO"));
        assertNull(hostnameResolver.resolveHostname("other"));

        final ProxyConfig proxy = configuration.getHttpsProxyConfig();
        assertEquals("proxy.example", proxy.getServer());
        assertEquals(3128, proxy.getPort());
        assertEquals("user", proxy.getUserName());
        assertEquals("secret", proxy.getPassword());

        assertEquals(300, configuration.getPatientSynchronizationPeriodSeconds());
        assertEquals(50, configuration.getPatientSynchronizationStep());
        assertNull(configuration.getDisableNevilMeddiLicenceCheck());
    }

    @Test
    void emptyOrNonNumberValuesGiveNull() throws Exception {
        final Configuration configuration = configuration("<servercore>"
                + "<parameter name=\"httpsProxy\" value=\"\"/>"
                + "<parameter name=\"patientSynnchronizationPeriodSeconds\" value=\"dvě minuty\"/>"
                + "<parameter name=\"patientSynnchronizationStep\" value=\"\"/>"
                + "</servercore>");

        assertNull(configuration.getHttpsProxyConfig());
        assertNull(configuration.getPatientSynchronizationPeriodSeconds());
        assertNull(configuration.getPatientSynchronizationStep());
    }

    @Test
    void missingOrBrokenFileGivesNullSettings() throws Exception {
        final Configuration missing = configuration(null);
        assertNull(missing.getMeddiHostname("meddi"));
        assertNull(missing.getHttpsProxyConfig());
        assertNull(missing.getPatientSynchronizationPeriodSeconds());

        final Configuration broken = configuration("<servercore><parameter name=\"meddiHostname\" value=\"x\">");
        assertNull(broken.getMeddiHostname("meddi"));
        assertNull(broken.getPatientSynchronizationStep());
    }
}
