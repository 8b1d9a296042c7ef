/*
 * Runs TestHost on a random port with security.enforce-authentication=true and drives it over HTTP
 * through HostClient. Tests build signed tokens with HostClient.token and call /api/host/me, which
 * echoes the tenant the filters established. They check which tokens, headers and internal tokens
 * authenticate, which licence, user, roles and authorities follow, and when the answer is 401 or
 * 403. Public paths, preflight, paths outside /api and the startup check on secret length are
 * covered too.
 */
package com.bramelia.common.tenant.security;

import static com.bramelia.testhost.HostClient.token;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.testhost.HostClient;
import com.bramelia.testhost.HostClient.Answer;
import com.bramelia.testhost.TestHost;

import io.jsonwebtoken.Jwts;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(classes = TestHost.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "security.enforce-authentication=true")
class EnforcedWebTest {

    /**
     * Fixed so the echoed uuid can be compared verbatim.
     */
    private static final String UUID = "0b6f3c1e-5a4d-4e8e-9d7a-1c2b3d4e5f60";

    @LocalServerPort
    private int port;

    private HostClient host;

    @BeforeEach
    void setUp() {
        host = new HostClient(port);
    }

    @Test
    void anAccessTokenEstablishesTheTenant() throws Exception {
        // The permissions claim is a single comma-separated string yet comes back as a list
        // holding both entries; the licence and username are not among the claims passed here.
        String token = token(Map.of("tenantUuid", UUID, "roles", List.of("CASHIER"), "permissions", "setting, report"));
        Answer me = host.get("/api/host/me", "token", token);
        assertEquals(200, me.status());
        assertEquals("LIC-100", me.text("license"));
        assertEquals("alice", me.text("username"));
        assertEquals(UUID, me.text("uuid"));
        assertEquals("[\"CASHIER\"]", me.json().get("roles").toString());
        assertThat(me.json().get("permissions").toString()).contains("\"setting\"", "\"report\"");
        // The CASHIER role does not become an authority: the verified tenant carries only
        // ROLE_TENANT_VERIFIED.
        assertEquals("[\"ROLE_TENANT_VERIFIED\"]", me.json().get("authorities").toString());
    }

    @Test
    void otherTokensAreRefused() throws Exception {
        assertEquals(401, host.get("/api/host/me").status());
        // The same secret signed with HS256 is refused, so the algorithm is checked along with the
        // key.
        assertEquals(401, host.get("/api/host/me", "token", token(Map.of(), HostClient.SECRET, Jwts.SIG.HS256, 600)).status());
        assertEquals(401, host.get("/api/host/me", "token", token(Map.of("tokenType", "REFRESH"))).status());
        // A jti that TestHost marks as revoked is refused, while another jti passes.
        assertEquals(401, host.get("/api/host/me", "token", token(Map.of("jti", TestHost.REVOKED_JTI))).status());
        assertEquals(200, host.get("/api/host/me", "token", token(Map.of("jti", "live-jti"))).status());
        // Refused: the HS512 token built with -60 instead of 600, the one signed with a secret
        // whose letters differ only in case, and a blank licenseNumber claim.
        assertEquals(401, host.get("/api/host/me", "token", token(Map.of(), HostClient.SECRET, Jwts.SIG.HS512, -60)).status());
        assertEquals(401, host.get("/api/host/me", "token",
                token(Map.of(), HostClient.SECRET.replace('t', 'T'), Jwts.SIG.HS512, 600)).status());
        assertEquals(401, host.get("/api/host/me", "token", token(Map.of("licenseNumber", " "))).status());
    }

    @Test
    void customerAndOrganizationTokens() throws Exception {
        // With a blank username, a CUSTOMER token is named after its customerId, takes its role
        // from the singular role claim, and is not a platform admin.
        Map<String, Object> customer = Map.of("username", "", "role", "CUSTOMER", "customerId", 77);
        Answer me = host.get("/api/host/me", "token", token(customer));
        assertEquals("customer:77", me.text("username"));
        assertEquals("[\"CUSTOMER\"]", me.json().get("roles").toString());
        assertFalse(me.json().get("platformAdmin").asBoolean());

        // An organization token with a blank licence becomes a platform admin with no licence of
        // its own, and it can act for the licence named in X-License-Number.
        String organization = token(Map.of("username", "ops", "licenseNumber", "", "userType", "organization"));
        Answer admin = host.get("/api/host/me", "token", organization);
        assertTrue(admin.json().get("platformAdmin").asBoolean());
        assertEquals(null, admin.text("license"));
        assertEquals("[\"ROLE_PLATFORM_ADMIN\",\"ROLE_TENANT_VERIFIED\"]", admin.json().get("authorities").toString());
        assertEquals("LIC-5", host.get("/api/host/me", "token", organization, "X-License-Number", "LIC-5").text("license"));
    }

    @Test
    void tenantClaimsAreChecked() throws Exception {
        String token = token(Map.of());
        // A header naming the token's own licence passes; a different tenant, or the platform
        // licence, is refused with 403.
        assertEquals(200, host.get("/api/host/me", "token", token, "X-License-Number", "LIC-100").status());
        assertEquals(403, host.get("/api/host/me", "token", token, "X-Tenant-ID", "LIC-200").status());
        assertEquals(403, host.get("/api/host/me", "token", token, "X-License-Number", "FFL-PLATFORM").status());

        // A correct internal token plus a licence header authenticates as internal-service for
        // that licence; without the header, or with a wrong token, the answer is 401.
        Answer internal = host.get("/api/host/me", "X-Internal-Token", "internal-test-token", "X-License-Number", "LIC-9");
        assertEquals("LIC-9", internal.text("license"));
        assertEquals("internal-service", internal.text("username"));
        assertEquals(401, host.get("/api/host/me", "X-Internal-Token", "internal-test-token").status());
        assertEquals(401, host.get("/api/host/me", "X-Internal-Token", "guess", "X-License-Number", "LIC-9").status());
    }

    @Test
    void publicPathsPreflightAndTheChain() throws Exception {
        // Health needs no token and reports the database as UP, and an OPTIONS preflight passes
        // without one.
        Answer health = host.get("/api/health");
        assertEquals(200, health.status());
        assertEquals("UP", health.text("status"));
        assertEquals("UP", health.json().get("database").get("status").asText());
        assertEquals(200, host.call("OPTIONS", "/api/host/me").statusCode());
        // Outside /api/* only the Spring Security chain decides: an anonymous call is denied.
        assertEquals(403, host.get("/elsewhere").status());

        // Public matching respects path segments: a trailing slash and a deeper path ending in
        // /health pass, /api/healthz does not, and null is not public.
        assertTrue(TenantSecurityFilter.isPublicPath("/api/health/"));
        assertTrue(TenantSecurityFilter.isPublicPath("/api/payments/providers/upi/health"));
        assertTrue(TenantSecurityFilter.isPublicPath("/api/auth/login"));
        assertFalse(TenantSecurityFilter.isPublicPath("/api/healthz"));
        assertFalse(TenantSecurityFilter.isPublicPath(null));
    }

    @Test
    void aShortSecretStopsTheStart() {
        // A 63-byte secret stops the start; Spring wraps the failure, so the loop walks to the
        // root cause before checking it.
        Exception failure = assertThrows(Exception.class, () -> new SpringApplicationBuilder(TestHost.class)
                .run("--server.port=0", "--app.jwt.secret=" + "s".repeat(63)).close());
        Throwable root = failure;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        assertThat(root).isInstanceOf(IllegalStateException.class).hasMessageContaining("at least 64 bytes");
    }
}
