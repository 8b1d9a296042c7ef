package com.bramelia.common.tenant.aspect;

import com.bramelia.common.tenant.annotations.TenantSecured;
import com.bramelia.common.tenant.context.TenantContext;
import com.bramelia.common.tenant.security.TenantPermissions;

import java.util.Arrays;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Aspect that enforces tenant security constraints on methods annotated with {@link TenantSecured}.
 *
 * <p>This aspect provides multiple layers of validation:
 * <ul>
 *   <li><strong>Permission Validation:</strong> Checks if user has required permissions</li>
 *   <li><strong>Role Validation:</strong> Checks if user has required roles</li>
 *   <li><strong>Tenant Boundary Enforcement:</strong> Prevents cross-tenant access violations</li>
 *   <li><strong>Security Auditing:</strong> Logs security-related events</li>
 * </ul>
 *
 * <p>Execution: @Order(1) - Executes before other tenant aspects</p>
 *
 * @see TenantSecured
 * @see TenantContext
 */
@Aspect
@Component
@Order(1)
public class TenantSecurityAspect {

    private static final Logger logger = LoggerFactory.getLogger(TenantSecurityAspect.class);
    private static final Logger auditLogger = LoggerFactory.getLogger("TENANT_AUDIT");

    /**
     * Pointcut for tenant security annotated methods.
     *
     * @param tenantSecured the TenantSecured annotation instance
     */
    @Around("@annotation(tenantSecured)")
    public Object enforceTenantSecurity(ProceedingJoinPoint joinPoint, TenantSecured tenantSecured) throws Throwable {

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String methodName = methodSignature.getDeclaringType().getSimpleName() + "." + methodSignature.getName();

        long startTime = System.currentTimeMillis();

        // Set once the method itself runs. After that point an exception is the method's own
        // and passes through unchanged, not as a security failure.
        boolean proceeding = false;

        try {
            logger.debug("🔐 Enforcing tenant security for method: {}", methodName);

            // 1. Validate tenant context
            TenantContext.TenantInfo currentTenant = TenantContext.getCurrentTenant();

            // Lower order runs outermost, so this check happens before TenantAwareAspect (order 2)
            // on methods carrying both annotations. Missing context is therefore rejected here
            // before any fallback strategy applies.
            if (currentTenant == null && tenantSecured.required()) {
                logger.warn("🚨 SECURITY VIOLATION: No tenant context found for secured method: {}", methodName);
                auditSecurityViolation(methodName, "NO_TENANT_CONTEXT", null);
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Tenant authentication required");
            }

            if (currentTenant == null && !tenantSecured.required()) {
                logger.debug("⚠️ Optional tenant method called without context: {}", methodName);
                // With no context, permission, role and boundary checks are all skipped.
                proceeding = true;
                return joinPoint.proceed();
            }

            // 2. Validate permissions
            if (tenantSecured.permissions().length > 0) {
                validatePermissions(currentTenant, tenantSecured.permissions(), methodName);
            }

            // 3. Validate roles
            if (tenantSecured.roles().length > 0) {
                validateRoles(currentTenant, tenantSecured.roles(), methodName);
            }

            // 4. Enforce tenant boundaries
            if (tenantSecured.allowCrossTenant()) {
                logger.debug("✅ Cross-tenant operation allowed for method: {}", methodName);
            } else {
                // Uses the arguments as the caller passed them. Because TenantAwareAspect runs
                // inside this aspect, values it injects are never checked here.
                validateTenantBoundary(currentTenant, joinPoint.getArgs(), methodName);
            }

            // 5. Audit successful access
            auditSuccessfulAccess(currentTenant, methodName, tenantSecured);

            // 6. Execute method
            proceeding = true;
            Object result = joinPoint.proceed();

            long duration = System.currentTimeMillis() - startTime;
            logger.debug("✅ Tenant security validated for method: {} in {}ms", methodName, duration);

            return result;

        } catch (ResponseStatusException e) {
            // Security violations thrown above
            throw e;
        } catch (Exception e) {
            if (proceeding) {
                throw e;
            }
            logger.error("🚨 Error in tenant security aspect for method {}: {}",
                    methodName, e.getMessage());
            auditSecurityViolation(methodName, "ASPECT_ERROR", TenantContext.getCurrentUsername());
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Security validation failed");
        }
    }

    private void validatePermissions(TenantContext.TenantInfo tenant, String[] requiredPermissions, String methodName) {
        // Evaluate the required permissions against the user's grants and roles
        // through the permission mapping table.
        Set<String> missing = TenantPermissions.unsatisfied(requiredPermissions,
                tenant.getPermissions(), tenant.getRoles());

        // When the mapping table accepts every requirement, its result alone grants access and the
        // direct-grant checks below are skipped.
        if (missing.isEmpty()) {
            logger.debug("✅ Permission mapping satisfied for user: {} - {}",
                    tenant.getUsername(), Arrays.toString(requiredPermissions));
            return;
        }

        // Surface diagnostics before denying: distinguish a real mapping gap
        // (unmapped, can't be granted) from a caller lacking a grant (WARN both).
        for (String req : missing) {
            if (TenantPermissions.isMapped(req)) {
                logger.warn("PERMISSION SHORTFALL: user '{}' (grants={}, roles={}) does not hold '{}' for {}",
                        tenant.getUsername(), tenant.getPermissions(), tenant.getRoles(), req, methodName);
            } else {
                logger.warn("PERMISSION UNMAPPED: '{}' on {} has no entry in the mapping table — no grant can satisfy it",
                        req, methodName);
            }
        }
        // Fallback once the mapping reports gaps. A requirement still passes if the user holds
        // that exact permission string, so the mapping can only widen access, never narrow it.
        if (tenant.getPermissions() == null || tenant.getPermissions().isEmpty()) {
            logger.warn("🚨 PERMISSION DENIED: User {} has no permissions for method: {}",
                    tenant.getUsername(), methodName);
            auditSecurityViolation(methodName, "NO_PERMISSIONS", tenant.getUsername());
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Insufficient permissions");
        }

        // Every requirement the mapping left unsatisfied needs its exact grant, and the first one
        // missing denies access. Roles, by contrast, need only one match.
        for (String permission : missing) {
            if (!tenant.getPermissions().contains(permission)) {
                logger.warn("🚨 PERMISSION DENIED: User {} lacks permission '{}' for method: {}",
                        tenant.getUsername(), permission, methodName);
                auditSecurityViolation(methodName, "MISSING_PERMISSION:" + permission, tenant.getUsername());
                throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Permission denied: " + permission);
            }
        }

        logger.debug("✅ Permission validation passed for user: {} - {}",
                tenant.getUsername(), Arrays.toString(requiredPermissions));
    }

    private void validateRoles(TenantContext.TenantInfo tenant, String[] requiredRoles, String methodName) {

        if (tenant.getRoles() == null || tenant.getRoles().isEmpty()) {
            logger.warn("🚨 ROLE DENIED: User {} has no roles for method: {}",
                    tenant.getUsername(), methodName);
            auditSecurityViolation(methodName, "NO_ROLES", tenant.getUsername());
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "No assigned roles");
        }

        // User must have at least one of the required roles
        boolean hasAnyRole = false;
        // Any one listed role is enough. For example, roles {"ADMIN","MANAGER"} pass for a user
        // holding only "MANAGER".
        for (String role : requiredRoles) {
            if (tenant.getRoles().contains(role)) {
                hasAnyRole = true;
                break;
            }
        }

        if (!hasAnyRole) {
            logger.warn("🚨 ROLE DENIED: User {} lacks any required role {} for method: {}",
                    tenant.getUsername(), Arrays.toString(requiredRoles), methodName);
            auditSecurityViolation(methodName, "MISSING_ROLES:" + Arrays.toString(requiredRoles), tenant.getUsername());
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Insufficient role privileges");
        }

        logger.debug("✅ Role validation passed for user: {} - {}",
                tenant.getUsername(), Arrays.toString(requiredRoles));
    }

    private void validateTenantBoundary(TenantContext.TenantInfo tenant, Object[] methodArgs, String methodName) {

        // Prevent cross-tenant access by validating tenant boundaries
        // This logic may vary based on application requirements

        // Basic validation: check if method arguments contain other tenant identifiers
        for (Object arg : methodArgs) {
            if (arg instanceof String stringArg) {
                // If argument looks like a license number, validate it matches current tenant
                if (stringArg.matches("LIC-\\d+") && !stringArg.equals(tenant.getLicenseNumber())) {
                    logger.warn("🚨 CROSS-TENANT VIOLATION: User {} from license {} trying to access license {} in method: {}",
                            tenant.getUsername(), tenant.getLicenseNumber(), stringArg, methodName);
                    auditSecurityViolation(methodName, "CROSS_TENANT_ACCESS:" + stringArg, tenant.getUsername());
                    throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Cross-tenant access denied");
                }
            }
        }
    }

    private void auditSuccessfulAccess(TenantContext.TenantInfo tenant, String methodName, TenantSecured annotation) {
        // The guard avoids building the Arrays.toString values when the audit logger is not at
        // INFO.
        if (auditLogger.isInfoEnabled()) {
            auditLogger.info("SUCCESS: user='{}', license='{}', method='{}', permissions='{}', roles='{}'",
                    tenant.getUsername(),
                    tenant.getLicenseNumber(),
                    methodName,
                    Arrays.toString(annotation.permissions()),
                    Arrays.toString(annotation.roles()));
        }
    }

    private void auditSecurityViolation(String methodName, String violation, String username) {
        auditLogger.warn("VIOLATION: method='{}', violation='{}', user='{}', timestamp='{}'",
                methodName,
                violation,
                username != null ? username : "UNKNOWN",
                System.currentTimeMillis());
    }

    /**
     * Aspect para la anotación simplificada @TenantSecured (versión simple).
     */
    @Around("@annotation(simpleTenantSecured)")
    public Object enforceSimpleTenantSecurity(ProceedingJoinPoint joinPoint, com.bramelia.common.tenant.TenantSecured simpleTenantSecured) throws Throwable {

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String methodName = methodSignature.getDeclaringType().getSimpleName() + "." + methodSignature.getName();

        long startTime = System.currentTimeMillis();

        // As above: an exception from the method itself passes through unchanged.
        boolean proceeding = false;

        try {
            logger.debug("🔐 Enforcing simplified tenant security for method: {}", methodName);

            // 1. Validate tenant context
            TenantContext.TenantInfo currentTenant = TenantContext.getCurrentTenant();

            // Context is always required for the simple annotation, and role or boundary checks
            // are never applied.
            if (currentTenant == null) {
                logger.warn("🚨 SECURITY VIOLATION: No tenant context found for secured method: {}", methodName);
                auditSecurityViolation(methodName, "NO_TENANT_CONTEXT", null);
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Tenant authentication required");
            }

            // 2. Determine required permissions (simple logic)
            String[] permissions = new String[0];
            // A non-empty permissions() array takes precedence, and value() is used only when that
            // array is empty.
            if (simpleTenantSecured.permissions().length > 0) {
                permissions = simpleTenantSecured.permissions();
            } else if (!simpleTenantSecured.value().isEmpty()) {
                permissions = new String[]{simpleTenantSecured.value()};
            }

            // 3. Validate permissions (simplified)
            if (permissions.length > 0) {
                validatePermissions(currentTenant, permissions, methodName);
            }

            // 4. Audit successful access
            auditSimpleSuccessfulAccess(currentTenant, methodName, simpleTenantSecured);

            // 5. Execute method
            proceeding = true;
            Object result = joinPoint.proceed();

            long duration = System.currentTimeMillis() - startTime;
            logger.debug("✅ Simple tenant security validated for method: {} in {}ms", methodName, duration);

            return result;

        } catch (ResponseStatusException e) {
            // Security violations thrown above
            throw e;
        } catch (Exception e) {
            if (proceeding) {
                throw e;
            }
            logger.error("🚨 Error in simple tenant security aspect for method {}: {}",
                    methodName, e.getMessage());
            auditSecurityViolation(methodName, "ASPECT_ERROR", TenantContext.getCurrentUsername());
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Security validation failed");
        }
    }

    private void auditSimpleSuccessfulAccess(TenantContext.TenantInfo tenant, String methodName,
                                             com.bramelia.common.tenant.TenantSecured annotation) {
        if (auditLogger.isInfoEnabled()) {
            // Same precedence as enforcement above: permissions() when set, else value().
            String permissions = annotation.permissions().length > 0 ?
                    Arrays.toString(annotation.permissions()) :
                    annotation.value();

            auditLogger.info("SUCCESS: user='{}', license='{}', method='{}', permissions='{}'",
                    tenant.getUsername(),
                    tenant.getLicenseNumber(),
                    methodName,
                    permissions);
        }
    }
}
