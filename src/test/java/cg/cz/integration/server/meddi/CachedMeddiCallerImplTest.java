/*
 * Checks the member cache in front of the cloud caller. A raw caller talks HTTPS to the stub
 * server, and the caching caller keeps its answers in the repository-backed document cache. All
 * three share one clock lambda over the static now, so the test advances time by reassigning it.
 */
package cg.cz.integration.server.meddi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cg.cz.container.HostedService;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.common.IMeddiCaller;
import cg.cz.integration.server.common.NowGenerator;
import cg.cz.integration.server.dto.Member;
import cg.cz.integration.server.meddi.dto.InviteUserInputBuilder;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MeddiServerStandIn;

class CachedMeddiCallerImplTest {

    private static MeddiServerStandIn meddi;
    private static LocalDateTime now = LocalDateTime.of(2024, 5, 1, 8, 0);
    private static IMeddiCaller caller;

    @BeforeAll
    static void start() throws Exception {
        meddi = MeddiServerStandIn.start(Paths.get("stubs", "meddi-data.json"));
        final NowGenerator nowGenerator = () -> now;
        // as IntegrationServer joins them
        final IMeddiCaller rawMeddiCaller = new MeddiCallerImpl(new HttpsApacheCallerImpl(null), nowGenerator, meddi.getHostname());
        caller = new CachedMeddiCallerImpl(rawMeddiCaller, new DocumentCacheImpl(new RepositoryImpl(HostedService.database(), nowGenerator)), nowGenerator);
    }

    @AfterAll
    static void stop() {
        meddi.stop();
    }

    @Test
    void membersComeFromCacheUntilTheyExpire() throws Exception {
        final IntegrationValues doctor = new IntegrationValues("meddi", "meddi-token-doctor", "wp-ordinace");
        assertEquals(Set.of("user-doctor", "user-nurse"), memberIds(doctor));

        final InviteUserInputBuilder invitation = new InviteUserInputBuilder();
        invitation.setEmail("petr.novy@example.cz");
        invitation.setFirstName("Petr");
        invitation.setLastName("Nový");
        invitation.setRoleIds(new String[]{"nurse"});
        // The invitation goes straight to the server and adds a member, but it does not refresh
        // the cached member list for this token.
        final String newUserId = caller.inviteUser(doctor, invitation).toJson().getString("userId");

        now = now.plusMinutes(9);
        assertEquals(Set.of("user-doctor", "user-nurse"), memberIds(doctor));
        // another user's token is another cache entry
        assertEquals(Set.of("user-doctor", "user-nurse", newUserId),
                memberIds(new IntegrationValues("meddi", "meddi-token-nurse", "wp-ordinace")));

        // Nine plus two minutes puts the doctor's entry past its age limit. The list is fetched
        // again and now includes the invited user.
        now = now.plusMinutes(2);
        assertEquals(Set.of("user-doctor", "user-nurse", newUserId), memberIds(doctor));
    }

    private static Set<String> memberIds(IntegrationValues integrationValues) throws Exception {
        return caller.members(integrationValues).getMemberStream().map(Member::getUserId).collect(Collectors.toSet());
    }
}
