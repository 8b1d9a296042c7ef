package com.bramelia.common.tenant.tax;

/**
 * The platform entity, modelled as a tenant so it shares one code path with
 * every other tenant. Its id is the marker that identifies it in the tax and
 * settlement tables.
 */
public final class PlatformTenant {

    /** The platform's own {@code license_number} key. */
    public static final String ID = "FFL-PLATFORM";

    private PlatformTenant() {}

    /**
     * A null license number returns false, since the comparison is made against the constant.
     */
    public static boolean is(String licenseNumber) {
        return ID.equals(licenseNumber);
    }
}
