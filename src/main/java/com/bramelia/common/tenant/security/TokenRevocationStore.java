package com.bramelia.common.tenant.security;

/**
 * Tells whether an access token has been revoked. The host service provides the implementation
 * as a bean; {@link MultiTenantJwtProcessor} checks each verified token's {@code jti} against it.
 */
public interface TokenRevocationStore {

    /** True when the token with this {@code jti} must no longer authenticate. */
    boolean isRevoked(String jti);
}
