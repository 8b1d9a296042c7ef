package com.bramelia.common.tenant.tax;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * A resolved tax rule — one row of {@code fflabs_prod.tax_profiles}.
 *
 * <p>The profile carries what the calculator turns into components: class,
 * the two percentages, and how to treat the price. It does not carry
 * CGST-vs-IGST — that is derived per sale from place-of-supply. It does carry
 * {@code hsnSac}/{@code description}/{@code scope} for billing and filing.
 *
 * <p>Immutable. Built from a {@code tax_profiles} row or via {@link #adHoc}.
 */
public final class TaxProfile {

    /** Goods vs service — mirrors tax_profiles.supply_kind. */
    public enum SupplyKind { GOODS, SERVICE }

    /** How a line is taxed. */
    public enum TaxClass { TAXABLE, EXEMPT, NIL, ZERO_RATED, NON_GST, RCM }

    public final long id;                 // 0 for an ad-hoc profile
    public final int version;
    public final String licenseNumber;
    public final String scope;            // CATEGORY | ITEM
    public final String category;         // food|games|plans|products|default
    public final long itemId;
    public final SupplyKind supplyKind;
    public final String hsnSac;
    public final String description;
    public final String uqc;
    public final TaxClass taxClass;
    public final BigDecimal ratePercent;  // CGST+SGST (or IGST) total; null reads as 0
    public final BigDecimal cessPercent;  // optional; null reads as 0
    public final boolean priceInclusive;  // default treatment
    public final LocalDate effectiveFrom;
    public final LocalDate effectiveTo;   // nullable = no end
    public final boolean confirmed;       // confirmed_at IS NOT NULL

    public TaxProfile(long id, int version, String licenseNumber, String scope, String category,
                      long itemId, SupplyKind supplyKind, String hsnSac, String description,
                      String uqc, TaxClass taxClass, BigDecimal ratePercent, BigDecimal cessPercent,
                      boolean priceInclusive, LocalDate effectiveFrom, LocalDate effectiveTo,
                      boolean confirmed) {
        this.id = id;
        this.version = version;
        this.licenseNumber = licenseNumber;
        this.scope = scope;
        this.category = category;
        this.itemId = itemId;
        this.supplyKind = supplyKind;
        this.hsnSac = hsnSac;
        this.description = description;
        this.uqc = uqc;
        this.taxClass = taxClass;
        // Null rates become zero here, so the calculator can read ratePercent without a null
        // check.
        this.ratePercent = ratePercent == null ? BigDecimal.ZERO : ratePercent;
        this.cessPercent = cessPercent == null ? BigDecimal.ZERO : cessPercent;
        this.priceInclusive = priceInclusive;
        this.effectiveFrom = effectiveFrom;
        this.effectiveTo = effectiveTo;
        this.confirmed = confirmed;
    }

    /** True when this class carries CGST/SGST or IGST (TAXABLE, RCM). */
    public boolean carriesTax() {
        // RCM lines are computed like TAXABLE ones, with CGST, SGST or IGST amounts.
        return taxClass == TaxClass.TAXABLE || taxClass == TaxClass.RCM;
    }

    /**
     * Synthetic ad-hoc TAXABLE profile for a category with no stored row,
     * carrying the given rate with no cess; {@code id}=0 marks it ad-hoc.
     */
    public static TaxProfile adHoc(String licenseNumber, String category, SupplyKind kind,
                                   String hsnSac, BigDecimal ratePercent, boolean priceInclusive,
                                   boolean confirmed) {
        // The id of 0 marks the profile as ad hoc. Description reuses the category, UQC is fixed
        // to "OTH", and the profile takes effect from a fixed start date with no end.
        return new TaxProfile(0L, 0, licenseNumber, "CATEGORY", category, 0L, kind, hsnSac,
                category, "OTH", TaxClass.TAXABLE, ratePercent, BigDecimal.ZERO,
                priceInclusive, LocalDate.of(2017, 7, 1), null, confirmed);
    }
}
