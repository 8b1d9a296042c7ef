package com.bramelia.common.tenant.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to secure methods with tenant context validation.
 * Can be used on methods or classes to automatically apply tenant filtering.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TenantSecured {
    
    /**
     * Required permissions to access this operation.
     */
    String[] permissions() default {};
    
    /**
     * Required roles to access this operation.
     */
    String[] roles() default {};
    
    /**
     * Whether to require a valid license number (default: true).
     */
    boolean requireLicense() default true;
    
    /**
     * Whether to enforce tenant boundary (default: true).
     * Set to false only for super admin operations.
     */
    boolean required() default true;
    
    /**
     * Whether to allow super admin to access across tenants.
     */
    boolean allowCrossTenant() default false;
    
    /**
     * Whether all permissions are required (AND) or any permission is sufficient (OR).
     */
    boolean requireAllPermissions() default false;
    
    /**
     * Whether all roles are required (AND) or any role is sufficient (OR).
     */
    boolean requireAllRoles() default false;
    
    /**
     * Custom error message when access is denied.
     */
    String accessDeniedMessage() default "Access denied: Insufficient tenant permissions";
    
    /**
     * Whether to log access attempts.
     */
    boolean logAccess() default true;
    
    /**
     * Resource identifier for more granular access control.
     * Allows checking specific resource permissions.
     */
    String resource() default "";
}
