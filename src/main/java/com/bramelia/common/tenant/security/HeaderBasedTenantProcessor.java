/*
 * Builds a tenant context for a request from plain request headers rather than from a token. The
 * licence is taken from X-License-Number, falling back to X-Tenant-ID, and a username must also be
 * present. Every context it builds gets STANDARD tenant type, one fixed permission set, the single
 * LICENSE_USER role, and the client IP and user agent. A missing licence or username, or any
 * exception, yields null, so callers treat null as no header identity.
 */
package com.bramelia.common.tenant.security;

import com.bramelia.common.tenant.context.TenantContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HeaderBasedTenantProcessor {

    private static final Logger logger = LoggerFactory.getLogger(HeaderBasedTenantProcessor.class);

    /**
     * Extract tenant context from request headers
     */
    public TenantContext.TenantInfo extractTenantContextFromHeaders(HttpServletRequest request) {
        try {
            // Header names are matched by the servlet container, which treats them
            // case-insensitively; an absent header yields null.
            String tenantId = request.getHeader("X-Tenant-ID");
            String username = request.getHeader("X-Username");
            String licenseNumber = request.getHeader("X-License-Number"); // May be null

            // Fall back to the tenant ID when no license header is sent
            if (licenseNumber == null || licenseNumber.isEmpty()) {
                // The fallback covers an absent or empty licence header: with X-Tenant-ID "T1" and
                // no X-License-Number, the licence becomes "T1".
                licenseNumber = tenantId;
            }

            // The tenant ID is required only indirectly, when no licence header was sent. Only
            // null is rejected, so an empty X-Username still passes this check.
            if (licenseNumber == null || username == null) {
                logger.debug("Missing required headers: X-Tenant-ID={}, X-Username={}", tenantId, username);
                return null;
            }

            // A new TenantInfo and new collections are built on each call, so nothing is shared
            // between requests.
            TenantContext.TenantInfo tenantInfo = new TenantContext.TenantInfo();
            tenantInfo.setLicenseNumber(licenseNumber);
            tenantInfo.setUsername(username);
            // The tenant type is fixed; no header can change it.
            tenantInfo.setTenantType(TenantContext.TenantType.STANDARD);

            // Default permissions for header-identified users
            Set<String> permissions = new HashSet<>();
            // Inventory permissions
            permissions.add("READ_INVENTORY_ITEMS");
            // This grant is identical for every header-identified user and does not depend on the
            // tenant, username or licence values read above.
            permissions.add("READ_INVENTORY_HEALTH");
            permissions.add("CREATE_INVENTORY_ITEMS");
            permissions.add("UPDATE_INVENTORY_ITEMS");
            permissions.add("DELETE_INVENTORY_ITEMS");
            
            // Categories permissions
            permissions.add("READ_CATEGORIES");
            permissions.add("CREATE_CATEGORIES");
            permissions.add("UPDATE_CATEGORIES");
            permissions.add("DELETE_CATEGORIES");
            
            // AI Assistant permissions
            permissions.add("READ_AI_ASSISTANT");
            permissions.add("WRITE_AI_ASSISTANT");
            permissions.add("AI_CHAT_ACCESS");
            permissions.add("AI_HEALTH_CHECK");
            
            // Printer permissions
            permissions.add("READ_PRINTER_STATUS");
            permissions.add("WRITE_PRINT_RECEIPT");
            permissions.add("READ_PRINTER_INFO");
            permissions.add("PRINT_TEST_RECEIPT");
            
            // Health permissions
            permissions.add("READ_HEALTH");
            permissions.add("HEALTH_CHECK");
            
            // Customers permissions
            permissions.add("READ_CUSTOMERS");
            permissions.add("CREATE_CUSTOMERS");
            permissions.add("UPDATE_CUSTOMERS");
            permissions.add("DELETE_CUSTOMERS");
            
            // Settings permissions
            permissions.add("READ_SETTINGS");
            permissions.add("WRITE_SETTINGS");

            // Analytics / Reports permissions
            permissions.add("READ_REPORTS");
            permissions.add("CREATE_REPORTS");
            permissions.add("READ_REPORTS_DASHBOARD");
            permissions.add("READ_REPORTS_HEALTH");
            permissions.add("READ_REPORTS_TYPES");
            permissions.add("READ_REPORTS_SALES");
            permissions.add("READ_REPORTS_GAMES");
            permissions.add("READ_REPORTS_FOOD");
            permissions.add("READ_REPORTS_CUSTOMER");
            permissions.add("READ_REPORTS_INVOICE");
            permissions.add("READ_REPORTS_FINANCIAL");
            permissions.add("READ_REPORTS_SUBSCRIPTION");
            permissions.add("READ_REPORTS_EMPLOYEE");
            permissions.add("READ_REPORTS_INVENTORY");
            permissions.add("READ_REPORTS_TRANSACTION");
            permissions.add("READ_REPORTS_REVENUE");
            permissions.add("CLEAR_REPORTS_CACHE");
            permissions.add("GENERATE_REPORTS");
            permissions.add("EXPORT_REPORTS");

            // POS Configuration permissions
            permissions.add("READ_POS_SETTINGS");
            permissions.add("WRITE_POS_SETTINGS");
            permissions.add("READ_PAYMENT_CONFIG");
            permissions.add("WRITE_PAYMENT_CONFIG");
            permissions.add("READ_POS_GENERAL_SETTINGS");
            permissions.add("WRITE_POS_GENERAL_SETTINGS");
            
            // Tax permissions
            permissions.add("WRITE_TAX_CONFIGURATION");
            permissions.add("READ_TAX_CONFIGURATION");
            
            // HashSet keeps no order, and adding a name twice would leave one entry.
            tenantInfo.setPermissions(permissions);

            // Default roles for header-identified users
            Set<String> roles = new HashSet<>();
            // LICENSE_USER is the only role these users get.
            roles.add("LICENSE_USER");
            tenantInfo.setRoles(roles);

            // Set IP and User Agent
            tenantInfo.setIpAddress(getClientIpAddress(request));
            // User-Agent may be null; it is stored as is.
            tenantInfo.setUserAgent(request.getHeader("User-Agent"));

            logger.debug("✅ Extracted tenant context from headers: license={}, username={}", licenseNumber, username);
            return tenantInfo;

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace. Returning null makes a
            // failure indistinguishable from missing headers.
            logger.error("🚨 Error extracting tenant context from headers: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Get client IP address from various headers
     */
    private String getClientIpAddress(HttpServletRequest request) {
        // The order sets priority: the first header with a usable value wins, and later headers
        // are not read.
        String[] headerNames = {
                "X-Forwarded-For",
                "X-Real-IP",
                "Proxy-Client-IP",
                "WL-Proxy-Client-IP",
                "HTTP_CLIENT_IP",
                "HTTP_X_FORWARDED_FOR"
        };

        for (String headerName : headerNames) {
            String ip = request.getHeader(headerName);
            // A value of "unknown" in any letter case, or an empty value, moves on to the next
            // header.
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                // X-Forwarded-For can contain multiple IPs, take the first one
                return ip.split(",")[0].trim();
            }
        }

        // The socket peer address is used only when none of the headers holds a usable value.
        return request.getRemoteAddr();
    }
}
