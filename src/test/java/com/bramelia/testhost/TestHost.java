/*
 * A Spring Boot application standing in for a service that uses the tenant library, started by the
 * web tests. Its filter chain runs TenantAuthenticationFilter ahead of the AuthorizationFilter and
 * sends every request through EnforcementAuthorizationManager. Enforcement comes from the
 * security.enforce-authentication property, defaulting to false. It also provides a revocation
 * store, a health controller, a controller that echoes what the filter established, and a service
 * whose annotated methods exercise the tenant annotations.
 */
package com.bramelia.testhost;

import com.bramelia.common.tenant.TenantMappingService;
import com.bramelia.common.tenant.annotations.TenantAware;
import com.bramelia.common.tenant.annotations.TenantSecured;
import com.bramelia.common.tenant.context.TenantContext;
import com.bramelia.common.tenant.health.StandardHealthController;
import com.bramelia.common.tenant.security.EnforcementAuthorizationManager;
import com.bramelia.common.tenant.security.TenantAuthenticationFilter;
import com.bramelia.common.tenant.security.TokenRevocationStore;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** A host service for the tests: what a Spring Boot service that loads the library provides. */
@SpringBootApplication
@Import(TenantMappingService.class)
public class TestHost {

    /**
     * The one jti the revocation store below reports as revoked. Any other token id passes it.
     */
    public static final String REVOKED_JTI = "revoked-jti";

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, TenantAuthenticationFilter tenantAuthenticationFilter,
            Environment environment) throws Exception {
        // CSRF is disabled so test calls are never rejected for lacking a CSRF token. Placing the
        // tenant filter before AuthorizationFilter means the tenant and authentication are already
        // set when access is decided. The enforcement flag is handed over as a supplier reading
        // the environment property.
        return http.csrf(csrf -> csrf.disable())
                .addFilterBefore(tenantAuthenticationFilter, AuthorizationFilter.class)
                .authorizeHttpRequests(requests -> requests.anyRequest().access(EnforcementAuthorizationManager.enforcedBy(
                        () -> environment.getProperty("security.enforce-authentication", Boolean.class, false))))
                .build();
    }

    @Bean
    TokenRevocationStore tokenRevocationStore() {
        // The store is a method reference, so a token counts as revoked exactly when its jti
        // equals REVOKED_JTI.
        return REVOKED_JTI::equals;
    }

    @RestController
    static class HealthController extends StandardHealthController {
        @Override
        protected String getServiceName() {
            return "test-host";
        }

        @Override
        protected List<String> getServiceCapabilities() {
            return List.of("health");
        }

        @Override
        protected String getMainTenantTable() {
            return "fflabs_prod.customers";
        }
    }

    /** Shows what the library established for the request. */
    @RestController
    static class MeController {
        @GetMapping("/api/host/me")
        Map<String, Object> me() {
            Map<String, Object> me = new LinkedHashMap<>();
            TenantContext.TenantInfo tenant = TenantContext.getCurrentTenant();
            if (tenant != null) {
                me.put("license", tenant.getLicenseNumber());
                me.put("username", tenant.getUsername());
                me.put("uuid", tenant.getTenantUuid());
                me.put("roles", tenant.getRoles());
                me.put("permissions", tenant.getPermissions());
                me.put("platformAdmin", tenant.isPlatformAdmin());
            }
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication != null) {
                me.put("authorities", authentication.getAuthorities().stream().map(Object::toString).sorted().toList());
            }
            return me;
        }

        /** A handler that fails, on a public path and on one that needs a tenant. */
        @GetMapping({"/api/public/fail", "/api/host/fail"})
        Map<String, Object> fail() {
            // Throwing inside the handler lets tests confirm that a handler failure surfaces as
            // 500 on both a public path and a tenant path.
            throw new IllegalStateException("host failure");
        }
    }

    /** Methods carrying the library's annotations, called directly by the aspect tests. */
    @Service
    public static class Operations {
        @TenantSecured(permissions = "READ_SETTINGS")
        public String settings(String licenseNumber) {
            return "settings:" + licenseNumber;
        }

        @TenantSecured(permissions = "EXPORT_LEDGER")
        public String export() {
            return "export";
        }

        @TenantSecured(permissions = {"READ_SETTINGS", "EXPORT_LEDGER"})
        public String exportSettings() {
            return "export settings";
        }

        /** A business failure after the checks pass, under both annotations. */
        @TenantSecured
        @com.bramelia.common.tenant.TenantSecured
        public String notFound() {
            throw new IllegalArgumentException("not found");
        }

        @TenantSecured(roles = {"ADMIN", "MANAGER"})
        public String manage() {
            return "manage";
        }

        @TenantSecured(required = false)
        public String optional() {
            return "optional";
        }

        @com.bramelia.common.tenant.TenantSecured(value = "READ_SETTINGS", permissions = "READ_HEALTH")
        public String simple() {
            return "simple";
        }

        @TenantAware
        public List<Object> inject(String licenseNumber, UUID tenantId, String username, String note) {
            return Arrays.asList(licenseNumber, tenantId, username, note);
        }

        @TenantAware(autoInject = false, tenantParameterNames = "venue", injectionType = TenantAware.InjectionType.ORGANIZATION_NAME)
        public String explicit(String venue) {
            return venue;
        }

        @TenantAware(fallbackStrategy = TenantAware.FallbackStrategy.USE_DEFAULT_VALUE, defaultTenantValue = "LIC-DEMO")
        public String withDefault(String licenseNumber) {
            // Returns both the parameter and the context licence, separated by "/", so a test can
            // compare what the default-value fallback put into each.
            return licenseNumber + "/" + TenantContext.getCurrentLicenseNumber();
        }
    }
}
