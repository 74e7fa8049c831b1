package cg.cz.integration.server.medevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.medevio.dto.PatientUpdateBuilder;

import cz.jalmenex.meddi.support.NowGeneratorImpl;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MedevioServerStandIn;

/**
 * PatientRedirectCaller on a merged Medevio patient: an update (the reads are in MedevioFunctionsTest, through the servlet).
 */
class PatientRedirectCallerTest {

    private static final IntegrationValues DOCTOR = new IntegrationValues("medevio", "medevio-token-doctor", "ordinace-standin");

    private static MedevioServerStandIn medevio;
    private static IMeddiCaller caller;

    @BeforeAll
    static void start() throws Exception {
        medevio = MedevioServerStandIn.start(Paths.get("stubs", "medevio-data.json"));
        // as CallerFactoryImpl joins them for "medevio"
        caller = new PatientRedirectCaller(new MedevioCallerImpl(new HttpsApacheCallerImpl(null), new NowGeneratorImpl(), medevio.getHostname()));
    }

    @AfterAll
    static void stop() {
        medevio.stop();
    }

    @Test
    void anUpdateOfAMergedPatientGoesToThePatientItWasMergedInto() throws Exception {
        final PatientUpdateBuilder update = new PatientUpdateBuilder();
        update.setContactPhone("+420602999999");
        assertEquals(200, caller.updatePatient(DOCTOR, "pt-novak-old", update).getStatusCode());
        synchronized (medevio) {
            final JSONObject state = medevio.state();
            final JSONObject novak = state.getJSONArray("patients").getJSONObject(0);
            final JSONObject novakOld = state.getJSONArray("patients").getJSONObject(2);
            assertEquals("pt-novak", novak.getString("id"));
            assertEquals("pt-novak-old", novakOld.getString("id"));
            assertEquals("+420602999999", novak.getString("phone"));
            assertFalse(novakOld.has("phone"));
        }
    }
}
