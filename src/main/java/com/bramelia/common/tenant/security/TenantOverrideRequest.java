package com.bramelia.common.tenant.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A view of an inbound {@link HttpServletRequest} whose tenant headers
 * ({@code X-Tenant-ID}, {@code X-License-Number}, {@code X-Username}) are
 * replaced by the given values. Everything other than headers is delegated to
 * the original request.
 *
 * <p>A {@code null} or blank value does not override anything; the original
 * header, if any, shows through.</p>
 */
public class TenantOverrideRequest extends HttpServletRequestWrapper {

	public static final String HDR_TENANT_ID = "X-Tenant-ID";
	public static final String HDR_LICENSE_NUMBER = "X-License-Number";
	public static final String HDR_USERNAME = "X-Username";

	/**
	 * Case-insensitive, because HTTP header names are case-insensitive.
	 */
	private final Map<String, String> overrides = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * The TreeMap iterates in sorted order, so this list keeps the order in which overrides were
	 * first recorded. getHeaderNames appends unseen names in this order.
	 */
	private final List<String> overrideNamesInOrder = new ArrayList<>();

	/**
	 * Builds the override request: both tenant-number headers carry
	 * {@code licenseNumber}; {@code X-Username} is not overridden.
	 */
	public TenantOverrideRequest(HttpServletRequest request, String licenseNumber) {
		this(request, licenseNumber, null);
	}

	public TenantOverrideRequest(HttpServletRequest request, String licenseNumber, String username) {
		super(request);
		put(HDR_TENANT_ID, licenseNumber);
		put(HDR_LICENSE_NUMBER, licenseNumber);
		put(HDR_USERNAME, username);
	}

	/**
	 * Records an override. A {@code null}/blank value removes nothing and adds
	 * nothing: the original header (if any) shows through.
	 */
	private void put(String name, String value) {
		if (value == null || value.isBlank()) {
			return;
		}
		// Map.put returns null only for a new key, because null values never reach it, so each
		// name is listed once. A case variant of a recorded name counts as the same key.
		if (overrides.put(name, value) == null) {
			overrideNamesInOrder.add(name);
		}
	}

	/** The override for this header name, or {@code null} if not overridden. */
	private String overrideFor(String name) {
		// A case-insensitive TreeMap throws NullPointerException on a null key, hence the guard.
		return name == null ? null : overrides.get(name);
	}

	@Override
	public String getHeader(String name) {
		String override = overrideFor(name);
		return override != null ? override : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		String override = overrideFor(name);
		// An override hides every original value of the header, not just the first.
		return override != null ? Collections.enumeration(List.of(override)) : super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		/*
		 * Original names first, then any override that had no original. Case
		 * differences collapse to the name as it first appeared, so a header is
		 * never enumerated twice under two spellings.
		 */
		Map<String, String> seen = new LinkedHashMap<>();
		Enumeration<String> original = super.getHeaderNames();
		if (original != null) {
			while (original.hasMoreElements()) {
				String headerName = original.nextElement();
				if (headerName != null) {
					seen.putIfAbsent(headerName.toLowerCase(Locale.ROOT), headerName);
				}
			}
		}
		for (String headerName : overrideNamesInOrder) {
			seen.putIfAbsent(headerName.toLowerCase(Locale.ROOT), headerName);
		}
		return Collections.enumeration(new ArrayList<>(seen.values()));
	}
}
