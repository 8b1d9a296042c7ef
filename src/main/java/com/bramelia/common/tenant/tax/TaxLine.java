package com.bramelia.common.tenant.tax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.UnaryOperator;

/**
 * One fully-resolved tax computation — the value object returned by
 * {@link TaxLineCalculator} and {@link TaxLine#stored}.
 *
 * <p>{@link #tax} {@code = cgst + sgst + igst + cess} exactly, and
 * {@link #total} {@code = taxable + tax}.
 */
public final class TaxLine {

    public final TaxProfile profile;
    public final BigDecimal gross;        // price × qty
    public final BigDecimal discount;     // line discount
    public final BigDecimal taxable;      // pre-tax base
    public final BigDecimal ratePercent;  // CGST+SGST (or IGST) total
    public final BigDecimal cgst, sgst, igst, cess;
    public final BigDecimal tax;          // cgst + sgst + igst + cess
    public final BigDecimal total;        // taxable + tax
    public final boolean interState;
    public final String calculationMethod;

    /**
     * A <em>re-read</em> of previously stored numbers. The stored numbers are
     * the truth; this never recomputes, only rounds each value to 2dp
     * (null reads as zero).
     */
    public static TaxLine stored(TaxProfile profile, BigDecimal taxable, BigDecimal ratePercent,
                                 BigDecimal cgst, BigDecimal sgst, BigDecimal igst, BigDecimal cess,
                                 boolean interState) {
        // A null component reads as zero, so tax and total can always be summed in the
        // constructor.
        UnaryOperator<BigDecimal> m =
                v -> (v == null ? BigDecimal.ZERO : v).setScale(2, RoundingMode.HALF_UP);
        // A stored line has no discount, so gross and taxable are both the stored taxable amount.
        return new TaxLine(profile, m.apply(taxable), BigDecimal.ZERO.setScale(2), m.apply(taxable),
                m.apply(ratePercent), m.apply(cgst), m.apply(sgst), m.apply(igst), m.apply(cess),
                interState, "STORED");
    }

    /**
     * Package-private, so outside the package a line comes only from the calculator or stored().
     */
    TaxLine(TaxProfile profile, BigDecimal gross, BigDecimal discount, BigDecimal taxable,
            BigDecimal ratePercent, BigDecimal cgst, BigDecimal sgst, BigDecimal igst,
            BigDecimal cess, boolean interState, String calculationMethod) {
        this.profile = profile;
        this.gross = gross;
        this.discount = discount;
        this.taxable = taxable;
        this.ratePercent = ratePercent;
        this.cgst = cgst;
        this.sgst = sgst;
        this.igst = igst;
        this.cess = cess;
        // Derived here, never passed in, so tax always equals the sum of its components and total
        // equals taxable plus tax.
        this.tax = cgst.add(sgst).add(igst).add(cess);
        this.total = taxable.add(tax);
        this.interState = interState;
        this.calculationMethod = calculationMethod;
    }
}
