package com.bramelia.common.tenant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for tenant-secured endpoints.
 * Can be applied to controller methods or classes.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TenantSecured {
    
    /**
     * Required permission to access the endpoint.
     */
    String value() default "";
    
    /**
     * List of permissions where ANY one is sufficient.
     */
    String[] permissions() default {};
    
    /**
     * Whether to log tenant access attempts.
     */
    boolean logAccess() default true;
    
    /**
     * Custom error message for access denied.
     */
    String accessDeniedMessage() default "Access denied: Insufficient tenant permissions";
}
