package com.bramelia.common.tenant.tax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * The GST rate gate.
 *
 * <p>GST is charged at one of a notified set of rates: 0, 0.25, 3, 5, 12, 18
 * or 28 per cent. An intra-state invoice must use CGST + SGST adding up to one
 * of those rates, so a typo like 8% or 13% is rejected.
 *
 * <p>This uses the static list directly; no configurable setting overrides it.
 * {@link #rejectionReason} gives a user-readable message and
 * {@link #isValidSplit} a bare boolean.
 */
public final class GstRate {

    /** The notified GST rates (CGST + SGST, as total percentages). */
    public static final List<BigDecimal> NOTIFIED = List.of(
            new BigDecimal("0"),
            new BigDecimal("0.25"),
            new BigDecimal("3"),
            new BigDecimal("5"),
            new BigDecimal("12"),
            new BigDecimal("18"),
            new BigDecimal("28"));

    private GstRate() {}

    /** True when {@code total} (CGST + SGST combined) is one of the notified rates. */
    public static boolean isNotifiedTotal(BigDecimal total) {
        if (total == null) return false;
        // Scaling both sides to 2dp means 18, 18.0 and 18.00 all match; an input like 18.004
        // rounds onto 18.00 and passes.
        BigDecimal t = total.setScale(2, RoundingMode.HALF_UP);
        // compareTo rather than equals, because BigDecimal.equals treats 5.0 and 5.00 as
        // different.
        return NOTIFIED.stream().anyMatch(r -> r.setScale(2, RoundingMode.HALF_UP).compareTo(t) == 0);
    }

    /**
     * True when the (CGST, SGST) pair represents a valid intra-state split of
     * one of the notified rates — i.e. CGST equals SGST equals half of a
     * notified total.
     */
    public static boolean isValidSplit(BigDecimal cgst, BigDecimal sgst) {
        if (cgst == null || sgst == null) return false;
        // A negative pair such as -9 and -9 is refused here; summed, it would fail the notified
        // check for a less clear reason.
        if (cgst.compareTo(BigDecimal.ZERO) < 0 || sgst.compareTo(BigDecimal.ZERO) < 0) return false;
        // An intra-state supply splits the rate in half: CGST must equal SGST.
        if (cgst.compareTo(sgst) != 0) return false;
        // Each half must be half a notified rate, so 9 + 9 = 18 passes but 4 + 4 = 8 fails.
        return isNotifiedTotal(cgst.add(sgst));
    }

    /**
     * Human-readable reason why a (CGST, SGST) pair is rejected, or {@code null}
     * when it is valid.
     */
    public static String rejectionReason(BigDecimal cgst, BigDecimal sgst) {
        // The checks run in the same order as isValidSplit, so a pair is rejected here exactly
        // when that method returns false.
        if (cgst == null || sgst == null) {
            return "CGST and SGST are both required.";
        }
        if (cgst.compareTo(BigDecimal.ZERO) < 0 || sgst.compareTo(BigDecimal.ZERO) < 0) {
            return "Tax rates cannot be negative.";
        }
        if (cgst.compareTo(sgst) != 0) {
            return "CGST and SGST must be equal — an intra-state supply splits the rate in half"
                    + " (you entered CGST " + plain(cgst) + "% and SGST " + plain(sgst) + "%).";
        }
        // Example: CGST 6.5 and SGST 6.5 give a total of 13, which is reported with the list of
        // valid rates.
        BigDecimal total = cgst.add(sgst);
        if (!isNotifiedTotal(total)) {
            return "Total GST of " + plain(total) + "% is not a valid rate."
                    + " Valid rates are 0, 0.25, 3, 5, 12, 18 and 28% — so CGST and SGST"
                    + " should each be half of one of those.";
        }
        return null;
    }

    /** True when a total percentage (CGST+SGST combined) is a notified rate. */
    public static boolean isValidTotal(Double totalPercent) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.25 arrives as
        // 0.25 and not as its binary expansion.
        return totalPercent != null && isNotifiedTotal(BigDecimal.valueOf(totalPercent));
    }

    private static String plain(BigDecimal v) {
        // Drops trailing zeros so messages read "9%" rather than "9.00%"; toPlainString keeps
        // values like 1E+1 from printing in exponent form.
        return v.stripTrailingZeros().toPlainString();
    }
}
