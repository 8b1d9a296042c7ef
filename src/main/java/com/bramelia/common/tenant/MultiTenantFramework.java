/*
 * Holds fixed version strings for the tenant framework in a class that cannot be instantiated.
 */
package com.bramelia.common.tenant;

/**
 * Framework marker class for version information.
 */
public final class MultiTenantFramework {

    private MultiTenantFramework() {}

    public static final String VERSION = "1.0.0";
    public static final String SPRING_BOOT_VERSION_RANGE = "3.1.x - 3.2.x";
    public static final String JAVA_VERSION_REQUIREMENT = "21+";
}
