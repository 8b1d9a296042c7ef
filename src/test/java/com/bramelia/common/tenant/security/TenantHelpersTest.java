/*
 * Unit tests for the tenant helpers that run without a Spring context. They cover the permission
 * table that matches required permissions against granted permissions or roles, and
 * TenantContext's scoped execution. They also cover the request wrapper that rewrites tenant
 * headers, TenantAccess's lookup order across request attributes and the thread's tenant, and the
 * processor that builds a tenant from headers. Tests that set the current tenant depend on the
 * after-each clear, so no tenant carries into the next test.
 */
package com.bramelia.common.tenant.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.common.tenant.context.TenantContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class TenantHelpersTest {

    /**
     * The current tenant outlives a test method, so it is cleared after every test. Otherwise a
     * tenant set in one test would be seen by the next.
     */
    @AfterEach
    void clear() {
        TenantContext.clear();
    }

    /**
     * Only the licence varies between tenants. The username "u" is what tenantAccessPrecedence
     * later reads back through requireUsername.
     */
    private static TenantContext.TenantInfo tenant(String license) {
        return TenantContext.TenantInfo.builder().licenseNumber(license).username("u").build();
    }

    @Test
    void permissionTable() {
        // Granted names match loosely: "Settings" and "setting-management" both satisfy
        // READ_SETTINGS, while a "report" grant with a CASHIER role does not. READ_HEALTH passes
        // with nothing granted, and a Super_Admin role satisfies MANAGE_GAMES. LAUNCH_ROCKETS is
        // refused even when granted under that exact name. unsatisfied returns only the names
        // still missing, here LAUNCH_ROCKETS once "setting" has covered READ_SETTINGS.
        String[] settings = {"READ_SETTINGS"};
        assertTrue(TenantPermissions.isSatisfied(settings, List.of("Settings"), null));
        assertTrue(TenantPermissions.isSatisfied(settings, List.of("setting-management"), null));
        assertFalse(TenantPermissions.isSatisfied(settings, List.of("report"), List.of("CASHIER")));
        assertTrue(TenantPermissions.isSatisfied(new String[] {"READ_HEALTH"}, null, null));
        assertTrue(TenantPermissions.isSatisfied(new String[] {"MANAGE_GAMES"}, null, List.of("Super_Admin")));
        assertFalse(TenantPermissions.isSatisfied(new String[] {"LAUNCH_ROCKETS"}, List.of("LAUNCH_ROCKETS"), null));
        assertEquals(Set.of("LAUNCH_ROCKETS"),
                TenantPermissions.unsatisfied(new String[] {"READ_SETTINGS", "LAUNCH_ROCKETS"}, List.of("setting"), null));
    }

    @Test
    void executeWithTenantRestoresThePreviousTenant() {
        // executeWithTenant installs the given tenant only for the callback and then restores the
        // previous tenant. This holds whether the callback returns a value or throws. When no
        // tenant was set before, the context is left empty again afterwards.
        TenantContext.TenantInfo outer = tenant("LIC-1");
        TenantContext.setCurrentTenant(outer);
        assertEquals("LIC-2", TenantContext.executeWithTenant(tenant("LIC-2"), TenantContext::getCurrentLicenseNumber));
        assertSame(outer, TenantContext.getCurrentTenant());

        assertThrows(IllegalStateException.class, () -> TenantContext.executeWithTenant(tenant("LIC-3"), () -> {
            throw new IllegalStateException("boom");
        }));
        assertSame(outer, TenantContext.getCurrentTenant());

        TenantContext.clear();
        TenantContext.executeWithTenant(tenant("LIC-4"), () -> assertEquals("LIC-4", TenantContext.getCurrentLicenseNumber()));
        assertNull(TenantContext.getCurrentTenant());
    }

    @Test
    void overrideRequestReplacesTenantHeaders() {
        // The licence header is added in lower case and read in upper case, so header lookup
        // ignores case. The override answers both the licence and tenant-id headers with the new
        // licence. Because the username argument is blank, the original X-Username is kept, and
        // unrelated headers pass through. Header names keep their original order, with X-Tenant-ID
        // appended once at the end.
        MockHttpServletRequest original = new MockHttpServletRequest();
        original.addHeader("x-license-number", "LIC-1");
        original.addHeader("X-Username", "alice");
        original.addHeader("Accept", "application/json");

        TenantOverrideRequest request = new TenantOverrideRequest(original, "LIC-2", " ");
        assertEquals("LIC-2", request.getHeader("X-LICENSE-NUMBER"));
        assertEquals("LIC-2", request.getHeader(TenantOverrideRequest.HDR_TENANT_ID));
        assertEquals(List.of("LIC-2"), Collections.list(request.getHeaders("x-tenant-id")));
        assertEquals("alice", request.getHeader("X-Username"));
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals(List.of("x-license-number", "X-Username", "Accept", "X-Tenant-ID"),
                Collections.list(request.getHeaderNames()));
    }

    @Test
    void tenantAccessPrecedence() {
        // With no attribute and no tenant set, requireTenant throws. The thread's tenant is used
        // next. An auth.tenant attribute outranks it, and an ffl.tenant attribute outranks both,
        // which also decides belongsToCurrentTenant. verifiedTenantOrHeader prefers that verified
        // tenant over the header. With no tenant at all, it falls back to the trimmed header even
        // for a null request.
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertThrows(IllegalStateException.class, () -> TenantAccess.requireTenant(request));

        TenantContext.setCurrentTenant(tenant("LIC-CONTEXT"));
        assertEquals("LIC-CONTEXT", TenantAccess.requireTenant(request));
        request.setAttribute("auth.tenant", "LIC-SERVICE");
        assertEquals("LIC-SERVICE", TenantAccess.tenantOrNull(request));
        request.setAttribute("ffl.tenant", "LIC-FILTER");
        assertEquals("LIC-FILTER", TenantAccess.requireTenant(request));
        assertEquals("u", TenantAccess.requireUsername(request));
        assertTrue(TenantAccess.belongsToCurrentTenant(request, "LIC-FILTER"));
        assertFalse(TenantAccess.belongsToCurrentTenant(request, "LIC-CONTEXT"));
        assertEquals("LIC-FILTER", TenantAccess.verifiedTenantOrHeader(request, "LIC-HEADER"));
        TenantContext.clear();
        assertEquals("LIC-HEADER", TenantAccess.verifiedTenantOrHeader(null, " LIC-HEADER "));
    }

    @Test
    void headerProcessorNeedsUsernameAndLicenceOrTenantId() {
        HeaderBasedTenantProcessor processor = new HeaderBasedTenantProcessor();
        // A tenant id without a username gives null, and so does a username without any licence.
        // With both present, the tenant id becomes the licence number, and the built tenant
        // carries the LICENSE_USER role and the READ_SETTINGS permission.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Tenant-ID", "LIC-7");
        assertNull(processor.extractTenantContextFromHeaders(request));

        request.addHeader("X-Username", "bob");
        TenantContext.TenantInfo info = processor.extractTenantContextFromHeaders(request);
        assertNotNull(info);
        assertEquals("LIC-7", info.getLicenseNumber());
        assertTrue(info.hasRole("LICENSE_USER"));
        assertTrue(info.hasPermission("READ_SETTINGS"));

        MockHttpServletRequest noLicence = new MockHttpServletRequest();
        noLicence.addHeader("X-Username", "bob");
        assertNull(processor.extractTenantContextFromHeaders(noLicence));
    }
}
