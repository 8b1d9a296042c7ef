/*
 * Runs around every method carrying the tenant-aware annotation, reads the current tenant from
 * TenantContext, writes tenant values into a copy of the call's arguments and proceeds with that
 * copy. Parameters are picked first by name and type heuristics, then by the annotation's explicit
 * parameter names, so an explicit name overwrites a value chosen heuristically. When no tenant is
 * set, the annotation's fallback strategy decides whether to throw, proceed unchanged, or run
 * under a built default tenant. With @Order(2) this advice sits inside the order-1 security
 * aspect, so security checks run before injection.
 */
package com.bramelia.common.tenant.aspect;

import com.bramelia.common.tenant.annotations.TenantAware;
import com.bramelia.common.tenant.context.TenantContext;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Aspect that automatically injects tenant context parameters
 * into methods annotated with {@link TenantAware}.
 *
 * <p>This aspect handles:
 * <ul>
 *   <li>Automatic tenant parameter injection</li>
 *   <li>Context-aware method execution</li>
 *   <li>Fallback handling when tenant context is missing</li>
 * </ul>
 *
 * <p>Execution: @Order(2) - Executes after security aspect</p>
 *
 * @see TenantAware
 * @see TenantContext
 * @see TenantSecurityAspect
 */
@Aspect
@Component
@Order(2)
public class TenantAwareAspect {

    private static final Logger logger = LoggerFactory.getLogger(TenantAwareAspect.class);

    /**
     * Pointcut for tenant-aware annotated methods.
     *
     * @param tenantAware the TenantAware annotation instance
     */
    @Around("@annotation(tenantAware)")
    public Object injectTenantParameters(ProceedingJoinPoint joinPoint, TenantAware tenantAware) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // Used only in log lines and the missing-context exception message, in the form
        // SimpleName.methodName.
        String methodName = methodSignature.getDeclaringType().getSimpleName() + "." + methodSignature.getName();
        Method method = methodSignature.getMethod();
        Object[] args = joinPoint.getArgs();

        logger.debug("🔄 Processing tenant-aware method: {}", methodName);

        try {
            TenantContext.TenantInfo currentTenant = TenantContext.getCurrentTenant();

            // Without a tenant no injection is attempted; the fallback strategy alone decides the
            // call's outcome.
            if (currentTenant == null) {
                return handleMissingTenantContext(joinPoint, tenantAware, methodName);
            }

            // Inject tenant parameters
            Object[] modifiedArgs = processTenantParameterInjection(method, args, currentTenant, tenantAware, methodName);

            // Execute method with modified arguments
            Object result = joinPoint.proceed(modifiedArgs);

            logger.debug("✅ Tenant-aware method executed successfully: {}", methodName);
            return result;

        } catch (Exception e) {
            logger.error("🚨 Error in tenant-aware aspect for method {}: {}",
                    methodName, e.getMessage());
            throw e;
        }
    }

    private Object handleMissingTenantContext(ProceedingJoinPoint joinPoint, TenantAware tenantAware, String methodName) throws Throwable {
        switch (tenantAware.fallbackStrategy()) {
            case THROW_EXCEPTION:
                logger.warn("🚨 Throwing exception due to missing tenant context for method: {}", methodName);
                throw new IllegalStateException("Tenant context required for method: " + methodName);

            case PROCEED_WITH_NULL:
                logger.debug("⚠️ Proceeding with null tenant for method: {}", methodName);
                // proceed() with no arguments keeps the caller's original values, so tenant
                // parameters keep whatever was passed, possibly null.
                return joinPoint.proceed();

            case USE_DEFAULT_VALUE:
                logger.debug("🔧 Using default tenant value for method: {}", methodName);
                // The default tenant is set for the call and injected into the parameters the
                // same way a resolved tenant is.
                return proceedWithDefaultTenant(joinPoint, tenantAware, methodName);

            // Reached only for a strategy constant not handled above.
            default:
                logger.warn("⚠️ Unknown fallback strategy, proceeding with original arguments for method: {}", methodName);
                return joinPoint.proceed();
        }
    }

    private Object[] processTenantParameterInjection(Method method, Object[] originalArgs,
                                                     TenantContext.TenantInfo tenant, TenantAware tenantAware, String methodName) {

        Parameter[] parameters = method.getParameters();
        // The copy leaves the join point's own array untouched; its indexes match the reflected
        // parameters one to one.
        Object[] modifiedArgs = Arrays.copyOf(originalArgs, originalArgs.length);
        boolean tenantInjected = false;

        // Auto-detection of tenant parameters by name/type
        if (tenantAware.autoInject()) {
            // Each parameter is tested as license, then UUID, then username, and the first match
            // wins. For example, a String parameter named tenantId lowercases to "tenantid", which
            // contains "tenant", so it receives the license number rather than the UUID.
            for (int i = 0; i < parameters.length; i++) {
                Parameter param = parameters[i];
                // Lowercasing makes the substring tests case-insensitive; reflected names are the
                // source names only when compiled with -parameters, otherwise they are arg0, arg1
                // and so on and match nothing.
                String paramName = param.getName().toLowerCase();
                Class<?> paramType = param.getType();

                // Detect Tenant License Number parameters
                if (isTenantLicenseParameter(paramName, paramType)) {
                    modifiedArgs[i] = tenant.getLicenseNumber();
                    tenantInjected = true;
                    logger.debug("💉 Injected license '{}' into parameter '{}' of method: {}",
                            tenant.getLicenseNumber(), param.getName(), methodName);
                } else if (isTenantUuidParameter(paramName, paramType)) {
                    modifiedArgs[i] = tenant.getTenantId();
                    tenantInjected = true;
                    logger.debug("💉 Injected tenant UUID '{}' into parameter '{}' of method: {}",
                            tenant.getTenantId(), param.getName(), methodName);
                } else if (isTenantUsernameParameter(paramName, paramType)) {
                    modifiedArgs[i] = tenant.getUsername();
                    tenantInjected = true;
                    logger.debug("💉 Injected username '{}' into parameter '{}' of method: {}",
                            tenant.getUsername(), param.getName(), methodName);
                }
            }
        }

        // Inject into explicitly specified parameter names
        if (tenantAware.tenantParameterNames().length > 0) {
            // Names here are compared case-sensitively against the unlowered parameter names, and
            // the injected value comes from injectionType rather than from the heuristics.
            for (String targetParamName : tenantAware.tenantParameterNames()) {
                for (int i = 0; i < parameters.length; i++) {
                    if (parameters[i].getName().equals(targetParamName)) {
                        modifiedArgs[i] = getTenantValueByStrategy(tenant, tenantAware.injectionType());
                        tenantInjected = true;
                        logger.debug("💉 Injected tenant value '{}' into explicit parameter '{}' of method: {}",
                                modifiedArgs[i], targetParamName, methodName);
                    }
                }
            }
        }

        // Only a warning: the method still runs with the unmodified copy of its arguments.
        if (!tenantInjected && !tenantAware.allowCrossTenant()) {
            logger.warn("⚠️ No tenant parameters found for injection in method: {}", methodName);
        }

        return modifiedArgs;
    }

    private Object proceedWithDefaultTenant(ProceedingJoinPoint joinPoint, TenantAware tenantAware, String methodName) throws Throwable {
        // Para casos donde queremos un tenant por defecto
        if (!tenantAware.defaultTenantValue().isEmpty()) {
            // Each call builds a new tenant with a fresh random UUID, so tenantId differs on every
            // invocation.
            TenantContext.TenantInfo defaultTenant = TenantContext.TenantInfo.builder()
                    .licenseNumber(tenantAware.defaultTenantValue())
                    .tenantId(UUID.randomUUID())
                    .username("default-user")
                    .organizationName("Default Organization")
                    .build();

            // Temporarily set default tenant context
            try {
                // Set before proceeding so code inside the target method that reads TenantContext
                // sees the default; the finally clear returns the context to the empty state it
                // had on entry, even if the method throws.
                TenantContext.setCurrentTenant(defaultTenant);
                Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
                return joinPoint.proceed(processTenantParameterInjection(method, joinPoint.getArgs(),
                        defaultTenant, tenantAware, methodName));
            } finally {
                TenantContext.clear();
            }
        }

        return joinPoint.proceed();
    }

    // Detection methods for automatic parameter detection
    private boolean isTenantLicenseParameter(String paramName, Class<?> paramType) {
        // The broad "tenant" match also captures String parameters named tenantId or tenantName.
        return (paramName.contains("license") || paramName.contains("tenant"))
                && String.class.isAssignableFrom(paramType);
    }

    private boolean isTenantUuidParameter(String paramName, Class<?> paramType) {
        // Only reached when the license test failed, so for String parameters containing "tenant"
        // this branch never applies; a UUID-typed tenantId does land here.
        return (paramName.contains("tenantid") || paramName.contains("uuid"))
                && (UUID.class.isAssignableFrom(paramType) || String.class.isAssignableFrom(paramType));
    }

    private boolean isTenantUsernameParameter(String paramName, Class<?> paramType) {
        // "user" alone also matches names such as userId or userEmail, so any String parameter
        // like that receives the username.
        return (paramName.contains("username") || paramName.contains("user"))
                && String.class.isAssignableFrom(paramType);
    }

    /**
     * Maps the annotation's injection type to one tenant field; a constant not listed falls back
     * to the license number.
     */
    private Object getTenantValueByStrategy(TenantContext.TenantInfo tenant, TenantAware.InjectionType injectionType) {
        switch (injectionType) {
            case LICENSE_NUMBER:
                return tenant.getLicenseNumber();
            case TENANT_UUID:
                return tenant.getTenantId();
            case USERNAME:
                return tenant.getUsername();
            case ORGANIZATION_NAME:
                return tenant.getOrganizationName();
            default:
                return tenant.getLicenseNumber(); // Default strategy
        }
    }
}
