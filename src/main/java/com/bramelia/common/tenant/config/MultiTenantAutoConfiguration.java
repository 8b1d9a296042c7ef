package com.bramelia.common.tenant.config;

import com.bramelia.common.tenant.security.TenantAuthenticationFilter;
import com.bramelia.common.tenant.security.TenantSecurityFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.Ordered;

/**
 * Auto-configuration for the common-tenant library.
 *
 * <p>
 * Scans the tenant {@code aspect}, {@code security} and {@code context} packages, enables class-based
 * AspectJ proxies, and registers servlet filter registrations for {@link TenantSecurityFilter} and
 * {@link TenantAuthenticationFilter} when those beans exist.
 * </p>
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@ComponentScan(basePackages = {"com.bramelia.common.tenant.aspect",
		"com.bramelia.common.tenant.security", "com.bramelia.common.tenant.context"})
public class MultiTenantAutoConfiguration {

	// Optional injection lets the context start when either filter bean is absent; the bean
	// methods below are then skipped by their conditions.
	@Autowired(required = false)
	private TenantSecurityFilter tenantSecurityFilter;

	@Autowired(required = false)
	private TenantAuthenticationFilter tenantAuthenticationFilter;

	/**
	 * Registers {@link TenantSecurityFilter} for {@code /api/*} with near-highest precedence, when the filter
	 * bean exists.
	 */
	@Bean
	@ConditionalOnBean(TenantSecurityFilter.class)
	public FilterRegistrationBean<TenantSecurityFilter> tenantSecurityFilterRegistration() {
		FilterRegistrationBean<TenantSecurityFilter> registration =
				new FilterRegistrationBean<>();
		registration.setFilter(tenantSecurityFilter);
		registration.addUrlPatterns("/api/*");
		// The order value is Integer.MIN_VALUE + 10, so this filter runs before registrations with
		// a larger order value and still leaves room for ten orders ahead of it.
		registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
		registration.setName("tenantSecurityFilter");
		return registration;
	}

	/**
	 * Registers {@link TenantAuthenticationFilter} when the filter bean exists. The registration is disabled,
	 * so the servlet container does not run the filter on its own.
	 */
	@Bean
	@ConditionalOnBean(TenantAuthenticationFilter.class)
	public FilterRegistrationBean<TenantAuthenticationFilter> tenantAuthenticationFilterRegistration() {
		FilterRegistrationBean<TenantAuthenticationFilter> registration =
				new FilterRegistrationBean<>();
		registration.setFilter(tenantAuthenticationFilter);
		// Keep the container from auto-registering the filter bean.
		registration.setEnabled(false);
		registration.setName("tenantAuthenticationFilter");
		return registration;
	}

}
