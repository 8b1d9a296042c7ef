package com.bramelia.common.tenant.security;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * Request-level authorization decision.
 *
 * <p>Enforces <em>authentication</em> and nothing more. Role and authority checks are method-level
 * and belong to {@code @PreAuthorize} / {@code @Secured} on the controller methods.
 */
public final class EnforcementAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

    /**
     * One immutable decision per outcome, shared by every request.
     */
    private static final AuthorizationDecision GRANT = new AuthorizationDecision(true);
    private static final AuthorizationDecision DENY = new AuthorizationDecision(false);

    private final BooleanSupplier enforceAuthentication;

    private EnforcementAuthorizationManager(BooleanSupplier enforceAuthentication) {
        this.enforceAuthentication = enforceAuthentication;
    }

    /**
     * @param enforceAuthentication read per request, so the flag can be flipped at runtime.
     */
    public static EnforcementAuthorizationManager enforcedBy(BooleanSupplier enforceAuthentication) {
        return new EnforcementAuthorizationManager(enforceAuthentication);
    }

    @Override
    public AuthorizationDecision check(Supplier<Authentication> authentication, RequestAuthorizationContext context) {
        // Read on every call and checked before anything else, so turning enforcement off grants
        // every request, anonymous ones included.
        if (!enforceAuthentication.getAsBoolean()) {
            return GRANT;
        }

        HttpServletRequest request = context.getRequest();

        // Only the original REQUEST dispatch is checked. Forward, include, async and error
        // dispatches are re-driven by the container from a request that already passed here.
        if (request.getDispatcherType() != DispatcherType.REQUEST) {
            return GRANT;
        }

        // CORS preflight requests carry no credentials by design.
        if ("OPTIONS".equals(request.getMethod())) {
            return GRANT;
        }

        // Matched on getRequestURI(), which includes the context path but not the query string.
        if (TenantSecurityFilter.isPublicPath(request.getRequestURI())) {
            return GRANT;
        }

        // The supplier is only resolved here, once every exemption above has been ruled out. A
        // null authentication is denied.
        return isFullyAuthenticated(authentication.get()) ? GRANT : DENY;
    }

    // An AnonymousAuthenticationToken reports isAuthenticated() as true, so it is excluded explicitly.
    private static boolean isFullyAuthenticated(Authentication authentication) {
        return authentication != null
                && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken);
    }
}
