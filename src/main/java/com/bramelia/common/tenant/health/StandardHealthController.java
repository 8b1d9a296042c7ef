/*
 * Serves two health endpoints for each concrete subclass: a light status map, and a detailed
 * report. The detailed report combines service identity, caller details read from request headers,
 * database reachability, JVM memory and, when the thread's TenantContext carries a license, a
 * per-tenant row count. Subclasses supply the name, capabilities and table through abstract hooks
 * and may override the admin and license-mapping defaults. Database work runs only when a
 * JdbcTemplate bean exists. The tenant, database and metrics helpers turn their own failures into
 * map entries, so a broken probe degrades only its own section.
 */
package com.bramelia.common.tenant.health;

import com.bramelia.common.tenant.annotations.TenantSecured;
import com.bramelia.common.tenant.context.TenantContext;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@CrossOrigin(origins = {"https://app.tenant-portal.example"}, allowedHeaders = "*")
public abstract class StandardHealthController {
	private static final Logger logger = LoggerFactory.getLogger(StandardHealthController.class);

	@Value("${spring.application.name:Unknown Service}")
	private String serviceName;

	// Falls back to 1.0.0 when app.version is unset; returned by the overridable
	// getServiceVersion.
	@Value("${app.version:1.0.0}")
	private String serviceVersion;
	
	// Optional: without a JdbcTemplate bean it stays null, the database section reports
	// NOT_CONFIGURED and tenant metrics come back empty.
	@Autowired(required = false)
	private JdbcTemplate jdbcTemplate;
	
	@GetMapping("/health")
	@TenantSecured(permissions = "READ_HEALTH", required = false)
    public ResponseEntity<Map<String, Object>> health(HttpServletRequest request) {
        // The start time feeds both the success timing and the error response, so a failure still
        // reports how long it ran.
        final long startTime = System.currentTimeMillis();
        
        try {
            Map<String, Object> healthResponse = new HashMap<>();
            
            healthResponse.put("service", getServiceName());
            healthResponse.put("status", "UP");
            healthResponse.put("timestamp", LocalDateTime.now());
            healthResponse.put("version", getServiceVersion());
            healthResponse.put("framework", "Multi-Tenant Framework v2.0");
            
            Map<String, Object> tenantInfo = extractTenantInfo(request);
            healthResponse.put("tenant", tenantInfo);
            
            healthResponse.put("capabilities", getServiceCapabilities());
            
            Map<String, Object> dbHealth = checkDatabaseHealth();
            healthResponse.put("database", dbHealth);
            
            // Measured before memory usage and tenant metrics are gathered, so responseTimeMs
            // leaves out those steps.
            final long responseTime = System.currentTimeMillis() - startTime;
            healthResponse.put("responseTimeMs", responseTime);
            healthResponse.put("memoryUsage", getMemoryUsage());
            
            // The license comes from the thread's TenantContext, not from the request headers read
            // above, so tenantMetrics appears only when a tenant with a non-blank license was
            // installed earlier on this thread.
            String contextLicenseNumber = TenantContext.getCurrentLicenseNumber();
            if (contextLicenseNumber != null && !contextLicenseNumber.isBlank()) {
                healthResponse.put("tenantMetrics", getTenantMetrics(contextLicenseNumber));
            }
            
            logger.debug("✅ Health check completed for service: {} in {}ms", getServiceName(), responseTime);
            return ResponseEntity.ok(healthResponse);
            
        } catch (Exception e) {
            // Reached by exceptions the helpers do not catch themselves, such as ones from
            // subclass hooks or from memory reading; the client then gets a 500 with a DOWN body.
            logger.error("❌ Health check failed for service: {}", getServiceName(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(createErrorResponse("Health check failed", startTime));
        }
    }
	
	// Touches no database, headers or tenant context, so it reports UP whenever the controller can
	// answer.
	@GetMapping("/health/simple")
    public ResponseEntity<Map<String, Object>> simpleHealth() {
        Map<String, Object> response = new HashMap<>();
        response.put("status", "UP");
        response.put("service", getServiceName());
        response.put("timestamp", LocalDateTime.now());
        return ResponseEntity.ok(response);
    }
	
	private Map<String, Object> extractTenantInfo(HttpServletRequest request) {
        Map<String, Object> tenantInfo = new HashMap<>();
        
        try {
            String username = request.getHeader("X-Username");
            String tenantId = request.getHeader("X-Tenant-ID");
            String licenseNumber = request.getHeader("X-License-Number");
            
            tenantInfo.put("username", username);
            tenantInfo.put("tenantId", tenantId);
            tenantInfo.put("licenseNumber", licenseNumber);
            tenantInfo.put("isSuperAdmin", isSuperAdmin(username));
            tenantInfo.put("userLicense", mapUserToLicense(username));
            // True when either header is present at all, even with an empty value; the values are
            // not checked against anything.
            tenantInfo.put("hasValidTenant", tenantId != null || licenseNumber != null);
            
            return tenantInfo;
            
        } catch (Exception e) {
            logger.warn("⚠️ Failed to extract tenant info: {}", e.getMessage());
            tenantInfo.put("error", "Failed to extract tenant context");
            return tenantInfo;
        }
    }
	
	private Map<String, Object> checkDatabaseHealth() {
        Map<String, Object> dbHealth = new HashMap<>();
        
        if (jdbcTemplate == null) {
            dbHealth.put("status", "NOT_CONFIGURED");
            dbHealth.put("message", "No database configuration detected");
            return dbHealth;
        }
        
        try {
            // A SELECT 1 that returns 1 marks the database UP. Any other value counts as FAILED
            // and a thrown exception as ERROR, and no detail from the exception goes into the
            // response.
            Integer result = jdbcTemplate.queryForObject("SELECT 1", Integer.class);
            if (result != null && result == 1) {
                dbHealth.put("status", "UP");
                dbHealth.put("connectivity", "HEALTHY");
                
                // MySQL first, then PostgreSQL
                try {
                    // If this count fails, the second query is tried; if that also fails, the
                    // count is reported as the string Unknown, so activeConnections may hold an
                    // Integer or a String.
                    Integer connectionCount = jdbcTemplate.queryForObject(
                        "SELECT count(*) FROM information_schema.processlist", Integer.class);
                    dbHealth.put("activeConnections", connectionCount);
                } catch (Exception e) {
                    try {
                        Integer pgConnections = jdbcTemplate.queryForObject(
                            "SELECT count(*) FROM pg_stat_activity", Integer.class);
                        dbHealth.put("activeConnections", pgConnections);
                    } catch (Exception ignored) {
                        dbHealth.put("activeConnections", "Unknown");
                    }
                }
            } else {
                dbHealth.put("status", "DOWN");
                dbHealth.put("connectivity", "FAILED");
            }
        } catch (Exception e) {
            dbHealth.put("status", "DOWN");
            dbHealth.put("connectivity", "ERROR");
            dbHealth.put("error", "Database connectivity check failed");
        }
        
        return dbHealth;
    }
	
	private Map<String, Object> getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> memory = new HashMap<>();
        
        final long maxMemory = runtime.maxMemory();
        final long totalMemory = runtime.totalMemory();
        final long freeMemory = runtime.freeMemory();
        final long usedMemory = totalMemory - freeMemory;
        
        // Integer division rounds each figure down to whole megabytes.
        memory.put("maxMB", maxMemory / 1024 / 1024);
        memory.put("totalMB", totalMemory / 1024 / 1024);
        memory.put("usedMB", usedMemory / 1024 / 1024);
        memory.put("freeMB", freeMemory / 1024 / 1024);
        // Percent of the maximum heap, not of the committed total; e.g. 256 MB used of a 1024 MB
        // maximum gives 25.
        memory.put("usagePercent", Math.round((double) usedMemory / maxMemory * 100.0));
        
        return memory;
    }
	
	// Counts rows of the subclass's main table whose license_number equals the given license. A
	// null table name or a missing JdbcTemplate yields an empty map, and a query failure is logged
	// and reported as metricsError.
	protected Map<String, Object> getTenantMetrics(String licenseNumber) {
        Map<String, Object> metrics = new HashMap<>();
        
        if (jdbcTemplate != null) {
            try {
                String tableName = getMainTenantTable();
                if (tableName != null) {
                    String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE license_number = ?";
                    Integer recordCount = jdbcTemplate.queryForObject(sql, Integer.class, licenseNumber);
                    metrics.put("tenantRecordCount", recordCount);
                }
            } catch (Exception e) {
                logger.error("Failed to calculate tenant metrics for license {}", licenseNumber, e);
                metrics.put("metricsError", "Failed to calculate tenant metrics");
            }
        }
        
        return metrics;
    }
	
	private Map<String, Object> createErrorResponse(String errorMessage, long startTime) {
        Map<String, Object> error = new HashMap<>();
        error.put("service", getServiceName());
        error.put("status", "DOWN");
        error.put("timestamp", LocalDateTime.now());
        error.put("error", errorMessage);
        error.put("responseTimeMs", System.currentTimeMillis() - startTime);
        return error;
    }
	
	// Hooks a concrete controller must implement: the reported service name, the capability list,
	// and the table used for tenant row counts (null skips counting).
	protected abstract String getServiceName();
    protected String getServiceVersion() { return serviceVersion; }
    protected abstract List<String> getServiceCapabilities();
    protected abstract String getMainTenantTable();
    
    // Defaults used in the tenant section: no user is a super admin and no user maps to a license
    // unless a subclass overrides these.
    protected boolean isSuperAdmin(String username) { return false; }
    protected String mapUserToLicense(String username) { return null; }

}
