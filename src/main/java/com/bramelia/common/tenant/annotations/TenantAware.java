package com.bramelia.common.tenant.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark methods that should have tenant context injected.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TenantAware {
    
    /**
     * Whether to automatically inject tenant context.
     */
    boolean autoInject() default true;
    
    /**
     * Parameter names to inject the tenant identifier into.
     */
    String[] tenantParameterNames() default {};
    
    /**
     * Type of tenant identifier to inject.
     */
    InjectionType injectionType() default InjectionType.LICENSE_NUMBER;
    
    /**
     * Whether to allow super admin cross-tenant access.
     */
    boolean allowCrossTenant() default false;
    
    /**
     * Fallback strategy when tenant cannot be resolved.
     */
    FallbackStrategy fallbackStrategy() default FallbackStrategy.THROW_EXCEPTION;
    
    /**
     * Default value to use when fallback strategy is USE_DEFAULT_VALUE.
     */
    String defaultTenantValue() default "";
    
    /**
     * Custom tenant resolver class.
     */
    Class<?> tenantResolver() default Object.class;
    
    // Selects which identifier is injected into the parameters named in tenantParameterNames.
    public enum InjectionType {
        LICENSE_NUMBER,    // License number
        TENANT_UUID,       // UUID format
        USERNAME,          // Current user's username
        ORGANIZATION_NAME  // Organization name
    }
    
    // Applies only when the tenant cannot be resolved; USE_DEFAULT_VALUE reads defaultTenantValue,
    // whose default is an empty string.
    public enum FallbackStrategy {
        THROW_EXCEPTION,   // Throw security exception
        PROCEED_WITH_NULL, // Continue with null tenant context
        USE_DEFAULT_VALUE  // Use defaultTenantValue
    }
}
