/*
 * Starts TestHost on a random port with security.enforce-authentication unset, which the host
 * reads as false, and checks over HTTP what passes. An anonymous call reaches the handler with
 * only ROLE_ANONYMOUS and no licence. The token's own licence, LIC-100 by default, wins over a
 * different X-License-Number header. Asking for FFL-PLATFORM is refused with 403. Unknown paths
 * give 404, and handler failures give 500 on public and tenant paths alike.
 */
package com.bramelia.common.tenant.security;

import static com.bramelia.testhost.HostClient.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.testhost.HostClient;
import com.bramelia.testhost.HostClient.Answer;
import com.bramelia.testhost.TestHost;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(classes = TestHost.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UnenforcedWebTest {

    @LocalServerPort
    private int port;

    @Test
    void shortfallsAreLetThroughButThePlatformTenantIsNot() throws Exception {
        HostClient host = new HostClient(port);
        Answer anonymous = host.get("/api/host/me");
        assertEquals(200, anonymous.status());
        assertTrue(!anonymous.json().has("license"));
        assertEquals("[\"ROLE_ANONYMOUS\"]", anonymous.json().get("authorities").toString());

        String token = token(Map.of());
        Answer mismatch = host.get("/api/host/me", "token", token, "X-License-Number", "LIC-200");
        assertEquals(200, mismatch.status());
        assertEquals("LIC-100", mismatch.text("license"));

        assertEquals(403, host.get("/api/host/me", "token", token, "X-License-Number", "FFL-PLATFORM").status());
        assertEquals(404, host.get("/elsewhere").status());
        assertEquals(500, host.get("/api/public/fail").status());
        assertEquals(500, host.get("/api/host/fail").status());
    }
}
