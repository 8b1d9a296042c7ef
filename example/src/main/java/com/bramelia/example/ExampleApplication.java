/*
 * Boots a Spring Boot service that imports TenantMappingService and connects the tenant library to
 * the web layer. The security chain puts the library's TenantAuthenticationFilter ahead of
 * Spring's AuthorizationFilter. It then passes each request's authorization decision to
 * EnforcementAuthorizationManager, and the security.enforce-authentication property switches that
 * enforcement on or off. A health controller fills the StandardHealthController hooks with this
 * service's name, capabilities, main table and the mapping service's user lookups. An example
 * controller exposes three endpoints that show @TenantAware parameter filling and two different
 * @TenantSecured annotations.
 */
package com.bramelia.example;

import com.bramelia.common.tenant.TenantMappingService;
import com.bramelia.common.tenant.annotations.TenantAware;
import com.bramelia.common.tenant.annotations.TenantSecured;
import com.bramelia.common.tenant.health.StandardHealthController;
import com.bramelia.common.tenant.security.EnforcementAuthorizationManager;
import com.bramelia.common.tenant.security.TenantAuthenticationFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** A Spring Boot service that loads common-tenant and does the host's part. */
@SpringBootApplication
@Import(TenantMappingService.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** CSRF off (a token API); the library's bridge runs before authorization, which it decides. */
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, TenantAuthenticationFilter tenantAuthenticationFilter,
            Environment environment) throws Exception {
        // The enforcement flag goes to the manager as a supplier, not a fixed value, and a missing
        // property reads as false.
        return http.csrf(csrf -> csrf.disable())
                .addFilterBefore(tenantAuthenticationFilter, AuthorizationFilter.class)
                .authorizeHttpRequests(requests -> requests.anyRequest().access(EnforcementAuthorizationManager.enforcedBy(
                        () -> environment.getProperty("security.enforce-authentication", Boolean.class, false))))
                .build();
    }

    @RestController
    static class HealthController extends StandardHealthController {

        /**
         * The health hooks isSuperAdmin and mapUserToLicense both delegate to this service, so the
         * health endpoint judges users with the same lookups the library uses elsewhere.
         */
        private final TenantMappingService tenantMappingService;

        HealthController(TenantMappingService tenantMappingService) {
            this.tenantMappingService = tenantMappingService;
        }

        @Override
        protected String getServiceName() {
            return "common-tenant-example";
        }

        @Override
        protected List<String> getServiceCapabilities() {
            return List.of("tenant-security", "tenant-aware", "health");
        }

        @Override
        protected String getMainTenantTable() {
            // Schema-qualified, like every table the library's SQL names.
            return "fflabs_prod.customers";
        }

        @Override
        protected boolean isSuperAdmin(String username) {
            return tenantMappingService.isSuperAdmin(username);
        }

        @Override
        protected String mapUserToLicense(String username) {
            return tenantMappingService.mapUserToLicense(username);
        }
    }

    @RestController
    @RequestMapping("/api/example")
    static class ExampleController {

        /**
         * The three parameters carry no Spring binding annotations and are left for the tenant
         * aspect to fill; LIC-DEMO is the value the annotation names for its default-value
         * fallback.
         */
        @GetMapping("/whoami")
        @TenantAware(fallbackStrategy = TenantAware.FallbackStrategy.USE_DEFAULT_VALUE, defaultTenantValue = "LIC-DEMO")
        public Map<String, Object> whoami(String licenseNumber, UUID tenantId, String username) {
            // A LinkedHashMap keeps the JSON keys in license, uuid, username order, and unlike
            // Map.of it accepts null values, which any of the three parameters may hold.
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("license", licenseNumber);
            answer.put("uuid", tenantId);
            answer.put("username", username);
            return answer;
        }

        /**
         * The licence to check comes from the path, so the caller names the tenant whose settings
         * they read.
         */
        @GetMapping("/settings/{licenseNumber}")
        @TenantSecured(permissions = "READ_SETTINGS")
        public Map<String, String> settings(@PathVariable String licenseNumber) {
            return Map.of("license", licenseNumber);
        }

        /**
         * This annotation comes from a different package than the imported
         * annotations.TenantSecured, and the two share a simple name, so it must be written fully
         * qualified.
         */
        @GetMapping("/simple")
        @com.bramelia.common.tenant.TenantSecured("READ_SETTINGS")
        public String simple() {
            return "Settings are readable by this tenant.";
        }
    }
}
