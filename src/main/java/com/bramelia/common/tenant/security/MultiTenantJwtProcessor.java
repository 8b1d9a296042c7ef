package com.bramelia.common.tenant.security;

import com.bramelia.common.tenant.context.TenantContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Multi-tenant JWT processor that validates JWT tokens and extracts
 * license-based tenant context.
 *
 * Security posture:
 *  - Refuses to start without a configured secret (no shipped fallback key).
 *  - Accepts HMAC-SHA512 tokens only: the issuer signs with HS512, so any
 *    other algorithm is rejected.
 *  - Only access tokens authenticate: refresh tokens must never be usable
 *    against business endpoints.
 */
@Component
public class MultiTenantJwtProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MultiTenantJwtProcessor.class);

    /**
     * The exact algorithm this platform issues. Matched, not merely accepted:
     * a header naming anything else is rejected.
     */
    private static final String EXPECTED_JWT_ALG = "HS512";

    /**
     * Built once at construction. The constructor guarantees at least 64 bytes of key material.
     */
    private final SecretKey secretKey;

    /**
     * Optional: when no store is wired, revocation is not checked.
     */
    private TokenRevocationStore revocationStore;

    /**
     * required = false: without a TokenRevocationStore bean the field stays null and
     * parseSecureJwt skips the revocation check.
     */
    @Autowired(required = false)
    public void setRevocationStore(TokenRevocationStore revocationStore) {
        this.revocationStore = revocationStore;
    }

    /**
     * Resolved as app.jwt.secret, else JWT_SECRET, else an empty string, which the blank check
     * rejects.
     */
    public MultiTenantJwtProcessor(@Value("${app.jwt.secret:${JWT_SECRET:}}") String configuredSecret) {
        if (configuredSecret == null || configuredSecret.isBlank()) {
            throw new IllegalStateException(
                    "Neither app.jwt.secret nor JWT_SECRET is set. Refusing to start: "
                    + "without a signing key this service cannot verify token signatures "
                    + "and would accept forged tokens.");
        }
        // The length is counted in UTF-8 bytes, not characters. A 64-character ASCII secret is 64
        // bytes; 40 characters of 'é' (2 bytes each) are 80 bytes and pass.
        byte[] keyBytes = configuredSecret.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length < 64) {
            // The issuer signs HS512, which requires a 512-bit key (RFC 7518 §3.2).
            // Checked at startup rather than failing on the first token presented.
            throw new IllegalStateException(
                    "app.jwt.secret must be at least 64 bytes: the token issuer signs with HS512, "
                    + "which requires a 512-bit key (RFC 7518 §3.2). Got " + keyBytes.length
                    + " bytes.");
        }
        // At 64 bytes or more the key is long enough for HS512.
        this.secretKey = Keys.hmacShaKeyFor(keyBytes);
    }

    /**
     * Extract tenant context from JWT token in request.
     */
    public TenantContext.TenantInfo extractTenantContext(HttpServletRequest request) {
        // Every failure below ends as null, which callers treat as unauthenticated.
        try {
            String token = extractTokenFromHeader(request);
            if (token == null) {
                logger.debug("No JWT token found in request");
                return null;
            }

            TenantContext.TenantInfo tenantInfo = parseSecureJwt(token);

            if (tenantInfo != null) {
                // IP and user agent are attached only after the token has been verified and
                // accepted.
                tenantInfo.setIpAddress(getClientIpAddress(request));
                tenantInfo.setUserAgent(request.getHeader("User-Agent"));
                logger.debug("✅ Extracted tenant context: {}", tenantInfo);
            }
            return tenantInfo;

        } catch (Exception e) {
            logger.error("🚨 Error extracting tenant context from JWT: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Cryptographically validate the JWT and build the tenant context.
     * Returns null (treated as unauthenticated) for any invalid input.
     */
    private TenantContext.TenantInfo parseSecureJwt(String token) {
        try {
            // Unsigned or expired tokens throw here and end in one of the catch blocks below,
            // never reaching the claim checks.
            Jws<Claims> jws = Jwts.parser()
                    .verifyWith(secretKey)          // signature enforced
                    .build()
                    .parseSignedClaims(token);      // throws on bad sig / expiry / malformed

            // Exact match, not a blocklist of known-bad values: "none", asymmetric
            // algorithms and other HMAC variants are all refused. This is HS512 or it is nothing.
            String alg = jws.getHeader().getAlgorithm();
            if (!EXPECTED_JWT_ALG.equals(alg)) {
                logger.warn("🚨 Rejected JWT signed with '{}' — this platform issues {} only", alg, EXPECTED_JWT_ALG);
                return null;
            }

            Claims claims = jws.getPayload();

            // An absent tokenType is accepted; a tokenType that is set must be ACCESS,
            // so refresh tokens signed with the same secret cannot authenticate.
            String tokenType = claims.get("tokenType", String.class);
            // The type is trimmed and compared case-insensitively: "access " and "Access" pass,
            // "REFRESH" does not.
            if (tokenType != null && !"ACCESS".equalsIgnoreCase(tokenType.trim())) {
                logger.warn("🚨 Rejected a '{}' token presented for API access — only ACCESS tokens authenticate",
                        tokenType.trim());
                return null;
            }

            // Checked against the jti of the verified token, not anything else the caller sent.
            String jti = claims.getId();
            if (revocationStore != null && revocationStore.isRevoked(jti)) {
                logger.warn("🚨 Rejected a REVOKED token (jti={})", jti);
                return null;
            }

            return createTenantInfoFromClaims(claims);

        } catch (SignatureException e) {
            logger.warn("🚨 Rejected JWT with an invalid signature");
            return null;
        } catch (ExpiredJwtException e) {
            logger.debug("Rejected expired JWT");
            return null;
        } catch (Exception e) {
            logger.warn("Rejected malformed JWT: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no username can be determined, or when the licence is blank and the
     * account is not an organization.
     */
    private TenantContext.TenantInfo createTenantInfoFromClaims(Claims claims) {
        // Only username is required; a blank licence is accepted only for organization accounts.
        String licenseNumber = claims.get("licenseNumber", String.class);
        String tenantUuid = claims.get("tenantUuid", String.class);
        String username = claims.get("username", String.class);
        String organizationId = claims.get("organizationId", String.class);

        // userType "organization" marks a platform (organization) account.
        String userType = claims.get("userType", String.class);
        // A null userType is compared as "", so it never marks an admin. The match is trimmed and
        // case-insensitive.
        boolean platformAdmin = "organization".equalsIgnoreCase(userType == null ? "" : userType.trim());

        boolean tenantless = licenseNumber == null || licenseNumber.isBlank();
        boolean customerToken = isCustomerToken(claims);

        // Customer tokens carry role=CUSTOMER and a customerId instead of a username.
        // They are tenant-scoped, never platform admins; a stable username is derived for them.
        if (customerToken) {
            platformAdmin = false;
            if (username == null || username.isBlank()) {
                // Applied only when the username claim is absent or blank: customerId 42 gives
                // "customer:42".
                username = "customer:" + claims.get("customerId").toString().trim();
            }
        }

        // Checked after the customer derivation, so a customer token passes here without a
        // username claim.
        if (username == null || username.isBlank()) {
            logger.debug("🚨 Incomplete tenant information in JWT: no username");
            return null;
        }

        // A token must name a licence unless it belongs to an organization account.
        if (tenantless && !platformAdmin) {
            logger.debug("🚨 Rejected token for '{}': blank licenceNumber and userType is not 'organization', so there is no tenant to act as", username);
            return null;
        }

        TenantContext.TenantInfo tenantInfo = new TenantContext.TenantInfo();
        // A blank licence is stored as null, never as a blank string.
        tenantInfo.setLicenseNumber(tenantless ? null : licenseNumber);
        if (tenantUuid != null && !tenantUuid.isBlank()) {
            try {
                // A malformed UUID is logged and dropped; the token is still accepted, without a
                // tenant UUID.
                tenantInfo.setTenantUuid(UUID.fromString(tenantUuid.trim()));
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid tenantUuid in JWT: {}", tenantUuid);
            }
        }
        tenantInfo.setUsername(username);
        tenantInfo.setOrganizationName(organizationId);
        tenantInfo.setPlatformAdmin(platformAdmin);
        if (platformAdmin) {
            // The tenantType claim below can replace ORGANIZATION.
            tenantInfo.setTenantType(TenantContext.TenantType.ORGANIZATION);
        }

        Object rolesObj = claims.get("roles");
        if (rolesObj instanceof List) {
            // Elements are copied as given, with no trimming or null filtering, unlike permissions
            // below.
            tenantInfo.setRoles(new HashSet<>((List<String>) rolesObj));
        }

        // Permissions may arrive as a list or as a comma/space separated string.
        Object permissionsObj = claims.get("permissions");
        if (permissionsObj instanceof List<?> list) {
            Set<String> perms = new HashSet<>();
            // Null entries are skipped; other values go through String.valueOf and are trimmed.
            list.forEach(p -> { if (p != null) perms.add(String.valueOf(p).trim()); });
            tenantInfo.setPermissions(perms);
        } else if (permissionsObj instanceof String s && !s.isBlank()) {
            Set<String> perms = new HashSet<>();
            // "READ_A, WRITE_B  READ_C" gives {READ_A, WRITE_B, READ_C}. A leading separator
            // yields an empty first piece, which isBlank drops.
            for (String p : s.split("[,\\s]+")) {
                if (!p.isBlank()) perms.add(p.trim());
            }
            tenantInfo.setPermissions(perms);
        }

        // A single 'role' string claim is used when no 'roles' list was given.
        Object roleObj = claims.get("role");
        // Used only when the roles list is absent or empty; "role" is never merged into a
        // non-empty list.
        if (roleObj instanceof String role && !role.isBlank()
                && (tenantInfo.getRoles() == null || tenantInfo.getRoles().isEmpty())) {
            Set<String> roles = new HashSet<>();
            roles.add(role.trim());
            tenantInfo.setRoles(roles);
        }

        String tenantTypeStr = claims.get("tenantType", String.class);
        if (tenantTypeStr != null) {
            try {
                // An unknown name falls back to STANDARD, replacing an ORGANIZATION set above.
                // Without the claim the earlier type is kept.
                tenantInfo.setTenantType(TenantContext.TenantType.valueOf(tenantTypeStr.toUpperCase()));
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid tenant type in JWT: {}", tenantTypeStr);
                tenantInfo.setTenantType(TenantContext.TenantType.STANDARD);
            }
        }

        return tenantInfo;
    }

    /**
     * A customer token: role=CUSTOMER with a non-empty customerId claim.
     */
    private boolean isCustomerToken(Claims claims) {
        Object role = claims.get("role");
        // Trimmed and case-insensitive; a non-string role never marks a customer token.
        if (!(role instanceof String roleStr) || !"CUSTOMER".equalsIgnoreCase(roleStr.trim())) {
            return false;
        }
        Object customerId = claims.get("customerId");
        // customerId may be any type. A numeric 0 counts as present.
        return customerId != null && !String.valueOf(customerId).trim().isEmpty();
    }

    private String extractTokenFromHeader(HttpServletRequest request) {
        String h = request.getHeader("Authorization");
        // The prefix is case-sensitive with exactly one space: "bearer x" yields null. The
        // remainder is not trimmed.
        if (h != null && h.startsWith("Bearer ")) {
            return h.substring("Bearer ".length());
        }
        return null;
    }

    private String getClientIpAddress(HttpServletRequest request) {
        for (String headerName : new String[]{"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP",
                "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"}) {
            String ip = request.getHeader(headerName);
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * Validate tenant context (useful for license-specific operations).
     */
    public boolean validateTenantContext(TenantContext.TenantInfo tenantInfo, String requiredLicense) {
        if (tenantInfo == null) {
            logger.warn("🚨 Tenant context validation failed: No tenant context");
            return false;
        }
        if (!tenantInfo.isValid()) {
            logger.warn("🚨 Tenant context validation failed: Invalid tenant context - {}", tenantInfo);
            return false;
        }
        // A null requiredLicense skips the licence check. Organization accounts carry a null
        // licence, so any non-null requiredLicense fails for them.
        if (requiredLicense != null && !requiredLicense.equals(tenantInfo.getLicenseNumber())) {
            logger.warn("🚨 License mismatch: user has '{}' but needs '{}'",
                    tenantInfo.getLicenseNumber(), requiredLicense);
            return false;
        }
        logger.debug("✅ Tenant context validated successfully: {}", tenantInfo);
        return true;
    }
}
