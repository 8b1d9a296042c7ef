/*
 * Runs the tenant aspects against the TestHost.Operations bean in a full web context, calling it
 * directly rather than over HTTP. Each test sets the thread's TenantContext through tenant() and
 * clears it afterwards. Refusals are read as the status code of the ResponseStatusException they
 * throw: 401 when no context is present, 403 when a permission, role or licence is refused.
 */
package com.bramelia.common.tenant.aspect;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bramelia.common.tenant.context.TenantContext;
import com.bramelia.testhost.TestHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.web.server.ResponseStatusException;

@SpringBootTest(classes = TestHost.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class TenantAspectsTest {

    /**
     * Random per run; the injection test compares the filled uuid against it.
     */
    private static final UUID TENANT_UUID = UUID.randomUUID();

    @Autowired
    private TestHost.Operations operations;

    @AfterEach
    void clear() {
        // Without this, one test's tenant would stay set for the next, and the 401 expectations of
        // the context-free tests would fail.
        TenantContext.clear();
    }

    /**
     * Every tenant is alice on LIC-1 at Acme with the shared uuid; only permissions and roles vary
     * between calls.
     */
    private static void tenant(String[] permissions, String... roles) {
        TenantContext.setCurrentTenant(TenantContext.TenantInfo.builder().licenseNumber("LIC-1").username("alice")
                .tenantId(TENANT_UUID).organizationName("Acme").permissions(new HashSet<>(Arrays.asList(permissions)))
                .roles(new HashSet<>(Arrays.asList(roles))).build());
    }

    /**
     * Fails the test if the call returns normally or throws anything other than
     * ResponseStatusException.
     */
    private static int status(Supplier<?> call) {
        return assertThrows(ResponseStatusException.class, call::get).getStatusCode().value();
    }

    @Test
    void permissionsByMappingTableOrExactGrant() {
        // "Settings", and below "setting", unlock settings without the exact permission name,
        // while export needs the exact EXPORT_LEDGER grant, which settings does not accept in
        // turn.
        tenant(new String[] {"Settings"});
        assertEquals("settings:LIC-1", operations.settings("LIC-1"));
        assertEquals(403, status(operations::export));

        tenant(new String[] {"EXPORT_LEDGER"});
        assertEquals("export", operations.export());
        assertEquals(403, status(() -> operations.settings("LIC-1")));

        tenant(new String[] {"setting", "EXPORT_LEDGER"});
        assertEquals("export settings", operations.exportSettings());

        // The Admin role alone, with no permissions at all, passes the settings check.
        tenant(new String[] {}, "Admin");
        assertEquals("settings:LIC-1", operations.settings("LIC-1"));
    }

    @Test
    void businessFailuresPassThroughBothAspects() {
        tenant(new String[] {});
        // The method's own IllegalArgumentException reaches the caller unchanged, not turned into
        // a status exception.
        assertEquals("not found", assertThrows(IllegalArgumentException.class, operations::notFound).getMessage());
    }

    @Test
    void rolesAndTheTenantBoundary() {
        tenant(new String[] {"setting"}, "MANAGER");
        assertEquals("manage", operations.manage());
        // Holding the setting permission does not open another tenant's settings: alice on LIC-1
        // asking for LIC-2 gets 403.
        assertEquals(403, status(() -> operations.settings("LIC-2")));

        tenant(new String[] {}, "CASHIER");
        // CASHIER and no role at all are both refused where MANAGER passes.
        assertEquals(403, status(operations::manage));
        tenant(new String[] {});
        assertEquals(403, status(operations::manage));
    }

    @Test
    void contextRequiredUnlessOptional() {
        // With no context both secured calls answer 401, while the optional one still runs.
        assertEquals(401, status(() -> operations.settings("LIC-1")));
        assertEquals(401, status(operations::simple));
        assertEquals("optional", operations.optional());
    }

    @Test
    void simpleAnnotationEnforcesAndAuditsItsPermissions(CapturedOutput output) {
        tenant(new String[] {});
        // The call succeeds with an empty permission set, and the audit line records the method
        // and the READ_HEALTH permission set for it.
        assertEquals("simple", operations.simple());
        assertThat(output.getOut()).contains("method='Operations.simple', permissions='[READ_HEALTH]'");
    }

    @Test
    void tenantParametersAreInjected() {
        tenant(new String[] {});
        // The context overrides the caller's LIC-9 and fills the null uuid and username, while the
        // unrelated "note" passes through untouched.
        assertEquals(Arrays.asList("LIC-1", TENANT_UUID, "alice", "note"), operations.inject("LIC-9", null, null, "note"));
        assertEquals("Acme", operations.explicit("other"));
    }

    @Test
    void fallbacksWithoutContext() {
        // Without a context the required injection throws, and the default-value fallback returns
        // LIC-DEMO for both parts without leaving a context set afterwards.
        assertThrows(IllegalStateException.class, () -> operations.inject(null, null, null, null));
        assertEquals("LIC-DEMO/LIC-DEMO", operations.withDefault(null));
        assertNull(TenantContext.getCurrentTenant());
    }
}
