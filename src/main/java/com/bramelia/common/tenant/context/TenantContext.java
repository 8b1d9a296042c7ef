/*
 * Holds the identity of the current caller for each thread. A TenantInfo, usually assembled
 * through its Builder, is stored in a ThreadLocal by setCurrentTenant and read back by the static
 * getters, which return null when nothing is set. Code that sets a tenant must call clear when the
 * thread's work ends, because the value otherwise stays on the thread. executeWithTenant wraps
 * that pairing: it installs a tenant for one operation and then restores whatever was there
 * before, so calls can nest.
 */
package com.bramelia.common.tenant.context;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

public class TenantContext {
	public enum TenantType {
	    STANDARD,
	    PREMIUM,
	    ENTERPRISE,
	    ORGANIZATION, 
	    DEMO, ADMIN
	}
	
	/**
	 * One slot per thread, so a value set on one thread is invisible to others, including threads
	 * started from it, since a plain ThreadLocal does not pass values to child threads.
	 */
	private static final ThreadLocal<TenantInfo> TENANT_CONTEXT = new ThreadLocal<>();
	
	public static class TenantInfo {
		private String licenseNumber;
		private UUID tenantUuid;
		private String organizationName;
		private String username;
		private Set<String> roles;
		private Set<String> permissions;
		private TenantType tenantType;
		private LocalDateTime sessionStart;
		private String ipAddress;
		private String userAgent;
		private boolean platformAdmin;
	
		public String getLicenseNumber() { return licenseNumber; }
		public void setLicenseNumber(String licenseNumber) { this.licenseNumber = licenseNumber; }
	
		public UUID getTenantUuid() { return tenantUuid; }
		public void setTenantUuid(UUID tenantUuid) { this.tenantUuid = tenantUuid; }
	
		/**
		 * Alias for tenantUuid: getTenantId and getTenantUuid read and write the same field.
		 */
		public UUID getTenantId() { return tenantUuid; }
		public void setTenantId(UUID tenantId) { this.tenantUuid = tenantId; }
	
		public String getUsername() { return username; }
		public void setUsername(String username) { this.username = username; }
	
		public String getOrganizationName() { return organizationName; }
		public void setOrganizationName(String organizationName) { this.organizationName = organizationName; }
	
		public Set<String> getRoles() { return roles; }
		public void setRoles(Set<String> roles) { this.roles = roles; }
		public Set<String> getPermissions() { return permissions; }
		public void setPermissions(Set<String> permissions) { this.permissions = permissions; }
	
		public TenantType getTenantType() { return tenantType; }
		public void setTenantType(TenantType tenantType) { this.tenantType = tenantType; }
	
		public LocalDateTime getSessionStart() { return sessionStart; }
		public void setSessionStart(LocalDateTime sessionStart) { this.sessionStart = sessionStart; }
	
		public String getIpAddress() { return ipAddress; }
		public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	
		public String getUserAgent() { return userAgent; }
		public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
	
		public boolean isPlatformAdmin() { return platformAdmin; }
		public void setPlatformAdmin(boolean platformAdmin) { this.platformAdmin = platformAdmin; }

		/**
		 * True only for a platform admin with no license to scope to; e.g. platformAdmin true with
		 * licenseNumber "  " gives true, while the same admin with a license gives false.
		 */
		public boolean isUnscoped() {
			return platformAdmin && (licenseNumber == null || licenseNumber.isBlank());
		}

		
		public boolean hasPermission(String permission) {
			return permissions != null && permissions.contains(permission);
		}
		
		public boolean hasRole(String role) {
			return roles != null && roles.contains(role);
		}
		
		/**
		 * Returns false for a null or empty role set, a null array or no arguments; otherwise
		 * returns true at the first requested role that is present.
		 */
		public boolean hasAnyRole(String... rolesToCheck) {
	        if (roles == null || roles.isEmpty() || rolesToCheck == null) {
	            return false;
	        }
	        for (String role : rolesToCheck) {
	            if (roles.contains(role)) {
	                return true;
	            }
	        }
	        return false;
	    }
		
		/**
		 * Requires both license number and username to contain a non-whitespace character; tenant
		 * UUID, roles and type are not checked.
		 */
		public boolean isValid() {
			return licenseNumber != null && !licenseNumber.trim().isEmpty() &&
					username != null && !username.trim().isEmpty();
		}
		
		public static Builder builder() {
			return new Builder();
		}
		
		/**
		 * Defaults are empty permission and role sets, STANDARD type, and a session start taken
		 * when the Builder is created, not when build runs. There is no builder method for
		 * platformAdmin, so built instances start with it false.
		 */
		public static class Builder {
			private String licenseNumber;
			private UUID tenantUuid;
			private String username;
			private String organizationName;
			private Set<String> permissions = new HashSet<>();
			private Set<String> roles = new HashSet<>();
			private TenantType tenantType = TenantType.STANDARD;
			private LocalDateTime sessionStart = LocalDateTime.now();
			private String ipAddress;
			private String userAgent;

			public Builder licenseNumber(String licenseNumber) {
				this.licenseNumber = licenseNumber;
				return this;
			}
			
			public Builder tenantId(UUID tenantId) {
				this.tenantUuid = tenantId;
				return this;
			}
			
			public Builder username(String username) {
				this.username = username;
				return this;
			}
			
			public Builder organizationName(String organizationName) {
				this.organizationName = organizationName;
				return this;
			}
			
			/**
			 * Null becomes a fresh empty set, so built instances start with non-null sets for
			 * hasPermission and hasRole. A non-null set is kept by reference and ends up shared
			 * with the built TenantInfo.
			 */
			public Builder permissions(Set<String> permissions) {
				this.permissions = permissions != null ? permissions : new HashSet<>();
				return this;
			}
			
			public Builder roles(Set<String> roles) {
				this.roles = roles != null ? roles : new HashSet<>();
				return this;
			}
			
			public Builder tenantType(TenantType tenantType) {
				this.tenantType = tenantType;
				return this;
			}
			
			public Builder sessionStart(LocalDateTime sessionStart) {
				this.sessionStart = sessionStart;
				return this;
			}
			
			public Builder ipAddress(String ipAddress) {
				this.ipAddress = ipAddress;
				return this;
			}
			
			public Builder userAgent(String userAgent) {
				this.userAgent = userAgent;
				return this;
			}
			
			public TenantInfo build() {
				TenantInfo info = new TenantInfo();
				info.setLicenseNumber(licenseNumber);
				info.setTenantUuid(tenantUuid);
				info.setUsername(username);
				info.setOrganizationName(organizationName);
				info.setPermissions(permissions);
				info.setRoles(roles);
				info.setTenantType(tenantType);
				info.setSessionStart(sessionStart);
				info.setIpAddress(ipAddress);
				info.setUserAgent(userAgent);
				return info;
			}
		}
		
		/**
		 * Prints only license, UUID, user and type; roles, permissions, address and agent are left
		 * out.
		 */
		@Override
		public String toString() {
			return String.format("TenantInfo{license='%s', uuid='%s', user='%s', type=%s}", licenseNumber, tenantUuid,
					username, tenantType);
		}
		
	}
	
	public static void setCurrentTenant(TenantInfo tenantInfo) {
		TENANT_CONTEXT.set(tenantInfo);
	}
	
	public static TenantInfo getCurrentTenant() {
		return TENANT_CONTEXT.get();
	}
	
	/**
	 * False both when no tenant is set on this thread and when the stored one fails isValid.
	 */
	public static boolean hasValidTenantContext() {
		TenantInfo tenant = getCurrentTenant();
		return tenant != null && tenant.isValid();
	}
	
	public static String getCurrentLicenseNumber() {
		TenantInfo tenant = getCurrentTenant();
		return tenant != null ? tenant.getLicenseNumber() : null;
	}
	
	public static String getCurrentUsername() {
		TenantInfo tenant = getCurrentTenant();
		return tenant != null ? tenant.getUsername() : null;
	}
	
	/**
	 * Removes the entry rather than storing null, so the thread keeps no reference afterwards; on
	 * pooled threads a leftover tenant would otherwise be seen by the next task.
	 */
	public static void clear() {
		TENANT_CONTEXT.remove();
	}
	
	/**
	 * Saves the current tenant, installs the given one while operation runs, and in finally
	 * restores the saved one even if operation throws. E.g. with A set, a call with B runs the
	 * supplier under B and leaves A set afterwards; with nothing set before, the slot is cleared
	 * instead of keeping B.
	 */
	public static <T> T executeWithTenant(TenantInfo tenant, Supplier<T> operation) {
		TenantInfo previousTenant = getCurrentTenant();
		try {
			setCurrentTenant(tenant);
			return operation.get();
		} finally {
			if (previousTenant != null) {
				setCurrentTenant(previousTenant);
			} else {
				clear();
			}
		}
	}
	
	/**
	 * Runnable form of the same save, install and restore sequence, for operations with no result.
	 */
	public static void executeWithTenant(TenantInfo tenant, Runnable operation) {
		TenantInfo previousTenant = getCurrentTenant();
		try {
			setCurrentTenant(tenant);
			operation.run();
		} finally {
			if (previousTenant != null) {
				setCurrentTenant(previousTenant);
			} else {
				clear();
			}
		}
	}
	

}
