package com.bramelia.common.tenant.tax;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The single place GST is computed.
 *
 * <p>Pure and deterministic — no I/O, no clock, no tenant lookup. Same inputs,
 * same output, always. It takes an already-resolved {@link TaxProfile} and
 * does the arithmetic; resolution and state lookup happen in the caller.
 *
 * <p>The calculator reads {@code taxClass}, {@code ratePercent},
 * {@code cessPercent} and {@code priceInclusive} off the profile; it does not
 * branch on {@code supplyKind}.
 *
 * <p>A taxable profile whose rate is not one of the notified GST rates is
 * refused with an exception rather than stamped.
 *
 * <p>Tax uses {@link RoundingMode#HALF_UP} at 2dp.
 */
public final class TaxLineCalculator {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private TaxLineCalculator() {}

    /**
     * Uses the profile's own {@code priceInclusive} flag.
     */
    public static TaxLine compute(TaxProfile profile, BigDecimal unitPrice, int quantity,
                                  BigDecimal discount, boolean interState) {
        return compute(profile, unitPrice, quantity, discount, interState, profile.priceInclusive);
    }

    /**
     * Compute one line's tax.
     *
     * @param profile          the resolved rule
     * @param unitPrice        selling price per unit
     * @param quantity         unit count
     * @param discount         line discount off the gross (0 if none)
     * @param interState       true when IGST applies
     * @param priceInclusive   effective treatment — overrides profile.priceInclusive
     * @throws IllegalArgumentException if the profile is missing or the discount
     *         exceeds the line value.
     * @throws IllegalStateException if a taxable profile's rate is not one of the
     *         notified rates.
     */
    public static TaxLine compute(TaxProfile profile, BigDecimal unitPrice, int quantity,
                                  BigDecimal discount, boolean interState, boolean priceInclusive) {
        if (profile == null) {
            throw new IllegalArgumentException("tax profile required");
        }

        // A negative quantity counts as zero, and a null price as zero, so the line then has a
        // gross of 0.00.
        BigDecimal gross = money(unitPrice == null ? BigDecimal.ZERO : unitPrice)
                .multiply(BigDecimal.valueOf(Math.max(quantity, 0)))
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal disc = money(discount == null ? BigDecimal.ZERO : discount);
        BigDecimal net = gross.subtract(disc);
        // Checked before the non-tax branch, so an exempt line with too large a discount is also
        // refused.
        if (net.signum() < 0) {
            // A discount can never exceed a value — guard before any arithmetic.
            throw new IllegalArgumentException("discount exceeds line value");
        }

        // Non-tax lines ignore the rate entirely, so a non-notified rate on an exempt profile is
        // not an error.
        if (!profile.carriesTax()) {
            // Exempt / NIL / ZERO_RATED / NON_GST — no CGST/SGST/IGST/cess.
            return new TaxLine(profile, gross, disc, net, BigDecimal.ZERO, z(), z(), z(), z(),
                    interState, "NONTAX");
        }

        // Rate must be notified even when cess is present; cess itself is not validated.
        BigDecimal rate = profile.ratePercent.setScale(2, RoundingMode.HALF_UP);
        if (!GstRate.isNotifiedTotal(rate)) {
            // Only a corrupt or hand-edited rate gets here, so fail loud.
            throw new IllegalStateException("tax profile " + profile.id
                    + " carries a non-notified rate " + rate + "% — fix the configuration");
        }
        BigDecimal cessRate = profile.cessPercent == null ? BigDecimal.ZERO : profile.cessPercent;

        BigDecimal taxable;
        if (priceInclusive) {
            // Price INCLUDES tax. Strip it: taxable = net × 100 / (100 + rate% + cess%).
            BigDecimal divisorPct = HUNDRED.add(rate).add(cessRate);
            // Example: net 118.00 at 18% with no cess gives 11800 / 118 = 100.00 taxable.
            taxable = net.multiply(HUNDRED).divide(divisorPct, 2, RoundingMode.HALF_UP);
        } else {
            // Price is PRE-tax. Add tax on top.
            taxable = net;
        }

        // Tax components each rounded to 2dp independently (then reconciled below).
        BigDecimal tax = taxable.multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        // Tax and cess are each worked out from the same taxable base before any reconciliation.
        BigDecimal cess = cessRate.signum() == 0 ? z()
                : taxable.multiply(cessRate).divide(HUNDRED, 2, RoundingMode.HALF_UP);

        if (priceInclusive) {
            // Reconcile to net exactly so taxable + tax + cess equals the agreed
            // price; any rounding drift is absorbed by taxable.
            BigDecimal drift = net.subtract(taxable.add(tax).add(cess));
            // Example: net 100.00 at 18% gives taxable 84.75 and tax 15.26, summing to 100.01; the
            // drift of -0.01 makes taxable 84.74. Tax itself is left unchanged.
            if (drift.signum() != 0) {
                taxable = taxable.add(drift);
            }
        }

        BigDecimal cgst = z();
        BigDecimal sgst = z();
        BigDecimal igst = z();
        if (interState) {
            igst = tax;
        } else {
            // For an odd number of paise the extra paisa goes to CGST through HALF_UP; for
            // example, tax 0.05 splits into 0.03 and 0.02.
            cgst = tax.divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP);
            sgst = tax.subtract(cgst);   // cgst + sgst == tax exactly by construction
        }

        // Records how the line's tax was derived.
        String method = (priceInclusive ? "INCLUSIVE" : "EXCLUSIVE") + "_" + (interState ? "INTER" : "INTRA");
        return new TaxLine(profile, gross, disc, taxable, rate, cgst, sgst, igst, cess, interState, method);
    }

    /**
     * Place-of-supply determination. IGST iff the supplier's state differs from
     * the place-of-supply state; a missing state counts as intra-state.
     */
    public static boolean isInterState(String venueStateCode, String placeOfSupplyStateCode) {
        // When either state is unknown, the supply is treated as intra-state (CGST plus SGST) and
        // not IGST.
        if (venueStateCode == null || placeOfSupplyStateCode == null) return false;
        // Comparison ignores case and surrounding spaces, so " ka" matches "KA".
        return !venueStateCode.trim().equalsIgnoreCase(placeOfSupplyStateCode.trim());
    }

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal z() {
        return BigDecimal.ZERO.setScale(2);
    }
}
