/*
 * Runs TaxProfileResolver against TestDatabase.fresh. Each test inserts printer configuration rows
 * that set a licence's GST scheme, and tax profile rows with scope, version and an effective
 * range. An item-scoped profile beats its category, the category beats the default category, and
 * among rows in force on the date the highest version wins. A licence not on the REGULAR scheme,
 * including one with no scheme row, gets a non-GST copy of the matched profile. categoriesInForce
 * lists one current row per category.
 */
package com.bramelia.common.tenant.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.common.tenant.TestDatabase;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class TaxProfileResolverTest {

    /**
     * Date used by most lookups. Profiles without an end date are in force on it once they have
     * started.
     */
    private static final LocalDate ON = LocalDate.of(2026, 1, 1);

    private JdbcTemplate jdbc;
    private TaxProfileResolver resolver;

    @BeforeEach
    void setUp() {
        jdbc = TestDatabase.fresh();
        resolver = new TaxProfileResolver(jdbc);
    }

    /**
     * Tests that never call this show how a licence with no scheme row is treated.
     */
    private void scheme(String license, String scheme) {
        jdbc.update("INSERT INTO fflabs_prod.printer_configuration (license_number, gst_scheme) VALUES (?, ?)", license, scheme);
    }

    /**
     * Every profile is a taxable service row for LIC-1. CATEGORY rows use item id 0, and a null
     * end date leaves the row open-ended.
     */
    private void profile(String scope, String category, long itemId, int version, String rate, String from, String to) {
        jdbc.update("INSERT INTO fflabs_prod.tax_profiles (license_number, scope, category, item_id, version, supply_kind, "
                + "tax_class, rate_percent, effective_from, effective_to) VALUES ('LIC-1', ?, ?, ?, ?, 'SERVICE', 'TAXABLE', ?, "
                + "?::date, ?::date)", scope, category, itemId, version, new BigDecimal(rate), from, to);
    }

    @Test
    void itemBeforeCategoryBeforeDefault() {
        scheme("LIC-1", "REGULAR");
        profile("CATEGORY", "default", 0, 1, "5", "2020-01-01", null);
        profile("CATEGORY", "games", 0, 1, "18", "2020-01-01", null);
        profile("ITEM", "games", 9, 1, "28", "2020-01-01", null);

        // Item 9 matches its own ITEM row at 28. Item 10 has no item row, and " Play " resolves to
        // the games category at 18. "food" has no row and falls back to the default category.
        // LIC-2 has no profiles, so it gets an empty result.
        TaxProfile item = resolver.resolve("LIC-1", "games", 9L, ON).orElseThrow();
        assertEquals("ITEM", item.scope);
        assertEquals(0, new BigDecimal("28").compareTo(item.ratePercent));
        assertEquals(0, new BigDecimal("18").compareTo(resolver.resolve("LIC-1", " Play ", 10L, ON).orElseThrow().ratePercent));
        assertEquals("default", resolver.resolve("LIC-1", "food", null, ON).orElseThrow().category);
        assertTrue(resolver.resolve("LIC-2", "games", 9L, ON).isEmpty());
    }

    @Test
    void highestVersionInForceWins() {
        // On ON, versions 1 and 2 are both in force, and 2 wins. At the earlier probe, version 2
        // has not started and version 3 has not yet ended, so 3 beats 1. Before any start date
        // nothing is in force.
        scheme("LIC-1", "REGULAR");
        profile("CATEGORY", "games", 0, 1, "18", "2020-01-01", null);
        profile("CATEGORY", "games", 0, 2, "12", "2025-01-01", null);
        profile("CATEGORY", "games", 0, 3, "28", "2020-01-01", "2024-12-31");

        assertEquals(2, resolver.resolve("LIC-1", "games", null, ON).orElseThrow().version);
        assertEquals(3, resolver.resolve("LIC-1", "games", null, LocalDate.of(2024, 6, 1)).orElseThrow().version);
        assertTrue(resolver.resolve("LIC-1", "games", null, LocalDate.of(2019, 6, 1)).isEmpty());
    }

    @Test
    void nonRegularSellersGetANonGstCopy() {
        // With no scheme row, the matched profile comes back as NON_GST with a zero rate. A
        // COMPOSITION scheme does the same while keeping the matched category.
        profile("CATEGORY", "games", 0, 1, "18", "2020-01-01", null);
        TaxProfile unregistered = resolver.resolve("LIC-1", "games", null, ON).orElseThrow();
        assertEquals(TaxProfile.TaxClass.NON_GST, unregistered.taxClass);
        assertEquals(0, BigDecimal.ZERO.compareTo(unregistered.ratePercent));

        scheme("LIC-1", "COMPOSITION");
        TaxProfile composition = resolver.resolve("LIC-1", "games", null, ON).orElseThrow();
        assertEquals(TaxProfile.TaxClass.NON_GST, composition.taxClass);
        assertEquals("games", composition.category);
    }

    @Test
    void categoriesInForceGivesOneRowPerCategory() {
        // plans has ended and toys exists only at ITEM scope, so only food and games are listed,
        // in that order. games carries its highest in-force version, 2.
        profile("CATEGORY", "games", 0, 1, "18", "2020-01-01", null);
        profile("CATEGORY", "games", 0, 2, "12", "2025-01-01", null);
        profile("CATEGORY", "food", 0, 1, "5", "2020-01-01", null);
        profile("CATEGORY", "plans", 0, 1, "18", "2020-01-01", "2024-12-31");
        profile("ITEM", "toys", 4, 1, "12", "2020-01-01", null);

        List<TaxProfile> rows = resolver.categoriesInForce("LIC-1", ON);
        assertEquals(List.of("food", "games"), rows.stream().map(p -> p.category).toList());
        assertEquals(2, rows.get(1).version);
    }
}
