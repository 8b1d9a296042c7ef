package com.bramelia.common.tenant.security;

import com.bramelia.common.tenant.context.TenantContext;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tenant and username to filter data by.
 *
 * <p>Values stored as request attributes by the security filters take precedence; the thread-bound
 * {@link TenantContext} is the fallback.
 */
public final class TenantAccess {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantAccess.class);

    /**
     * Request attribute carrying the tenant set by the service-level security filter.
     */
    private static final String SERVICE_FILTER_TENANT_ATTRIBUTE = "auth.tenant";

    private TenantAccess() {}

    /**
     * The verified tenant, else the trimmed header value (logged as unverified), else {@code null}.
     */
    public static String verifiedTenantOrHeader(HttpServletRequest request, String headerValue) {
        // Verified attributes and the thread context come first; the header is only a fallback.
        String verified = tenantOrNull(request);
        if (verified != null && !verified.isBlank()) {
            return verified;
        }
        if (headerValue != null && !headerValue.isBlank()) {
            LOGGER.warn("Tenant '{}' came from a request header, not a verified token "
                    + "— this request is authenticated only by what the caller claimed", headerValue);
            // The header value is trimmed, while a verified value is returned as stored.
            return headerValue.trim();
        }
        return null;
    }

    /**
     * The caller's tenant.
     *
     * @throws IllegalStateException when there is none, which is a misconfiguration to find out
     *         about immediately, not a default to paper over.
     */
    public static String requireTenant(HttpServletRequest request) {
        String tenant = tenantOrNull(request);
        if (tenant != null && !tenant.isBlank()) {
            return tenant;
        }
        throw new IllegalStateException(
                "No verified tenant on this request. It should not have reached the controller " 
                  + "— TenantSecurityFilter rejects unauthenticated requests. Either the filter is not registered for this service, or the path is wrongly on the public allowlist.");
    }

    /**
     * As {@link #requireTenant} but {@code null} instead of throwing. For services where the tenant
     * is optional, and for code shared with paths which do not authenticate.
     */
    public static String tenantOrNull(HttpServletRequest request) {
        if (request != null) {
            // Checked in order: TenantSecurityFilter's attribute, the service-level attribute,
            // then the thread-bound context. Blank attributes are skipped, not returned.
            Object attribute = request.getAttribute(TenantSecurityFilter.TENANT_ATTRIBUTE);
            if (attribute instanceof String attributeTenant && !attributeTenant.isBlank()) {
                return attributeTenant;
            }
            // Tenant stored by the service-level security filter.
            Object fromServiceFilter = request.getAttribute(SERVICE_FILTER_TENANT_ATTRIBUTE);
            if (fromServiceFilter instanceof String serviceTenant && !serviceTenant.isBlank()) {
                return serviceTenant;
            }
        }
        // Returned as is, possibly null or blank. requireTenant and belongsToCurrentTenant handle
        // both.
        return TenantContext.getCurrentLicenseNumber();  // thread-bound tenant context as the last resort
    }

    /**
     * The username stored alongside the tenant, falling back to {@link TenantContext}.
     */
    public static String requireUsername(HttpServletRequest request) {
        String username = usernameOrNull(request);
        if (username != null && !username.isBlank()) {
            return username;
        }
        throw new IllegalStateException("No verified username on this request.");
    }

    public static String usernameOrNull(HttpServletRequest request) {
        if (request != null) {
            // Unlike the tenant, there is no service-filter attribute fallback for the username.
            Object attribute = request.getAttribute(TenantSecurityFilter.USERNAME_ATTRIBUTE);
            if (attribute instanceof String value && !value.isBlank()) {
                return value;
            }
        }
        return TenantContext.getCurrentUsername();
    }

    /**
     * Whether a row stored against {@code licenseNumber} belongs to the caller's tenant.
     * A blank licence number never matches.
     */
    public static boolean belongsToCurrentTenant(HttpServletRequest request, String licenseNumber) {
        if (licenseNumber == null || licenseNumber.isBlank()) {
           return false;
        }
        // Exact, case-sensitive match. A null current tenant never matches, because licenseNumber
        // is non-null here.
        return licenseNumber.equals(tenantOrNull(request));
    }
}
