package com.bramelia.common.tenant.tax;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Resolves the rule that applies to one sold line.
 *
 * <p>Lookup order — first hit wins:
 * <ol>
 *   <li>{@code ITEM} rule for this tenant + category + item, effective on
 *       {@code supplyDate}</li>
 *   <li>{@code CATEGORY} rule for this tenant + category, effective on
 *       {@code supplyDate} (versioned)</li>
 *   <li>{@code CATEGORY}/{@code default} rule</li>
 * </ol>
 * If none exists, the result is empty.
 *
 * <p><b>The seller's scheme is applied after resolution.</b> Unless the tenant's
 * {@code printer_configuration.gst_scheme} is {@code REGULAR}, every resolved
 * profile is replaced by a {@code NON_GST} copy before it is returned.
 *
 * <p>Effective-date windows make edits versioned: the correct row for a past
 * sale is selected by its date, so a rate change does not restate history.
 */
public final class TaxProfileResolver {

    /**
     * Among overlapping effective windows, the highest version wins; item_id is 0 for CATEGORY
     * rows.
     */
    private static final String SELECT =
            "SELECT id, version, license_number, scope, category, item_id, supply_kind, hsn_sac, description, uqc, "
                    + "       tax_class, rate_percent, cess_percent, price_inclusive, effective_from, effective_to, "
                    + "       (confirmed_at IS NOT NULL) AS confirmed "
                    + "  FROM fflabs_prod.tax_profiles "
                    + " WHERE license_number = ? AND scope = ? AND category = ? AND item_id = ? "
                    + "   AND effective_from <= ? AND (effective_to IS NULL OR effective_to >= ?) "
                    + " ORDER BY version DESC LIMIT 1";

    private final JdbcTemplate jdbc;

    public TaxProfileResolver(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Resolve the applicable profile for one line.
     *
     * @param licenseNumber tenant
     * @param category      free-text category (normalised to a bucket)
     * @param itemId        concrete item (0/null skips the ITEM stage)
     * @param supplyDate    date the supply occurs — selects the version-current row
     *                      (today when null)
     */
    public Optional<TaxProfile> resolve(String licenseNumber, String category, Long itemId,
                                        LocalDate supplyDate) {
        // The default date comes from the JVM's default zone; callers that care about the business
        // date should pass one.
        LocalDate d = supplyDate == null ? LocalDate.now() : supplyDate;
        String cat = normaliseCategory(category);

        Optional<TaxProfile> found = Optional.empty();
        // A null, zero or negative item id skips the ITEM stage.
        if (itemId != null && itemId > 0) {
            found = one(licenseNumber, "ITEM", cat, itemId, d);
        }
        if (found.isEmpty()) {
            found = one(licenseNumber, "CATEGORY", cat, 0L, d);
        }
        if (found.isEmpty()) {
            // If the category itself is already "default", this repeats the previous query and
            // finds nothing new.
            found = one(licenseNumber, "CATEGORY", "default", 0L, d);
        }
        // Any scheme other than REGULAR charges no GST: return a NON_GST copy of
        // whatever resolved.
        if (found.isPresent() && !chargesTax(licenseNumber)) {
            return Optional.of(compositionCopy(found.get()));
        }
        return found;
    }

    /**
     * The seller's current GST scheme — {@code REGULAR} / {@code COMPOSITION} /
     * {@code UNREGISTERED}. {@code printer_configuration} may hold several rows
     * per tenant, so this takes the lowest-id one. No row, a null scheme, or an
     * error defaults to {@code UNREGISTERED} (no tax).
     */
    public String schemeOf(String licenseNumber) {
        // Any runtime failure, including a missing table or column, is treated as UNREGISTERED,
        // which means no tax is charged.
        try {
            List<String> rows = jdbc.queryForList(
                    "SELECT gst_scheme FROM fflabs_prod.printer_configuration "
                            + "WHERE license_number = ? ORDER BY id LIMIT 1",
                    String.class, licenseNumber);
            return (rows.isEmpty() || rows.get(0) == null) ? "UNREGISTERED" : rows.get(0);
        } catch (RuntimeException e) {
            return "UNREGISTERED";
        }
    }

    /** True iff this tenant's scheme charges GST — only {@code REGULAR} does. */
    public boolean chargesTax(String licenseNumber) {
        // The comparison is case-sensitive, so "regular" does not charge tax.
        return "REGULAR".equals(schemeOf(licenseNumber));
    }

    /** True iff this tenant's scheme is {@code COMPOSITION}. */
    public boolean isComposition(String licenseNumber) {
        return "COMPOSITION".equals(schemeOf(licenseNumber));
    }

    /**
     * A non-taxable copy of a resolved profile (taxClass {@code NON_GST}, zero
     * rates). Keeps the identity fields (ids, scope, category, item,
     * hsn/description, dates, confirmed) but drops the rates.
     */
    static TaxProfile compositionCopy(TaxProfile p) {
        // priceInclusive is kept, but with the class set to NON_GST the calculator takes the
        // NONTAX branch and never uses it.
        return new TaxProfile(p.id, p.version, p.licenseNumber, p.scope, p.category, p.itemId,
                p.supplyKind, p.hsnSac, p.description, p.uqc, TaxProfile.TaxClass.NON_GST,
                BigDecimal.ZERO, BigDecimal.ZERO, p.priceInclusive,
                p.effectiveFrom, p.effectiveTo, p.confirmed);
    }

    /**
     * The version-current {@code CATEGORY}-scoped rule of each category in
     * force on the given date (today when null).
     */
    public List<TaxProfile> categoriesInForce(String licenseNumber, LocalDate on) {
        LocalDate d = on == null ? LocalDate.now() : on;
        // DISTINCT ON is PostgreSQL-specific. It keeps the first row per category under the ORDER
        // BY, which is the highest version.
        String sql = "SELECT DISTINCT ON (category) id, version, license_number, scope, category, item_id, supply_kind, "
                + "hsn_sac, description, uqc, tax_class, rate_percent, cess_percent, price_inclusive, "
                + "effective_from, effective_to, (confirmed_at IS NOT NULL) AS confirmed "
                + "FROM fflabs_prod.tax_profiles "
                + "WHERE license_number = ? AND scope = 'CATEGORY' AND effective_from <= ? "
                + "  AND (effective_to IS NULL OR effective_to >= ?) "
                + "ORDER BY category, version DESC";
        return jdbc.query(sql, TaxProfileResolver::map, licenseNumber, d, d);
    }

    private Optional<TaxProfile> one(String lic, String scope, String cat, long itemId, LocalDate d) {
        List<TaxProfile> rows = jdbc.query(SELECT, TaxProfileResolver::map,
                lic, scope, cat, itemId, d, d);
        // The SQL LIMIT 1 already means at most one row comes back.
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    /**
     * Collapse free-text category labels onto the stored buckets. Null or blank
     * maps to {@code default}; an unknown label is returned trimmed and
     * lower-cased.
     */
    public static String normaliseCategory(String category) {
        if (category == null) {
            return "default";
        }
        // Lower-casing uses the default locale.
        String c = category.trim().toLowerCase();
        return switch (c) {
            case "qr", "rfid", "play", "game", "time_bound", "timebound", "games" -> "games";
            case "plan", "plans", "subscription_plan", "subscription" -> "plans";
            case "toy", "toys", "product", "products", "merchandise" -> "products";
            // "food & beverages" is matched after lower-casing, so any capitalisation of it maps
            // here.
            case "food", "dish", "dishes", "food_item", "food & beverages" -> "food";
            case "" -> "default";
            default -> c;
        };
    }

    /**
     * Throws IllegalArgumentException when supply_kind or tax_class holds an unknown or null name.
     */
    static TaxProfile map(ResultSet rs, int rowNum) throws SQLException {
        return new TaxProfile(
                rs.getLong("id"),
                rs.getInt("version"),
                rs.getString("license_number"),
                rs.getString("scope"),
                rs.getString("category"),
                rs.getLong("item_id"),
                TaxProfile.SupplyKind.valueOf(rs.getString("supply_kind")),
                rs.getString("hsn_sac"),
                rs.getString("description"),
                rs.getString("uqc"),
                TaxProfile.TaxClass.valueOf(rs.getString("tax_class")),
                rs.getBigDecimal("rate_percent"),
                rs.getBigDecimal("cess_percent"),
                rs.getBoolean("price_inclusive"),
                rs.getObject("effective_from", LocalDate.class),
                rs.getObject("effective_to", LocalDate.class),
                rs.getBoolean("confirmed"));
    }

    /** Reads a nullable decimal from a row map. */
    public static BigDecimal bd(Map<String, Object> row, String key) {
        Object v = row.get(key);
        // Goes through toString so that any Number type or numeric string parses; a non-numeric
        // value throws NumberFormatException.
        return v == null ? null : new BigDecimal(v.toString());
    }
}
