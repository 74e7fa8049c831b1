/*
 * Declares a lookup of a licence count from AIS type, AIS URL and corporate account id.
 */
package cg.cz.container;

import java.io.IOException;
import java.net.URISyntaxException;

public interface INccCustomerDataResolver {

	Integer resolveMeddiLicenceCount(String aisType, String aisUrl, String corporateAccountSapId) throws IOException, URISyntaxException;
}
