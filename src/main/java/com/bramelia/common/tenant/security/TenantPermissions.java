package com.bramelia.common.tenant.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maps the required permission names that secured endpoints declare to the
 * module permissions a tenant can be granted.
 *
 * <p>
 * Each required name is satisfied when <b>any</b> of its mapped modules is in
 * the tenant's (canonicalised) grants. A name that is not in the table is never
 * satisfied by grants.
 *
 * <p>
 * <b>Every module in this table is in canonical form</b> (checked at class
 * initialisation against {@link #canonical(String)}), because the grant side is
 * canonicalised before the set lookup and a module that is not in canonical form
 * could therefore never match.
 *
 * <p>
 * {@code "*"} marks a name that satisfies any grant set.
 *
 * <p>
 * <b>Operator short-circuit:</b> a caller carrying one of the privileged roles
 * satisfies any required set regardless of grants.
 */
public final class TenantPermissions {

	private TenantPermissions() {
	}

	/**
	 * required permission → modules any one of which satisfies it.
	 */
	private static final Map<String, Set<String>> REQUIRED_TO_MODULES = Map.ofEntries(
			Map.entry("READ_CUSTOMERS", Set.of("customer", "cart")), Map.entry("READ_GAMES", Set.of("game")),
			Map.entry("VIEW_GAMES", Set.of("game")), Map.entry("WRITE_GAMES", Set.of("game")),
			Map.entry("MANAGE_GAMES", Set.of("game")), Map.entry("VIEW_DISPLAYS", Set.of("game")),
			Map.entry("TEST_DISPLAYS", Set.of("game")),
			Map.entry("SYNC_DISPLAYS", Set.of("game")),
			Map.entry("SYNC_ALL_DISPLAYS", Set.of("game")),
			Map.entry("DEVICE_PRICING_READ", Set.of("game")), Map.entry("READ_RFID_CARDS", Set.of("game", "customer")),
			Map.entry("READ_PLANS", Set.of("plan", "cart")),
			Map.entry("CREATE_SUBSCRIPTION_PLANS", Set.of("plan")),
			Map.entry("READ_SUBSCRIPTION_DASHBOARD", Set.of("plan", "dashboard")),
			Map.entry("READ_SETTINGS", Set.of("setting")),
			Map.entry("READ_TILL_CONFIG", Set.of("setting", "cart", "inventory")),
			Map.entry("READ_POS_SETTINGS", Set.of("setting")),
			Map.entry("READ_POS_GENERAL_SETTINGS", Set.of("setting")),
			Map.entry("READ_PAYMENT_CONFIG", Set.of("setting")),
			Map.entry("WRITE_PAYMENT_CONFIG", Set.of("setting")),
			Map.entry("WRITE_TAX_CONFIGURATION", Set.of("setting")),
			Map.entry("READ_LEGACY_REPORTS", Set.of("report")),
			Map.entry("READ_REPORTS_DASHBOARD", Set.of("report", "dashboard")),
			Map.entry("READ_AI_ASSISTANT_STATUS", Set.of("aiassistant")),
			Map.entry("READ_HEALTH", Set.of("*")), Map.entry("READ_SYSTEM_HEALTH", Set.of("*")),
			Map.entry("READ_REPORTS_HEALTH", Set.of("*")), Map.entry("READ_SUBSCRIPTION_HEALTH", Set.of("*")),
			Map.entry("READ_DASHBOARD_HEALTH", Set.of("*")),
			Map.entry("READ_SYSTEM_DIAGNOSTICS", Set.of("setting")), Map.entry("CLEAR_REPORTS_CACHE", Set.of("report")),
			Map.entry("READ_DASHBOARD_OVERVIEW", Set.of("dashboard")));

	/**
	 * Roles that satisfy any required set regardless of grants.
	 */
	private static final Set<String> PRIVILEGED_ROLES = Set.of("superadmin", "superuser", "systemadmin", "licenseholder",
			"licenseuser", "licenseowner", "organization", "admin", "administrator", "internalservice");

	/**
	 * Every module must be in canonical form – the grant side is canonicalised
	 * before it is matched, so a non-canonical name here could never be satisfied
	 * by anyone. This makes such a table fail at class initialisation instead.
	 */
	static {
		for (Map.Entry<String, Set<String>> entry : REQUIRED_TO_MODULES.entrySet()) {
			for (String module : entry.getValue()) {
				// canonical("*") is the empty string because the star is stripped, so the wildcard
				// must be exempted here or this check would reject it.
				if (module.equals("*") || module.equals(canonical(module))) {
					continue;
				}
				// Thrown from a static initializer, this stops the class from loading, and later
				// uses fail with NoClassDefFoundError.
				throw new ExceptionInInitializerError(
						"Module '" + module + "' for " + entry.getKey() + " is not in canonical form; "
								+ "it would never match a granted permission. Expected: " + canonical(module));
			}
		}
	}

	/**
	 * Canonical form of a module name: lower-case alphanumerics only, a trailing
	 * {@code management} removed, and a trailing {@code s} removed.
	 *
	 * <p>
	 * This collapses spelling drift such as {@code settings} and {@code setting},
	 * or {@code tax-management} and {@code tax}.
	 */
	static String canonical(String raw) {
		if (raw == null) {
			return "";
		}
		String s = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		// The length check keeps a bare "management" as it is instead of emptying it. Example:
		// "Tax-Management" → "taxmanagement" → "tax".
		if (s.endsWith("management") && s.length() > "management".length()) {
			s = s.substring(0, s.length() - "management".length());
		}
		// This runs after the management step, so "Settings" → "setting" and "customers" →
		// "customer". A lone "s" is kept rather than emptied.
		if (s.endsWith("s") && s.length() > 1) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Canonicalises a grant list, dropping {@code null} and blank entries.
	 */
	public static Set<String> canonicalGrants(Collection<String> granted) {
		Set<String> out = new HashSet<>();
		// A null collection yields an empty set, which satisfies only wildcard or blank
		// requirements.
		if (granted == null) {
			return out;
		}
		for (String g : granted) {
			if (g == null || g.isBlank()) {
				continue;
			}
			// A grant that canonicalises to nothing carries no information.
			String c = canonical(g);
			if (!c.isEmpty()) {
				out.add(c);
			}
		}
		return out;
	}

	/**
	 * Whether the tenant satisfies a method's required permissions.
	 *
	 * @param required
	 *            required permission names; {@code null} or empty is always
	 *            satisfied
	 * @param granted
	 *            the tenant's grants; canonicalised here before matching
	 * @param roles
	 *            caller roles; an operator role bypasses the grant set
	 */
	public static boolean isSatisfied(String[] required, Collection<String> granted, Collection<String> roles) {
		if (required == null || required.length == 0) {
			return true;
		}
		// This is checked after the empty-requirement case, so an empty requirement never looks at
		// roles. It is checked before grants, so a privileged caller's grants are never
		// canonicalised.
		if (isPrivileged(roles)) {
			return true;
		}
		Set<String> grants = canonicalGrants(granted);
		for (String req : required) {
			if (!satisfiesOne(req, grants)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The requirements not met by the grants; empty when there are none or the
	 * caller holds an operator role.
	 */
	public static Set<String> unsatisfied(String[] required, Collection<String> granted, Collection<String> roles) {
		Set<String> missing = new HashSet<>();
		// The checks run in the same order as isSatisfied, so an empty result here always means
		// isSatisfied returns true. Unlike isSatisfied, every miss is collected.
		if (required == null || required.length == 0 || isPrivileged(roles)) {
			return missing;
		}
		Set<String> grants = canonicalGrants(granted);
		for (String req : required) {
			if (!satisfiesOne(req, grants)) {
				missing.add(req);
			}
		}
		return missing;
	}

	/**
	 * Whether a requirement name is in this table at all. An unmapped name is
	 * never satisfied by grants.
	 */
	public static boolean isMapped(String required) {
		return required != null && REQUIRED_TO_MODULES.containsKey(required.trim().toUpperCase(Locale.ROOT));
	}

	private static boolean satisfiesOne(String required, Set<String> grants) {
		// A blank requirement name imposes no condition.
		if (required == null || required.isBlank()) {
			return true;
		}
		// Names are trimmed and upper-cased before lookup, so " read_games " finds READ_GAMES.
		// Table keys must therefore stay upper-case and unpadded to be reachable.
		Set<String> modules = REQUIRED_TO_MODULES.get(required.trim().toUpperCase(Locale.ROOT));
		if (modules == null) {
			return false; // unknown permission name → deny rather than open
		}
		// This holds even for an empty grant set.
		if (modules.contains("*")) {
			return true;
		}
		// any one of the alternative modules grants the capability
		for (String m : modules) {
			if (grants.contains(m)) {
				return true;
			}
		}
		return false;
	}

	/** True when any role is an operator role that bypasses plan grants. */
	private static boolean isPrivileged(Collection<String> roles) {
		if (roles == null) {
			return false;
		}
		// Roles are only lower-cased and stripped of punctuation, without the management/s
		// stripping that modules get. "INTERNAL_SERVICE" → "internalservice" matches, but "admins"
		// does not.
		return roles.stream().filter(Objects::nonNull).map(TenantPermissions::canonicalRole)
				.anyMatch(PRIVILEGED_ROLES::contains);
	}

	private static String canonicalRole(String raw) {
		return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/** The set of required-permission names this table covers. */
	public static Set<String> mappedRequirements() {
		// This returns a mutable copy, so changing it leaves the table untouched.
		return new HashSet<>(REQUIRED_TO_MODULES.keySet());
	}
}
