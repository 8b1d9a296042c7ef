/*
 * Tests BrandTokens against three sources: the shipped token resource, a test resource with status
 * entries, and a resource that does not exist. Covers hex colours by dotted path, gradient stops,
 * status colours that fall from the value to its domain default to the generic default, {{...}}
 * placeholder filling, and the built-in fallback palette.
 */
package com.bramelia.common.tenant.brand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BrandTokensTest {

    @Test
    void shippedTokensLoadWithoutTheFallback() {
        BrandTokens.resetToClasspath();
        BrandTokens tokens = BrandTokens.get();
        assertFalse(tokens.isFallback());
        assertEquals(1, tokens.brandVersion());
        assertEquals("#FF9800", tokens.hex("brand.500"));
        assertEquals("#E3F2FD", tokens.hex("semantic.info.bg"));
        // PAID answers the same grey pair that later tests expect from the generic default.
        assertEquals(Map.of("bg", "#F5F5F5", "fg", "#757575"), tokens.status("orders", "PAID"));
    }

    @Test
    void hexRefusesUnknownPathsAndGradientStrings() {
        BrandTokens tokens = BrandTokens.fromResource(BrandTokens.RESOURCE);
        // An unknown shade and a path holding a gradient string both throw rather than returning
        // null or the raw string.
        assertThrows(IllegalArgumentException.class, () -> tokens.hex("brand.550"));
        assertThrows(IllegalArgumentException.class, () -> tokens.hex("gradients.header"));
    }

    @Test
    void gradientStops() {
        BrandTokens tokens = BrandTokens.fromResource(BrandTokens.RESOURCE);
        // A gradient's start and end stops are read separately by name, and an unknown gradient
        // name throws.
        assertEquals("#FF9800", tokens.gradientStart("header3"));
        assertEquals("#FFCC80", tokens.gradientEnd("header3"));
        assertThrows(IllegalArgumentException.class, () -> tokens.gradientEnd("nope"));
    }

    @Test
    void statusFallsFromValueToDomainDefaultToGenericDefault() {
        BrandTokens tokens = BrandTokens.fromResource("/brand-status-test.json");
        // " active " is matched after trimming and case-folding and returns its own entry
        // including muiColor; PAUSED has no entry, so the games default applies; food has no
        // domain entry, so the generic default applies.
        assertEquals(Map.of("bg", "#E8F5E9", "fg", "#2E7D32", "muiColor", "success"),
                tokens.status("games", " active "));
        assertEquals(Map.of("bg", "#E3F2FD", "fg", "#1565C0"), tokens.status("games", "PAUSED"));
        assertEquals(Map.of("bg", "#F5F5F5", "fg", "#757575"), tokens.status("food", "ACTIVE"));
    }

    @Test
    void resolveFillsPlaceholdersAndRefusesUnknownOnes() {
        BrandTokens tokens = BrandTokens.fromResource(BrandTokens.RESOURCE);
        // Colour paths become hex, gradient.header expands to a 135deg linear-gradient of its two
        // stops, and gradientEnd gives the end stop; {{not a key}} is kept verbatim while
        // {{brand.999}} makes the whole call throw.
        assertEquals("color:#FF9800;background:linear-gradient(135deg, #FF9800, #FFB74D);end:#FFB74D;{{not a key}}",
                tokens.resolve("color:{{brand.500}};background:{{gradient.header}};end:{{gradientEnd.header}};{{not a key}}"));
        assertThrows(IllegalArgumentException.class, () -> tokens.resolve("{{brand.999}}"));
    }

    @Test
    void missingResourceFallsBackToTheBuiltInPalette() {
        // A missing resource does not throw: the tokens are flagged as fallback and still answer
        // brand.500 and the generic status colours.
        BrandTokens tokens = BrandTokens.fromResource("/no-such-tokens.json");
        assertTrue(tokens.isFallback());
        assertEquals("#FF9800", tokens.hex("brand.500"));
        assertEquals(Map.of("bg", "#F5F5F5", "fg", "#757575"), tokens.status("games", "ACTIVE"));
    }
}
