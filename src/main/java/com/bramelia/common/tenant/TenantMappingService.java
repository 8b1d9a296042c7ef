/*
 * Resolves users, tenant ids and license numbers against database tables through one injected
 * JdbcTemplate. Each method trims its input, runs one or two parameterized queries and catches
 * exceptions, logging them and returning null, false or an empty set instead. mapUserToLicense is
 * the core lookup and isSuperAdmin builds on it, while the other methods are independent single
 * queries. The bean keeps no state beyond the template and is only created when the agent profile
 * is not active.
 */
package com.bramelia.common.tenant;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Dynamic user-to-tenant mapping service that queries the database directly.
 * Checks both users and license_users tables.
 */
@Service
@Profile("!agent")
public class TenantMappingService {
    
    private static final Logger logger = LoggerFactory.getLogger(TenantMappingService.class);
    
    /**
     * Field-injected by Spring; if the class is built with new, this stays null and each query's
     * NullPointerException is caught, so every method quietly returns null, false or an empty set.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    
    /**
     * Maps username to license number by checking BOTH users and license_users tables.
     * 
     * @param username The username to map
     * @return License number or null if not found
     */
    public String mapUserToLicense(String username) {
        // Null or whitespace-only names return null before any query runs.
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        
        // The outer catch of Exception turns any error other than an empty result into null. For
        // example, if the users table holds two active rows for the name, queryForObject raises
        // IncorrectResultSizeDataAccessException, which the inner catch does not match, so
        // license_users is never consulted.
        try {
            String license = null;
            
            // METHOD 1: Check regular users table first
            try {
                String query = "SELECT license_number FROM fflabs_prod.users WHERE username = ? AND status = 'Active'";
                // The bound value is lower-cased and trimmed, so ' Alice ' is looked up as
                // 'alice'; the log lines still print the name as passed in.
                license = jdbcTemplate.queryForObject(query, String.class, username.toLowerCase().trim());
                
                // A row whose license is null or blank falls through to the license_users lookup,
                // just as a missing row does.
                if (license != null && !license.trim().isEmpty()) {
                    logger.info("\ud83d\udd11 [TENANT MAPPING SERVICE] Regular user lookup: '{}' \u2192 license '{}'", username, license);
                    // The stored value is returned trimmed, so 'LIC-7 ' comes back as 'LIC-7'.
                    return license.trim();
                }
            } catch (EmptyResultDataAccessException e) {
                // User not found in regular users table, try license_users
                logger.debug("\ud83d\udd0d [TENANT MAPPING SERVICE] User '{}' not in regular users, checking license_users", username);
            }
            
            // METHOD 2: Check license_users table
            try {
                // Reached only when the users table gave no row or a blank license; it filters on
                // user_status rather than status and binds the same lower-cased name.
                String licenseUsersQuery = "SELECT license_number FROM fflabs_prod.license_users WHERE username = ? AND user_status = 'Active'";
                license = jdbcTemplate.queryForObject(licenseUsersQuery, String.class, username.toLowerCase().trim());
                
                if (license != null && !license.trim().isEmpty()) {
                    logger.info("\ud83d\udd11 [TENANT MAPPING SERVICE] License user lookup: '{}' \u2192 license '{}'", username, license);
                    return license.trim();
                }
            } catch (EmptyResultDataAccessException e) {
                // User not found in either table
                logger.debug("\ud83d\udd0d [TENANT MAPPING SERVICE] User '{}' not in license_users either", username);
            }
            
            // No license found in either table
            logger.warn("\u26a0\ufe0f [TENANT MAPPING SERVICE] User '{}' found but has no license", username);
            // Null here means neither table produced a non-blank active license.
            return null;
            
        } catch (EmptyResultDataAccessException e) {
            logger.warn("\u274c [TENANT MAPPING SERVICE] User '{}' not found in database", username);
            return null;
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING SERVICE] Database error looking up user '{}': {}", username, e.getMessage());
            return null;
        }
    }
    
    /**
     * Super admin check - looks for the SUPER_ADMIN license
     */
    public boolean isSuperAdmin(String username) {
        if (username == null || username.trim().isEmpty()) {
            return false;
        }
        
        // Check if user is assigned to SUPER_ADMIN license
        String license = mapUserToLicense(username);
        // Exact, case-sensitive match on the trimmed license from mapUserToLicense. A null from a
        // failed lookup yields false, and 'SUPER_ADMIN_ALL_TENANTS' does not count here even
        // though isValidLicense accepts it.
        boolean isSuper = "SUPER_ADMIN".equals(license);
        
        if (isSuper) {
            logger.info("\ud83d\udd11 SUPER ADMIN DETECTED: {} has cross-tenant privileges", username);
        }
        
        return isSuper;
    }
    
    /**
     * Validate license exists in database
     */
    public boolean isValidLicense(String licenseId) {
        if (licenseId == null || licenseId.trim().isEmpty()) {
            return false;
        }
        
        // Special licenses
        if ("SUPER_ADMIN_ALL_TENANTS".equals(licenseId) || "SUPER_ADMIN".equals(licenseId)) {
            // These two ids are accepted without a query, so they validate even when no user row
            // carries them.
            return true;
        }
        
        try {
            String query = "SELECT COUNT(*) FROM fflabs_prod.users WHERE license_number = ? AND status = 'Active'";
            // The id is trimmed but not lower-cased, unlike the username lookups. A zero count, a
            // null count or any query error all yield false.
            Integer count = jdbcTemplate.queryForObject(query, Integer.class, licenseId.trim());
            return count != null && count > 0;
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Error validating license '{}': {}", licenseId, e.getMessage());
            return false;
        }
    }
    
    /**
     * Get the earliest-created active user for a specific license
     */
    public String getLicenseOwner(String licenseId) {
        if (licenseId == null || licenseId.trim().isEmpty()) {
            return null;
        }
        
        try {
            // ORDER BY created_date with LIMIT 1 keeps queryForObject to at most one row. When
            // several active users share a license, the earliest-created one is returned instead
            // of the call failing.
            String query = "SELECT username FROM fflabs_prod.users WHERE license_number = ? AND status = 'Active' ORDER BY created_date LIMIT 1";
            return jdbcTemplate.queryForObject(query, String.class, licenseId.trim());
        } catch (EmptyResultDataAccessException e) {
            logger.warn("\u274c [TENANT MAPPING] No user found for license '{}'", licenseId);
            return null;
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Error getting owner for license '{}': {}", licenseId, e.getMessage());
            return null;
        }
    }
    
    /**
     * Map tenant_id back to license_number.
     * Values already starting with "LIC-" are returned as-is; non-numeric ids are also returned as-is.
     * 
     * @param tenantId The tenant ID
     * @return License number for this tenant, or null if not found
     */
    public String mapTenantIdToLicense(String tenantId) {
        if (tenantId == null || tenantId.trim().isEmpty()) {
            return null;
        }
        
        try {
            // CHECK 1: Is this already a license number?
            if (tenantId.trim().toUpperCase().startsWith("LIC-")) {
                // The prefix check ignores case, but the value is returned only trimmed, so '
                // lic-9 ' comes back as 'lic-9' without a query.
                logger.info("\ud83d\udd10 [TENANT MAPPING] Already a license number: {}", tenantId);
                return tenantId.trim();
            }
            
            // CHECK 2: Look up license from tenant_id
            String query = "SELECT license_number FROM fflabs_prod.license_users WHERE tenant_id = ? LIMIT 1";
            // parseInt runs before the query, so ' 42 ' is bound as 42. Input such as 'abc', or a
            // value beyond int range such as '3000000000', throws NumberFormatException and never
            // reaches the database.
            String license = jdbcTemplate.queryForObject(query, String.class, Integer.parseInt(tenantId.trim()));
            
            if (license != null && !license.trim().isEmpty()) {
                logger.info("\ud83d\udd10 [TENANT MAPPING] Mapped tenant_id '{}' \u2192 license '{}'", tenantId, license);
                return license.trim();
            }
            
            logger.warn("\u26a0\ufe0f [TENANT MAPPING] No license found for tenant_id '{}'", tenantId);
            return null;
            
        } catch (EmptyResultDataAccessException e) {
            logger.warn("\u26a0\ufe0f [TENANT MAPPING] No license found for tenant_id '{}' in database", tenantId);
            return null;
        } catch (NumberFormatException e) {
            logger.debug("\ud83d\udd0d [TENANT MAPPING] tenant_id '{}' is not numeric, trying as-is", tenantId);
            // Non-numeric ids are handed back trimmed rather than null, so callers get their own
            // input instead of a license from the table.
            return tenantId.trim();
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Error mapping tenant_id '{}': {}", tenantId, e.getMessage());
            return null;
        }
    }
    
    /**
     * Get company name for a license
     */
    public String getCompanyName(String licenseNumber) {
        if (licenseNumber == null || licenseNumber.trim().isEmpty()) {
            return null;
        }
        
        try {
            // METHOD 1: Get from license_management
            String query = "SELECT company_name FROM fflabs_prod.license_management WHERE license_number = ? LIMIT 1";
            // Only an empty result from license_management triggers the license_users fallback;
            // any other error goes to the outer catch and returns null. A matching row whose
            // company_name is null also returns null, without the fallback.
            return jdbcTemplate.queryForObject(query, String.class, licenseNumber.trim());
        } catch (EmptyResultDataAccessException e) {
            // METHOD 2: Fallback to license_users
            try {
                String fallback = "SELECT company_name FROM fflabs_prod.license_users WHERE license_number = ? LIMIT 1";
                return jdbcTemplate.queryForObject(fallback, String.class, licenseNumber.trim());
            } catch (EmptyResultDataAccessException ignore) {
                return null;
            } catch (Exception fallbackError) {
                logger.error("\u274c [TENANT MAPPING] Error getting company name for '{}': {}", licenseNumber, fallbackError.getMessage());
                return null;
            }
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Error getting company name for '{}': {}", licenseNumber, e.getMessage());
            return null;
        }
    }
    
    /**
     * Get all valid licenses (for admin operations)
     */
    public Set<String> getAllValidLicenses() {
        try {
            String query = "SELECT DISTINCT license_number FROM fflabs_prod.users WHERE status = 'Active' AND license_number IS NOT NULL";
            // Copied into a mutable HashSet. On error the immutable Collections.emptySet is
            // returned, so callers cannot tell a failure from having no licenses, and adding to
            // that result throws UnsupportedOperationException.
            return new HashSet<>(jdbcTemplate.queryForList(query, String.class));
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Error getting all licenses: {}", e.getMessage());
            return Collections.emptySet();
        }
    }
    
    /**
     * Get all active usernames that have a license
     */
    public Set<String> getAllMappedUsers() {
        try {
            String query = "SELECT username FROM fflabs_prod.users WHERE status = 'Active' AND license_number IS NOT NULL";
            // A username that appears on several active rows is kept once in the set.
            return new HashSet<>(jdbcTemplate.queryForList(query, String.class));
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Error getting all users: {}", e.getMessage());
            return Collections.emptySet();
        }
    }
    
    /**
     * Check if a license exists in the system
     */
    public boolean isKnownLicense(String licenseNumber) {
        if (licenseNumber == null || licenseNumber.isBlank()) {
            return false;
        }
        try {
            // Counts rows in license_management, not the users table that isValidLicense counts,
            // so a license with no active users can be known but not valid.
            Integer count = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM fflabs_prod.license_management WHERE license_number = ?",
                Integer.class, licenseNumber.trim()
            );
            return count != null && count > 0;
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Could not verify licence '{}': {}", licenseNumber, e.getMessage());
            return false;
        }
    }
    
    /**
     * For debugging - print all current mappings
     */
    public void printAllMappings() {
        try {
            String query = "SELECT username, license_number FROM fflabs_prod.users WHERE status = 'Active' AND license_number IS NOT NULL ORDER BY license_number, username";
            List<Map<String, Object>> mappings = jdbcTemplate.queryForList(query);
            
            logger.info("\ud83d\udd10 ALL TENANT MAPPINGS FROM DATABASE:");
            // Logs one info line per active user row, ordered by license and then by username.
            mappings.forEach(row -> logger.info("   {} \u2192 {}", row.get("username"), row.get("license_number")));
        } catch (Exception e) {
            logger.error("\u274c [TENANT MAPPING] Error printing mappings: {}", e.getMessage());
        }
    }
}
