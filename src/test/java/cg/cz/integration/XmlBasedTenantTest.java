/*
 * Checks that a tenant built from an XML manifest string returns the texts of its aisType and
 * aisUrl elements, with XML entities such as &amp; resolved. An absent element, or a manifest that
 * does not parse, yields null from the getters instead of an exception.
 */
package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** XmlBasedTenant reading a database manifest of IServerCore1.readDatabases. */
class XmlBasedTenantTest {

    @Test
    void readsAisTypeAndUnescapedAisUrlFromManifest() {
        final XmlBasedTenant tenant = new XmlBasedTenant("<?xml version=\"1.0\"?>\n<database>\n  <aisType>PCDOKTOR</aisType>\n"
                + "  <aisUrl>http://127.0.0.1:18080/ais?db=1&amp;x=a b</aisUrl>\n</database>");
        assertEquals("PCDOKTOR", tenant.getAisType());
        assertEquals("http://127.0.0.1:18080/ais?db=1&x=a b", tenant.getAisUrl());
    }

    @Test
    void missingElementOrBrokenManifestGivesNullWithoutThrowing() {
        final XmlBasedTenant noUrl = new XmlBasedTenant("<database><aisType>PCDOKTOR</aisType></database>");
        assertEquals("PCDOKTOR", noUrl.getAisType());
        assertNull(noUrl.getAisUrl());

        // The closing database tag is absent, so the whole manifest fails to parse and even
        // aisType, present in the text, comes back null.
        final XmlBasedTenant broken = new XmlBasedTenant("<database><aisType>PCDOKTOR</aisType>");
        assertNull(broken.getAisType());
        assertNull(broken.getAisUrl());
    }
}
