package com.bramelia.common.tenant.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Bridges the tenant request attributes into Spring Security.
 *
 * <p>When no authenticated principal is present yet, an authentication is built from the
 * {@code ffl.tenant} / {@code ffl.username} request attributes. The security context is cleared
 * once the request has been handled.
 */
@Component
public class TenantAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger logger = LoggerFactory.getLogger(TenantAuthenticationFilter.class);

    /** Authority every bridged request carries. {@code PLATFORM_ADMIN} is added only when the
     *  {@code ffl.platformAdmin} attribute is {@code TRUE}. */
    public static final String TENANT_VERIFIED_AUTHORITY = "ROLE_TENANT_VERIFIED";
    public static final String PLATFORM_ADMIN_AUTHORITY = "ROLE_PLATFORM_ADMIN";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain)
            throws ServletException, IOException {
        // An anonymous token counts as unauthenticated, so it is replaced; any other authenticated
        // principal is left untouched.
        Authentication existing = SecurityContextHolder.getContext().getAuthentication();
        boolean alreadyAuthenticated = existing != null
                && existing.isAuthenticated()
                && !(existing instanceof AnonymousAuthenticationToken);

        if (!alreadyAuthenticated) {
            Object tenant = request.getAttribute(TenantSecurityFilter.TENANT_ATTRIBUTE);
            Object username = request.getAttribute(TenantSecurityFilter.USERNAME_ATTRIBUTE);

            // Either attribute alone is enough. Username is preferred as the principal, with the
            // tenant as fallback.
            if (username != null || tenant != null) {
                Object platformAdmin = request.getAttribute(TenantSecurityFilter.PLATFORM_ADMIN_ATTRIBUTE);
                List<GrantedAuthority> authorities = new ArrayList<>();
                authorities.add(new SimpleGrantedAuthority(TENANT_VERIFIED_AUTHORITY));
                // Only Boolean.TRUE grants admin; the string "true" does not.
                if (Boolean.TRUE.equals(platformAdmin)) {
                    authorities.add(new SimpleGrantedAuthority(PLATFORM_ADMIN_AUTHORITY));
                }

                Object principal = username != null ? username : tenant;
                // The three-argument constructor marks the token as authenticated. Credentials are
                // null.
                UsernamePasswordAuthenticationToken authentication =
                        new UsernamePasswordAuthenticationToken(principal, null, authorities);
                // The tenant travels in the details, and may be null when only a username was set.
                authentication.setDetails(tenant);

                // A fresh context is installed instead of modifying the current one.
                SecurityContext context = SecurityContextHolder.createEmptyContext();
                context.setAuthentication(authentication);
                SecurityContextHolder.setContext(context);

                logger.debug("Established authentication for '{}' (tenant '{}') on {}",
                        principal, tenant, request.getRequestURI());
            }
        }

        // The clear in finally also runs when the chain throws. It removes any authentication on
        // this thread, including one that existed before this filter ran.
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Leaving a principal on the next reused worker's context is how one user's
            // authentication ends up attached to another's request.
            SecurityContextHolder.clearContext();
        }
    }
}
