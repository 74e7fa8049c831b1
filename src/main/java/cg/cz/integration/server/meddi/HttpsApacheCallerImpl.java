/*
 * Sends HTTPS requests through Apache HttpClient and returns the status code, body and any failure
 * as one value instead of throwing. invoke and invokeBinary turn an optional JSON string into a
 * UTF-8 body, and uploadFile wraps raw bytes as a multipart part. All three go through
 * invokeBinaryInternal, which builds a fresh client for each call, optionally routes it through
 * the configured proxy, and closes it before returning. invoke and uploadFile then decode the byte
 * payload as UTF-8 text. The only shared state is the proxy configuration, which is set once in
 * the constructor.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.server.common.IHttpsCaller;
import cg.cz.integration.server.common.ResponseWithStatus;

import cz.jalmenex.meddi.support.ProxyConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsApacheCallerImpl implements IHttpsCaller {

    private final Logger log = LoggerFactory.getLogger(HttpsApacheCallerImpl.class);
    /**
     * When null, requests connect directly; otherwise every request goes through this proxy, with
     * credentials if they are configured.
     */
    private final ProxyConfig proxyConfig;

    public HttpsApacheCallerImpl(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }


    @Override
    public ResponseWithStatus uploadFile(String address, String method, Set<Map.Entry<String, String>> extraHeaders, byte[] data) throws IOException {
        // The bytes are sent as a single part named "file" of type application/octet-stream with a
        // fixed filename. No Content-Type header is passed below, so the header comes from the
        // multipart entity, which carries the boundary.
        HttpEntity inputEntity = MultipartEntityBuilder.create()
                .addBinaryBody("file", data, ContentType.DEFAULT_BINARY, "dummy")
                .build();

        // A null method becomes POST here because an entity is always present.
        BinaryResponseWithStatus binaryResult = invokeBinaryInternal(address,method,extraHeaders,inputEntity,null);
        // A null payload, meaning the request failed before a body was read, stays null and does
        // not become an empty string.
        ResponseWithStatus result = new ResponseWithStatus(binaryResult.getStatusCode()
                , binaryResult.getPayload()!=null?new String(binaryResult.getPayload(),StandardCharsets.UTF_8):null, binaryResult.getIoException());
        return result;

    }

    @Override
    public ResponseWithStatus invoke(String address,String method,Set<Map.Entry<String,String>> extraHeaders,String inputJson) throws IOException {
        // Entry and exit are logged at info level with method and address: the request JSON here,
        // and the wrapped result on exit.
        log.info(String.format("+invoke|%s|%s|%s",method,address,inputJson));
        BinaryResponseWithStatus binaryResult = invokeBinary(address,method,extraHeaders,inputJson);
        ResponseWithStatus result = new ResponseWithStatus(binaryResult.getStatusCode()
                , binaryResult.getPayload()!=null?new String(binaryResult.getPayload(),StandardCharsets.UTF_8):null, binaryResult.getIoException());
        log.info(String.format("-invoke|%s|%s|%s",method,address,result));
        return result;
    }

    public BinaryResponseWithStatus invokeBinary(String address,String method,Set<Map.Entry<String,String>> extraHeaders,String inputJson) throws IOException {
        BinaryResponseWithStatus result;

        // Without JSON, no entity and no Content-Type are sent, so a null method resolves to GET.
        if (inputJson!=null) {
            String contentType="application/json; charset=utf-8";
            byte[] inputData = inputJson.getBytes(StandardCharsets.UTF_8);
            HttpEntity inputEntity = new ByteArrayEntity(inputData);

            result = invokeBinaryInternal(address,method,extraHeaders,inputEntity,contentType);
        } else {
            result = invokeBinaryInternal(address,method,extraHeaders,null,null);
        }
        return result;
    }

    /**
     * Every Exception is caught and returned inside the result rather than thrown. If no response
     * was read, statusCode stays 0 and payload stays null. A non-2xx HTTP status is not treated as
     * an error; it is returned together with its body.
     */
    private BinaryResponseWithStatus invokeBinaryInternal(String address,String method,Set<Map.Entry<String,String>> extraHeaders,HttpEntity inputEntity,String contentType) throws IOException {
        // The default method is POST when a body is given and GET otherwise; a non-null method is
        // used exactly as passed.
        if (method==null) {
            if (inputEntity!=null)  {
                method="POST";
            } else {
                method="GET";
            }
        }
        byte[] payload=null;
        IOException resultException=null;
        int statusCode=0;
        try {
            SSLContext sslContext=null;


            try {

                // A null key store with no trust strategy makes the builder fall back to the JVM's
                // default trust managers, so servers are checked against the platform's default
                // certificate authorities.
                sslContext = SSLContexts.custom().loadTrustMaterial(
                        (KeyStore) null,
                        null).build();


            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Each crypto failure is rethrown as an IOException, which the outer catch below
                // stores in resultException instead of letting it propagate.
                throw new IOException(String.format("Crypto exception : %s", e,this));
            } catch (KeyManagementException e) {
                e.printStackTrace();
                throw new IOException(String.format("Crypto exception : %s", e,this));

            } catch (KeyStoreException e) {
                e.printStackTrace();
                throw new IOException(String.format("Crypto exception : %s", e,this));
            }

            // Limits the handshake to the three listed protocol versions, leaves cipher suites at
            // their default (null), and checks the host name against the server certificate.
            SSLConnectionSocketFactory
                    sslSf = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"},
                    null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            HttpClientBuilder clientBuilder = HttpClients.custom().setSSLSocketFactory(
                    sslSf);

            if (proxyConfig!=null) {
                // Setting the proxy in the default request config applies it to every request made
                // by this client.
                HttpHost proxyHost = new HttpHost(proxyConfig.getServer(), proxyConfig.getPort());
                RequestConfig defaultRequestConfig = RequestConfig.custom().setProxy(proxyHost).build();
                clientBuilder.setDefaultRequestConfig(defaultRequestConfig);

                Credentials credentials=null;
                // A non-null domain selects NTCredentials, built even if the user name or password
                // is null. Without a domain, user/password credentials are set only when both are
                // present; otherwise the proxy is used without authentication.
                if (proxyConfig.getDomain()!=null) {
                    credentials = new NTCredentials(proxyConfig.getUserName(),proxyConfig.getPassword(),proxyConfig.getWorkstation(),proxyConfig.getDomain());
                } else {
                    if ((proxyConfig.getUserName() != null) && (proxyConfig.getPassword() != null)) {
                        credentials = new UsernamePasswordCredentials(proxyConfig.getUserName(), proxyConfig.getPassword());
                    }
                }
                if (credentials!=null) {
                    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    // The credentials are scoped to the proxy host and port, so they are offered
                    // only to the proxy and not to the target server.
                    credentialsProvider.setCredentials(new AuthScope(proxyHost), credentials);
                    clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
            }
            // A new client is built for each call and closed in the finally block below, so no
            // connections or cookies carry over between calls.
            CloseableHttpClient httpClient = clientBuilder.build();
            try {
                RequestBuilder requestBuilder = RequestBuilder.create(method)
                        .setUri(address);
                if (extraHeaders!=null) {
                    // Headers are appended in the set's iteration order; addHeader does not
                    // replace, so every entry is sent even if names repeat.
                    for (Map.Entry<String,String> extraHeader:extraHeaders) {
                        requestBuilder = requestBuilder.addHeader(extraHeader.getKey(),extraHeader.getValue());
                    }
                }
                if (inputEntity!=null) {
                    // Only the JSON path supplies a Content-Type; the multipart upload passes null
                    // and relies on the entity's own type.
                    if (contentType!=null) {
                        requestBuilder=requestBuilder
                                .addHeader("Content-Type", contentType);
                    }
                    requestBuilder=requestBuilder.setEntity(inputEntity);
                }

                log.debug(String.format("Send message to %s",address));
                CloseableHttpResponse response = httpClient.execute(requestBuilder.build());


                try {
                    HttpEntity entity = response.getEntity();
                    // The whole body is buffered in memory before the status is read. A response
                    // without an entity fails at this point and ends in the generic catch below.
                    payload = IOUtils.toByteArray(entity.getContent());
                    statusCode = response.getStatusLine().getStatusCode();
                    // Consuming the entity after reading it releases its stream before the
                    // response is closed.
                    EntityUtils.consume(entity);
                } finally {
                    response.close();
                }
            } finally {
                httpClient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            resultException = e;
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures are wrapped in an IOException that keeps the original as its cause,
            // so callers only ever see one exception type.
            resultException = new IOException(String.format("Nečekaná chyba: %s", e.getMessage()), e);
        }

        // Status 0 with an exception means no HTTP status was obtained. A real status can also
        // arrive with an exception if the failure happened after the status was read, for example
        // while consuming or closing.
        BinaryResponseWithStatus result = new BinaryResponseWithStatus(statusCode,payload,resultException);

        return result;
    }

}
