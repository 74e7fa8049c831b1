/*
 * Builds CgmHeaderParams from a fake HttpServletRequest whose headers come from a plain map. It
 * checks how the servlet path splits into integration system and function, and how the X-CGM-*
 * headers are read. The request is a dynamic proxy that answers only the two header methods. The
 * tests passing therefore shows that headersToMap needs nothing else from the request.
 */
package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.jalmenex.nevil.support.ServletSupport;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * CgmHeaderParams as IntegrationServer.doPost builds it: the headers through ServletSupport.headersToMap,
 * the servlet path /<system>/<function>.
 */
class CgmHeaderParamsTest {

    private static CgmHeaderParams params(Map<String, String> headers, String servletPath) {
        // Any other method called on the proxy throws UnsupportedOperationException, so an
        // unexpected use of the request fails the test.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeaderNames":
                            // Names come back in the map's own spelling and order. Any
                            // case-insensitive matching must therefore happen in headersToMap or
                            // CgmHeaderParams, not here.
                            return Collections.enumeration(headers.keySet());
                        case "getHeader":
                            // A name missing from the map gives null, the same as a servlet
                            // request without that header.
                            return headers.get((String) args[0]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        return new CgmHeaderParams(ServletSupport.headersToMap(request), servletPath);
    }

    @Test
    void splitsServletPathIntoSystemAndFunction() {
        // "/meddi/getpatient" splits into system "meddi" and function "getpatient" at the second
        // slash.
        final CgmHeaderParams full = params(Map.of(), "/meddi/getpatient");
        assertEquals("meddi", full.getIntegrationSystem());
        assertEquals("getpatient", full.getFunction());

        // With a single segment only the system is set.
        final CgmHeaderParams systemOnly = params(Map.of(), "/medevio");
        assertEquals("medevio", systemOnly.getIntegrationSystem());
        assertNull(systemOnly.getFunction());

        // A null path, an empty one and a bare slash all yield neither system nor function.
        for (String path : new String[] { null, "", "/" }) {
            final CgmHeaderParams none = params(Map.of(), path);
            assertNull(none.getIntegrationSystem(), path);
            assertNull(none.getFunction(), path);
        }
    }

    @Test
    void readsXCgmHeadersWhateverTheirCaseAndDecodesAisUrl() {
        // The URL holds a space, '&' and '+'. URLEncoder turns these into '+', "%26" and "%2B", so
        // getAisUrl returns the original only if decoding reverses each one.
        final String aisUrl = "http://127.0.0.1:18080/ais?db=a b&x=1+2";
        final Map<String, String> headers = new LinkedHashMap<>();
        // The same prefix in three spellings (lower, mixed and upper case) must all be found.
        headers.put("x-cgm-aistype", "PCDOKTOR");
        headers.put("X-Cgm-AisUrl", URLEncoder.encode(aisUrl, StandardCharsets.UTF_8));
        headers.put("X-CGM-AUTHUSERID", "42");
        // A header without the X-CGM prefix, to show that unrelated headers sit alongside.
        headers.put("content-type", "application/json");
        final CgmHeaderParams params = params(headers, "/meddi/importpatients");
        // Built without X-CGM-AUTHUSERID, so getAuthUserId must be null rather than empty.
        final CgmHeaderParams noUser = params(Map.of("X-CGM-AISTYPE", "PCDOKTOR"), "/meddi/importpatients");

        assertEquals("PCDOKTOR", params.getAisType());
        assertEquals(aisUrl, params.getAisUrl());
        assertEquals("42", params.getAuthUserId());
        assertNull(noUser.getAuthUserId());
    }
}
