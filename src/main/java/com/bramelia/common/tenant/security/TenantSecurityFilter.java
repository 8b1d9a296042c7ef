package com.bramelia.common.tenant.security;

import com.bramelia.common.tenant.context.TenantContext;
import com.bramelia.common.tenant.tax.PlatformTenant;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter to establish tenant context from the request. Extracts the tenant
 * from the JWT (or from a verified internal service call) and checks that the
 * tenant named in the request headers matches the token's tenant.
 */
@Component
public class TenantSecurityFilter extends OncePerRequestFilter {
	private static final Logger logger = LoggerFactory.getLogger(TenantSecurityFilter.class);

	public static final String TENANT_ATTRIBUTE = "ffl.tenant";
	public static final String USERNAME_ATTRIBUTE = "ffl.username";

	/**
	 * Request attribute holding whether the caller is a platform administrator.
	 * Such a caller acts for the tenant named in the request's tenant header —
	 * see {@link #doFilterInternal}.
	 */
	public static final String PLATFORM_ADMIN_ATTRIBUTE = "ffl.platformAdmin";

	@Autowired
	private MultiTenantJwtProcessor jwtProcessor;

	/**
	 * When true, a negative authentication outcome is DENIED – an
	 * unauthenticated or mismatched call is rejected with 401/403. When false,
	 * such calls are logged and allowed through.
	 */
	@Value("${security.enforce-authentication:false}")
	private boolean enforceAuthentication;

	/**
	 * The shared secret an internal service presents in the
	 * {@code X-Internal-Token} header. Absent or blank, no call is ever
	 * recognised as an internal service call.
	 */
	@Value("${services.internal.token:${INTERNAL_SERVICE_TOKEN:}}")
	private String internalServiceToken;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		String requestId = generateRequestId();
		String requestPath = request.getRequestURI();
		String requestMethod = request.getMethod();
		long startTime = System.currentTimeMillis();

		// Set once the request has been handed to the rest of the chain. After that
		// point any exception was raised downstream, and converting it into a 401
		// would mask the real error.
		boolean downstream = false;

		try {
			logger.debug("🔍 Processing tenant context for request: {} - {} {}", requestId, requestMethod, requestPath);

			// Skip tenant processing for public endpoints and preflight requests
			if (shouldSkipTenantProcessing(requestPath) || "OPTIONS".equals(requestMethod)) {
				// Preflight requests carry no Authorization header, so without this they would be
				// refused when enforcement is on.
				logger.debug("⏭️ Skipping tenant processing for {} {}", requestMethod, requestPath);
				// This is set before the chain runs, so an exception from the chain is rethrown
				// rather than turned into a 401.
				downstream = true;
				filterChain.doFilter(request, response);
				return;
			}

			// Extract tenant context from JWT token
			TenantContext.TenantInfo tenantInfo = jwtProcessor.extractTenantContext(request);

			// Without a JWT, a service presenting the configured internal token is
			// scoped by the tenant it names in its headers.
			if (tenantInfo == null && isInternalServiceCall(request)) {
				// This is reached only when the JWT yields nothing, so a valid token always wins
				// over X-Internal-Token. A wrong or missing internal token leaves tenantInfo null.
				tenantInfo = internalTenant(request);
				if (tenantInfo != null) {
					logger.debug("Internal service call for tenant '{}' on {}", tenantInfo.getLicenseNumber(),
							requestPath);
				}
			}

			// tenantInfo is also null when an internal call named no tenant or named "UNKNOWN".
			if (tenantInfo == null) {
				// No tenant context established. This is allowed to proceed only while
				// enforcement is off; otherwise it is DENIED.
				if (!enforceAuthentication) {
					logger.warn(
							"AUTH SHORTFALL: {} {} has no valid token; allowed because security.enforce-authentication=false",
							requestMethod, requestPath);
					// The chain then runs with no TenantContext and none of the tenant request
					// attributes set.
					downstream = true;
					filterChain.doFilter(request, response);
					return;
				}
				logger.warn("🚫 401 {} {} — no valid token (request {})", requestMethod, requestPath, requestId);
				sendError(response, HttpServletResponse.SC_UNAUTHORIZED,
						"Authentication required. Supply a valid Bearer token.");
				return;
			}

			// The request-supplied tenant (an attacker can forge a header, not the token).
			String claimedTenant = firstNonBlank(request.getHeader("X-License-Number"),
					request.getHeader("X-Tenant-ID"));

			// claimedTenant prefers X-License-Number over X-Tenant-ID when both are non-blank. It
			// is trimmed and compared to the token's tenant case-sensitively.
			if (tenantInfo.isPlatformAdmin()) {
				// A platform administrator acts for the tenant the request names; no
				// mismatch check applies.
				if (claimedTenant != null) {
					// This is overwritten before setCurrentTenant, so the context and the request
					// attributes both carry the named tenant. Without a header, the administrator
					// keeps the token's own tenant.
					tenantInfo.setLicenseNumber(claimedTenant);
					logger.debug("Platform administrator '{}' acting for tenant '{}' on {}", tenantInfo.getUsername(),
							claimedTenant, requestPath);
				} else {
					logger.debug("Platform administrator '{}' named no tenant on {}", tenantInfo.getUsername(),
							requestPath);
				}
			} else {
				// A tenant token is bound to its own tenant. A claim of the platform tenant
				// is always refused; any other mismatch is refused when enforcement is on.
				// A request that names no tenant is served as the token's tenant.
				if (claimedTenant != null && PlatformTenant.is(claimedTenant)
						&& !claimedTenant.equals(tenantInfo.getLicenseNumber())) {
					// A venue token must not claim the platform tenant.
					logger.warn("🚫 403 {} {} — venue token for '{}' claims the platform tenant (request {})",
							requestMethod, requestPath, tenantInfo.getLicenseNumber(), requestId);
					// This is refused whatever enforceAuthentication says. A token whose own
					// tenant is the platform tenant passes this check.
					sendError(response, HttpServletResponse.SC_FORBIDDEN, "Tenant mismatch between token and request.");
					return;
				}
				// When enforcement is off, the request goes on with tenantInfo unchanged, so the
				// context and attributes hold the token's tenant, not the claimed one.
				if (claimedTenant != null && !claimedTenant.equals(tenantInfo.getLicenseNumber())) {
					if (enforceAuthentication) {
						logger.warn(
								"🚫 403 {} {} — token is for '{}' but the request claims '{}' (request {})",
								requestMethod, requestPath, tenantInfo.getLicenseNumber(), claimedTenant, requestId);
						sendError(response, HttpServletResponse.SC_FORBIDDEN, "Tenant mismatch between token and request.");
						return;
					}
					// dev-safe: proceed on the TOKEN's tenant.
					logger.warn(
							"TENANT MISMATCH: {} {} — token is for '{}' but the request claims '{}'; allowed because security.enforce-authentication=false",
							requestMethod, requestPath, tenantInfo.getLicenseNumber(), claimedTenant);
				}
			}

			// Establish tenant context for this request
			TenantContext.setCurrentTenant(tenantInfo);

			// Add tenant and user info to request attributes for downstream processing
			request.setAttribute(TENANT_ATTRIBUTE, tenantInfo.getLicenseNumber());
			request.setAttribute(USERNAME_ATTRIBUTE, tenantInfo.getUsername());
			request.setAttribute(PLATFORM_ADMIN_ATTRIBUTE, tenantInfo.isPlatformAdmin());

			// Log tenant access for audit
			logTenantAccess(tenantInfo, request);

			downstream = true;
			filterChain.doFilter(request, response);

		} catch (Exception e) {
			// Because e is effectively final, Java's precise rethrow lets it leave as the
			// ServletException, IOException or unchecked exception it was.
			if (downstream) {
				// A downstream failure, not an authentication failure. Let it surface as it
				// would have without this filter in the chain.
				throw e;
			}
			// Any failure here means we could not establish a trustworthy tenant context.
			// Never fall through to the controller without one.
			logger.error("🚨 Denying request {} after error resolving tenant context: {}", requestId, e.getMessage());
			// Nothing is written when the response is already committed. The finally block still
			// clears the context.
			sendError(response, HttpServletResponse.SC_UNAUTHORIZED, "Could not establish tenant context.");
		} finally {
			// Always clear tenant context to prevent memory leaks
			TenantContext.clear();

			long duration = System.currentTimeMillis() - startTime;
			logger.debug("🏁 Completed tenant processing for request {} in {}ms", requestId, duration);
		}
	}

	/**
	 * Health endpoints reachable WITHOUT a tenant context. Exact matches only.
	 */
	private static final Set<String> PUBLIC_HEALTH_PATHS = Set.of("/health",
			"/api/health", "/api/ai/health",
			"/ai/api/health", "/api/dashboard/health", "/api/business-operations/health",
			"/api/tap-billing/health", "/api/simple/auth/health",
			"/api/customers/health", "/api/games/health",
			"/api/inventory/health", "/api/food/health", "/api/products/health",
			"/api/reports/health", "/api/payments/health",
			"/api/printer/health", "/api/production/rfid/health",
			"/api/rfid-cards/health",
			"/api/settings/health", "/api/settings/comprehensive/health",
			"/api/v2/subscriptions/health");

	/**
	 * Auth-flow and other endpoints that must be reachable before the caller has
	 * a bearer token — exact paths only.
	 */
	private static final Set<String> PUBLIC_EXACT_PATHS = Set.of("/",
			// auth core
			"/api/business-operations/licenses/refresh-token", "/api/business-operations/licenses/validate-token",
			"/api/business-operations/licenses/logout", "/api/business-operations/licenses/authenticate-license-user",
			"/api/business-operations/licenses/authenticate-organization-user",
			// 2FA pre-auth phases
			"/api/business-operations/2fa/verify-login", "/api/business-operations/2fa/request-email-recovery",
			"/api/business-operations/2fa/setup", "/api/business-operations/2fa/verify-setup",
			// password reset request + complete
			"/api/business-operations/auth/license/forgot-password",
			"/api/business-operations/auth/license/verify-otp-reset-password",
			// token endpoints
			"/api/secure/auth/login", "/api/secure/auth/register",
			"/api/secure/auth/logout",
			// customer refresh, PIN and self-registration flows
			"/api/customers/mobile-refresh-token", "/api/customers/forgot-pin", "/api/customers/reset-pin",
			"/api/customers/set-pin", "/api/customers/self-register",
			// counter setup/pairing and app season
			"/api/business-operations/counter-setup/redeem",
			"/api/business-operations/counter-pairing/start",
			"/api/business-operations/counter-pairing/status",
			"/api/business-operations/app-season/current");

	/**
	 * Check if the request path should skip tenant processing; see
	 * {@link #isPublicPath(String)}.
	 */
	private boolean shouldSkipTenantProcessing(String requestPath) {
		return isPublicPath(requestPath);
	}

	/** Path prefixes reachable without a tenant context. */
	private static final Set<String> PUBLIC_PREFIXES = Set.of("/actuator/", "/swagger-ui/", "/v3/api-docs",
			"/swagger-resources", "/webjars/", "/static/", "/css/", "/js/", "/images/", "/favicon.ico", "/api/auth/",
			"/api/business-operations/2fa/reset-by-token/",
			"/api/business-operations/public/pay/",
			"/api/license-details/", "/api/business/api/license-details/", "/api/customers/mobile-login",
			"/api/webhooks/", "/api/public/");

	/**
	 * Whether the path (ignoring one trailing slash) is reachable without a
	 * tenant context.
	 */
	public static boolean isPublicPath(String requestPath) {
		if (requestPath == null)
			return false;
		// Only one trailing slash is dropped, and "/" is kept as it is: "/health/" matches
		// "/health", but "/health//" does not. Matching is case-sensitive.
		String path = requestPath.length() > 1 && requestPath.endsWith("/")
				? requestPath.substring(0, requestPath.length() - 1)
				: requestPath;
		if (PUBLIC_EXACT_PATHS.contains(path) || PUBLIC_HEALTH_PATHS.contains(path))
			return true;
		// Per-provider payment health probes (/api/payments/providers/{providerId}/health)
		if (path.startsWith("/api/payments/providers/") && path.endsWith("/health"))
			return true;
		// Entries without a trailing slash match any path that starts with them. For example,
		// "/v3/api-docs" also covers "/v3/api-docs/swagger-config".
		return PUBLIC_PREFIXES.stream().anyMatch(path::startsWith);
	}

	private void sendError(HttpServletResponse response, int status, String message) throws IOException {
		// Once the response is committed, its status and headers can no longer change, so nothing
		// is written.
		if (response.isCommitted()) {
			return;
		}
		response.setStatus(status);
		response.setContentType("application/json");
		// message is inserted without JSON escaping, and callers pass only fixed text with no
		// quotes or backslashes.
		response.getWriter().write("{\"success\":false,\"message\":\"" + message + "\"}");
	}

	/**
	 * True when an internal service token is configured and the request presents
	 * it in the {@code X-Internal-Token} header. Compared in constant time.
	 */
	private boolean isInternalServiceCall(HttpServletRequest request) {
		if (internalServiceToken == null || internalServiceToken.isBlank()) {
			return false;
		}
		String presented = request.getHeader("X-Internal-Token");
		if (presented == null || presented.isBlank()) {
			return false;
		}
		// MessageDigest.isEqual takes time independent of where the bytes first differ. Both sides
		// are trimmed, so surrounding whitespace in the header or the setting is ignored.
		return MessageDigest.isEqual(presented.trim().getBytes(StandardCharsets.UTF_8),
				internalServiceToken.trim().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Synthesizes a tenant context for a verified internal service call.
	 *
	 * @return the tenant, or {@code null} if the caller did not name one, in which
	 *         case the request is not scoped to any tenant.
	 */
	private TenantContext.TenantInfo internalTenant(HttpServletRequest request) {
		String tenant = firstNonBlank(request.getHeader("X-License-Number"), request.getHeader("X-Tenant-ID"));
		// "UNKNOWN" is treated the same as naming no tenant.
		if (tenant == null || "UNKNOWN".equalsIgnoreCase(tenant)) {
			logger.warn("Internal service call to {} named no tenant — refusing to continue unscoped",
					request.getRequestURI());
			// Returning null sends the caller down the no-tenant path: refused with 401 under
			// enforcement, otherwise passed through unscoped.
			return null;
		}
		TenantContext.TenantInfo info = new TenantContext.TenantInfo();
		info.setLicenseNumber(tenant);
		String username = request.getHeader("X-Username");
		// This defaults to "internal-service" so the context always carries a username.
		info.setUsername((username == null || username.isBlank()) ? "internal-service" : username.trim());
		// TenantPermissions canonicalises this role to "internalservice", which is a privileged
		// role. Internal calls therefore satisfy every permission check regardless of grants.
		info.setRoles(Set.of("INTERNAL_SERVICE"));
		return info;
	}

	private String firstNonBlank(String first, String second) {
		if (first != null && !first.isBlank()) {
			return first.trim();
		}
		if (second != null && !second.isBlank()) {
			return second.trim();
		}
		return null;
	}

	/**
	 * Generate unique request ID for tracking
	 */
	private String generateRequestId() {
		// The ID combines a timestamp, the thread id and a random number from 0 to 999. It is used
		// only to correlate log lines.
		return "REQ-" + System.currentTimeMillis() + "-" + Thread.currentThread().threadId() + "-"
				+ (int) (Math.random() * 1000);
	}

	/**
	 * Log tenant access for audit trail
	 */
	private void logTenantAccess(TenantContext.TenantInfo tenantInfo, HttpServletRequest request) {
		// The guard skips evaluating the arguments when INFO is off.
		if (tenantInfo != null && logger.isInfoEnabled()) {
			logger.info("🔐 Tenant Access: user='{}', license='{}', ip='{}', path='{}', method='{}'",
					tenantInfo.getUsername(), tenantInfo.getLicenseNumber(), tenantInfo.getIpAddress(),
					request.getRequestURI(), request.getMethod());
		}
	}
}
