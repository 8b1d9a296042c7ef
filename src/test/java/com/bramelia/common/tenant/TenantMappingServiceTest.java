/*
 * Tests TenantMappingService against the PostgreSQL test database, with the service as the only
 * bean beside a JdbcTemplate in a bare annotation context. Setup seeds users, license_users and
 * license_management rows so that each lookup meets a hit, a miss and an edge case: padded names
 * and licences, a blank licence, an inactive user, a suspended license_users row and a SUPER_ADMIN
 * licence.
 */
package com.bramelia.common.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class TenantMappingServiceTest {

    private AnnotationConfigApplicationContext context;
    private TenantMappingService service;
    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() {
        // fresh() reloads the schema and empties every table, so each test sees only the rows
        // seeded below.
        jdbc = TestDatabase.fresh();
        context = new AnnotationConfigApplicationContext();
        // The context hands out this same template, so the service and the test's inserts share
        // one DataSource.
        context.registerBean(JdbcTemplate.class, () -> jdbc);
        context.register(TenantMappingService.class);
        context.refresh();
        service = context.getBean(TenantMappingService.class);

        // alice's licence is stored padded and she is later looked up as " Alice ", so the
        // expected LIC-1 requires trimming on both sides and a case-insensitive name match.
        user("alice", " LIC-1 ", "Active", "2024-02-01");
        user("adam", "LIC-1", "Active", "2024-01-01");
        // aaron holds LIC-1 but is Inactive, and his lookup is expected to give null.
        user("aaron", "LIC-1", "Inactive", "2023-01-01");
        // bob's licence here is blank, which sends his lookup on to his license_users row.
        user("bob", " ", "Active", "2024-01-01");
        user("root", "SUPER_ADMIN", "Active", "2024-01-01");
        jdbc.update("INSERT INTO fflabs_prod.license_users (username, license_number, user_status, tenant_id, company_name) "
                + "VALUES ('bob', 'LIC-2', 'Active', 41, 'Bob Co'), ('carol', 'LIC-3', 'Active', 42, 'Carol Co'), "
                + "('dave', 'LIC-4', 'Suspended', 43, 'Dave Co')");
        // Only LIC-1 gets a license_management row; LIC-3 exists only in license_users, which the
        // licence checks below tell apart.
        jdbc.update("INSERT INTO fflabs_prod.license_management (license_number, company_name) VALUES ('LIC-1', 'Acme')");
    }

    @AfterEach
    void tearDown() {
        context.close();
    }

    private void user(String username, String license, String status, String created) {
        jdbc.update("INSERT INTO fflabs_prod.users (username, license_number, status, created_date) VALUES (?, ?, ?, ?::timestamp)",
                username, license, status, created);
    }

    @Test
    void mapsUsersToLicences() {
        assertEquals("LIC-1", service.mapUserToLicense(" Alice "));
        // A blank licence in users falls back to license_users, as does a user only there.
        assertEquals("LIC-2", service.mapUserToLicense("bob"));
        assertEquals("LIC-3", service.mapUserToLicense("carol"));
        // dave's only row is Suspended, and a suspended row yields no licence even though the row
        // exists.
        assertNull(service.mapUserToLicense("dave"));
        assertNull(service.mapUserToLicense("aaron"));
        assertNull(service.mapUserToLicense("nobody"));

        assertTrue(service.isSuperAdmin("root"));
        assertFalse(service.isSuperAdmin("alice"));
    }

    @Test
    void licenceLookups() {
        assertTrue(service.isValidLicense("LIC-1"));
        assertTrue(service.isValidLicense("SUPER_ADMIN_ALL_TENANTS"));
        assertFalse(service.isValidLicense("LIC-3"));

        // Three users hold LIC-1: alice with a padded licence and a later date, aaron who is
        // inactive, and adam, the expected owner.
        assertEquals("adam", service.getLicenseOwner("LIC-1"));
        assertNull(service.getLicenseOwner("LIC-9"));

        assertEquals("Acme", service.getCompanyName("LIC-1"));
        // LIC-3 has no license_management row, so its name comes from carol's license_users row.
        assertEquals("Carol Co", service.getCompanyName("LIC-3"));
        assertNull(service.getCompanyName("LIC-9"));

        // The padded licence is still known; LIC-3, present only in license_users, is not.
        assertTrue(service.isKnownLicense(" LIC-1 "));
        assertFalse(service.isKnownLicense("LIC-3"));
    }

    @Test
    void mapsTenantIdsToLicences() {
        // Input that is not a numeric tenant id comes back trimmed with its case kept, while "42"
        // resolves through carol's tenant_id and an unmatched number gives null.
        assertEquals("lic-7", service.mapTenantIdToLicense(" lic-7 "));
        assertEquals("LIC-3", service.mapTenantIdToLicense("42"));
        assertNull(service.mapTenantIdToLicense("99"));
        assertEquals("venue-x", service.mapTenantIdToLicense("venue-x"));
    }
}
