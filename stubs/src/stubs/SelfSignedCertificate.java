package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the TLS certificates of the outside HTTPS servers (Meddi, Medevio, licence): a self-signed certificate
 * for CN=localhost (SAN dns:localhost), made once per JVM with the JDK's keytool in a keystore under target/.
 * HttpsApacheCallerImpl validates certificates against the JVM's trust store and verifies the host name (localhost
 * here), so the keystore is also made the JVM's trust store, as a deployment's trust store holds the real servers' CAs.
 */
public final class SelfSignedCertificate {

    private static SSLContext sslContext;

    private SelfSignedCertificate() {
    }

    public static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            final char[] password = UUID.randomUUID().toString().toCharArray();
            final Path directory = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "tls-");
            final Path keystore = directory.resolve("localhost.p12");
            final Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
            final Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-noprompt",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true)
                    .start();
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException(String.format("keytool failed: %s", output));
            }
            directory.toFile().deleteOnExit();
            keystore.toFile().deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", keystore.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                keyStore.load(in, password);
            }
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), null, null);
            sslContext = context;
        }
        return sslContext;
    }
}
