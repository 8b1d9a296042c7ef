package com.bramelia.common.tenant.brand;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Server-side reader of the classpath {@code design-tokens.json}, used by
 * server-rendered output such as e-mails and PDFs.
 *
 * <p>The JSON is flattened to dot-path leaves ({@code brand.500},
 * {@code status.<domain>.<STATUS>.bg}, {@code gradientStops.header.0}); only
 * text leaves are kept. The {@code brandVersion} int is read separately and
 * exposed via {@link #brandVersion()}.
 *
 * <p>If the resource is missing, unreadable or yields no tokens, an error is
 * logged and a built-in palette is used instead; {@link #isFallback()} then
 * returns {@code true}.
 *
 * <p><strong>Lifecycle.</strong> Spring-managed {@code @Component}; the public
 * constructor {@link #install(BrandTokens) installs} the instance, so
 * {@link #get()} returns the bean once it exists and otherwise lazily loads
 * the packaged resource.
 */
@Component
public final class BrandTokens {

	private static final Logger logger = LoggerFactory.getLogger(BrandTokens.class);

	/** Classpath location of the generated token mirror. */
	public static final String RESOURCE = "/design-tokens.json";

	private static final Pattern HEX = Pattern.compile("#[0-9A-Fa-f]{3,8}");

	private static final Map<String, String> FALLBACK;

	static {
		Map<String, String> f = new LinkedHashMap<>();
		// Brand ramp
		f.put("brand.50", "#FFF8E1");
		f.put("brand.100", "#FFECB3");
		f.put("brand.200", "#FFE0B2");
		f.put("brand.300", "#FFCC80");
		f.put("brand.400", "#FFB74D");
		f.put("brand.500", "#FF9800");
		f.put("brand.600", "#FB8C00");
		f.put("brand.700", "#F57C00");
		f.put("brand.800", "#EF6C00");
		f.put("brand.900", "#E65100");
		f.put("brand.text", "#E65100");
		f.put("brand.onBrand", "#FFFFFF");
		// Neutral ramp
		f.put("neutral.0", "#FFFFFF");
		f.put("neutral.50", "#FAFAFA");
		f.put("neutral.100", "#F5F5F5");
		f.put("neutral.200", "#EEEEEE");
		f.put("neutral.300", "#E0E0E0");
		f.put("neutral.400", "#BDBDBD");
		f.put("neutral.500", "#9E9E9E");
		f.put("neutral.600", "#757575");
		f.put("neutral.700", "#616161");
		f.put("neutral.800", "#424242");
		f.put("neutral.900", "#212121");
		f.put("surfaces.canvas", "#F5F6FA");
		// Semantic colours
		f.put("semantic.success.main", "#4CAF50");
		f.put("semantic.success.dark", "#2E7D32");
		f.put("semantic.success.light", "#66BB6A");
		f.put("semantic.success.bg", "#E8F5E9");
		f.put("semantic.warning.main", "#FF9800");
		f.put("semantic.warning.dark", "#E65100");
		f.put("semantic.warning.light", "#FFB74D");
		f.put("semantic.warning.bg", "#FFF3E0");
		f.put("semantic.error.main", "#F44336");
		f.put("semantic.error.dark", "#C62828");
		f.put("semantic.error.light", "#EF5350");
		f.put("semantic.error.bg", "#FFEBEE");
		f.put("semantic.info.main", "#2196F3");
		f.put("semantic.info.dark", "#1565C0");
		f.put("semantic.info.light", "#64B5F6");
		f.put("semantic.info.bg", "#E3F2FD");
		f.put("semantic.purple.main", "#9C27B0");
		f.put("semantic.purple.dark", "#6A1B9A");
		f.put("semantic.purple.light", "#D1C4E9");
		f.put("semantic.purple.bg", "#F3E5F5");
		// Gradients: CSS string plus the individual stops
		f.put("gradients.header", "linear-gradient(135deg, #FF9800, #FFB74D)");
		f.put("gradientStops.header.0", "#FF9800");
		f.put("gradientStops.header.1", "#FFB74D");
		f.put("gradients.headerAlt", "linear-gradient(135deg, #FF9800, #F57C00)");
		f.put("gradientStops.headerAlt.0", "#FF9800");
		f.put("gradientStops.headerAlt.1", "#F57C00");
		f.put("gradients.header3", "linear-gradient(135deg, #FF9800, #FFB74D, #FFCC80)");
		f.put("gradientStops.header3.0", "#FF9800");
		f.put("gradientStops.header3.1", "#FFB74D");
		f.put("gradientStops.header3.2", "#FFCC80");
		f.put("gradients.surfaceWarm", "linear-gradient(135deg, #FFF8E1, #FFECB3)");
		f.put("gradientStops.surfaceWarm.0", "#FFF8E1");
		f.put("gradientStops.surfaceWarm.1", "#FFECB3");
		f.put("gradients.surfaceTint", "linear-gradient(135deg, #FFECB3, #FFE0B2)");
		f.put("gradientStops.surfaceTint.0", "#FFECB3");
		f.put("gradientStops.surfaceTint.1", "#FFE0B2");

		FALLBACK = Collections.unmodifiableMap(f);
	}

	/** Lazily created by {@link #get()}, or set by {@link #install(BrandTokens)}. */
	private static volatile BrandTokens instance;

	private final Map<String, String> flat;
	private final int brandVersion;
	private final boolean fallback;

	/**
	 * The Spring-managed bean. Loads {@link #RESOURCE} and installs itself so
	 * {@link #get()} returns this instance.
	 */
	public BrandTokens() {
		this(RESOURCE);
		// Installing after this(RESOURCE) has fully loaded replaces any instance that get()
		// created lazily earlier.
		install(this);
	}

	/**
	 * Load a token file; falls back to the built-in palette if it is missing,
	 * unreadable or contains no tokens.
	 *
	 * @param resource classpath location of a {@code design-tokens.json}
	 */
	private BrandTokens(String resource) {
		Map<String, String> f = new LinkedHashMap<>();
		int version = 1;
		boolean usedFallback = false;
		try (InputStream in = BrandTokens.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("classpath resource " + resource + " not found");
			}
			JsonNode root = new ObjectMapper().readTree(in);
			flatten("", root, f);
			// A file that parses but has no text leaves is treated as a load failure, so the
			// built-in palette is used instead of an empty map.
			if (f.isEmpty()) {
				throw new IllegalStateException(resource + " parsed to zero tokens");
			}
			JsonNode bv = root.get("brandVersion");
			// brandVersion is read here because flatten drops numbers. A missing or non-int value
			// keeps 1, and on fallback this line is never reached.
			if (bv != null && bv.isInt()) {
				version = bv.asInt();
			}
		} catch (Exception e) {
			logger.error("BRAND-TOKENS: could not load {} ({}) - falling back to the "
							+ "built-in brandVersion 1 palette. Server-generated e-mails and PDFs "
							+ "will NOT follow design-tokens/brand.json until this is fixed "
							+ "(run: node scripts/theme/build-tokens.mjs).",
					resource,
					e.toString());
			// The copy is mutable here, but it is wrapped as unmodifiable below like a loaded map.
			f = new LinkedHashMap<>(FALLBACK);
			usedFallback = true;
		}
		this.flat = Collections.unmodifiableMap(f);
		this.brandVersion = version;
		this.fallback = usedFallback;
	}

	/**
	 * Build (without installing) an instance from an arbitrary token-file
	 * resource.
	 */
	public static BrandTokens fromResource(String resource) {
		return new BrandTokens(resource);
	}

	/**
	 * Process-wide accessor. Returns the installed instance, or lazily creates
	 * one from {@link #RESOURCE}.
	 */
	public static BrandTokens get() {
		// Double-checked locking: the volatile read avoids locking once an instance exists, and
		// the re-check under the lock stops two threads both loading the file.
		BrandTokens local = instance;
		if (local == null) {
			synchronized (BrandTokens.class) {
				if ((local = instance) == null) {
					local = new BrandTokens(RESOURCE);
					instance = local;
				}
			}
		}
		return local;
	}

	/** (Re)install an instance process-wide. */
	public static void install(BrandTokens tokens) {
		// This is a plain volatile write with no lock, so concurrent installs end with the last
		// write winning.
		instance = tokens;
	}

	/** Clear the installed instance so {@link #get()} reloads from the classpath. */
	public static void resetToClasspath() {
		instance = null;
	}

	/**
	 * Colour by flat dot-path; validated as {@code #} followed by 3 to 8 hex digits.
	 *
	 * @throws IllegalArgumentException unknown path, or value is not a colour
	 */
	public String hex(String path) {
		String v = flat.get(path);
		if (v == null) {
			throw new IllegalArgumentException("BrandTokens: unknown colour path \""
					+ path
					+ "\" (design-tokens.json has no such key; "
					+ "see docs/UI_DESIGN_SYSTEM.md)");
		}
		// matches() requires the whole value to fit, so a gradient CSS string stored under a
		// looked-up path is rejected instead of returned.
		if (!HEX.matcher(v).matches()) {
			throw new IllegalArgumentException("BrandTokens: \"" + path + "\" is not a colour (\"" + v + "\")");
		}
		return v;
	}

	/** A gradient's CSS string (verbatim). */
	public String gradient(String name) {
		String v = flat.get("gradients." + name);
		if (v == null) {
			throw new IllegalArgumentException("BrandTokens: unknown gradient \"" + name + "\"");
		}
		return v;
	}

	/** First stop of a gradient. */
	public String gradientStart(String name) {
		// get(0) can't fail because stops() throws when there are no stops.
		return stops(name).get(0);
	}

	/** Last stop of a gradient. */
	public String gradientEnd(String name) {
		List<String> s = stops(name);
		return s.get(s.size() - 1);
	}

	private List<String> stops(String name) {
		List<String> out = new ArrayList<>();
		// Indices are probed from 0 upward and scanning stops at the first gap, so if index 1 is
		// missing, any stops from index 2 on are never returned.
		for (int i = 0; ; i++) {
			String v = flat.get("gradientStops." + name + "." + i);
			if (v == null) {
				break;
			}
			out.add(v);
		}
		if (out.isEmpty()) {
			throw new IllegalArgumentException("BrandTokens: unknown gradient \"" + name + "\"");
		}
		return out;
	}

	/**
	 * Status colours {@code {bg, fg}} (plus {@code muiColor} when present) for
	 * a status value. The value is trimmed and upper-cased; resolution order is
	 * {@code status.<domain>.<VALUE>} -> {@code status.<domain>.default} ->
	 * {@code status.generic.default} -> a neutral pair.
	 *
	 * @return an unmodifiable map; never null
	 */
	public Map<String, String> status(String domain, String value) {
		// Root locale keeps upper-casing independent of the default locale. A null value becomes
		// "", so its lookup misses and falls through to the domain default.
		String key = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
		Map<String, String> hit = statusAt(domain + "." + key);
		if (hit == null) hit = statusAt(domain + ".default");
		if (hit == null) hit = statusAt("generic.default");
		if (hit == null) { // no status entries at all: neutral pair
			hit = new LinkedHashMap<>();
			// getOrDefault covers a token file that has no neutral ramp, so this pair is never
			// null.
			hit.put("bg", flat.getOrDefault("neutral.100", FALLBACK.get("neutral.100")));
			hit.put("fg", flat.getOrDefault("neutral.600", FALLBACK.get("neutral.600")));
		}
		return Collections.unmodifiableMap(hit);
	}

	/**
	 * An entry needs both bg and fg to count; with only one of them it is treated as absent and
	 * the next fallback level is tried.
	 */
	private Map<String, String> statusAt(String suffix) {
		String bg = flat.get("status." + suffix + ".bg");
		String fg = flat.get("status." + suffix + ".fg");
		if (bg == null || fg == null) return null;
		Map<String, String> m = new LinkedHashMap<>();
		m.put("bg", bg);
		m.put("fg", fg);
		String mui = flat.get("status." + suffix + ".muiColor");
		if (mui != null) m.put("muiColor", mui);
		return m;
	}

	/** The {@code brandVersion} from the token file, or 1 if absent or on fallback. */
	public int brandVersion() {
		return brandVersion;
	}

	/**
	 * {@code true} when the token file could not be loaded and the built-in
	 * palette is in effect.
	 */
	public boolean isFallback() {
		return fallback;
	}

	/**
	 * Replaces token placeholders in a template. Supported placeholders:
	 *
	 * <ul>
	 *   <li>{@code {{<flat.path>}}} - any flattened token value</li>
	 *   <li>{@code {{gradient.<name>}}} - the gradient's CSS string</li>
	 *   <li>{@code {{gradientStart.<name>}}} / {@code {{gradientEnd.<name>}}} -
	 *       the first / last stop colour</li>
	 * </ul>
	 *
	 * @return the resolved text, or {@code null} for a {@code null} template
	 * @throws IllegalArgumentException on any placeholder that names no token
	 */
	public String resolve(String template) {
		if (template == null) return null;
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuilder out = new StringBuilder(template.length() + 64);
		while (m.find()) {
			// quoteReplacement is needed because appendReplacement would read a "$" or "\" in a
			// token value as a group reference or escape.
			m.appendReplacement(out, Matcher.quoteReplacement(valueOf(m.group(1))));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Only letters, digits, dots and underscores are accepted inside the braces; a {{...}}
	 * containing any other character is left in the output unchanged.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([A-Za-z0-9._]+)}}");

	private String valueOf(String path) {
		// The prefix checks run before the direct lookup, so a flat key that starts with
		// "gradient." can't be reached directly. The "gradients." keys are unaffected because they
		// don't share that prefix.
		if (path.startsWith("gradient.")) return gradient(path.substring("gradient.".length()));
		if (path.startsWith("gradientStart.")) return gradientStart(path.substring("gradientStart.".length()));
		if (path.startsWith("gradientEnd.")) return gradientEnd(path.substring("gradientEnd.".length()));
		String direct = flat.get(path);
		if (direct != null) return direct;
		throw new IllegalArgumentException("BrandTokens: unknown token placeholder {{"
				+ path
				+ "}} (design-tokens.json has no such key; "
				+ "see docs/UI_DESIGN_SYSTEM.md)");
	}

	private static void flatten(String prefix, JsonNode node, Map<String, String> out) {
		if (node.isObject()) {
			// Root-level keys get no leading dot, so {"brand":{"500":"#FF9800"}} flattens to
			// "brand.500" and not ".brand.500".
			node.fields().forEachRemaining(e -> flatten(prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey(), e.getValue(), out));
		} else if (node.isArray()) {
			for (int i = 0; i < node.size(); i++) {
				// Array indices become path segments: a two-element array under
				// gradientStops.header yields gradientStops.header.0 and gradientStops.header.1,
				// which is the layout stops() scans for.
				flatten(prefix + "." + i, node.get(i), out);
			}
		} else if (node.isTextual()) {
			out.put(prefix, node.asText());
		}
		// Numbers, booleans and nulls are not emitted.
	}

}
