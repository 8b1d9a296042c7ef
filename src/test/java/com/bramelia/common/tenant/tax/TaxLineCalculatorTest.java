/*
 * Checks TaxLineCalculator's GST arithmetic for single lines. The base is price times quantity
 * less discount. Tax is added on top, or carved out of a tax-inclusive price. Within one state it
 * is split into CGST and SGST, across states it is charged whole as IGST, and results are rounded
 * to paise. The tests also cover classes that carry no tax, the inputs it refuses, the inter-state
 * decision, and GstRate's validation of rates and splits.
 */
package com.bramelia.common.tenant.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class TaxLineCalculatorTest {

    /**
     * Every field except the tax class and rate is fixed, so each test varies only what the
     * calculation depends on.
     */
    private static TaxProfile profile(TaxProfile.TaxClass taxClass, String rate) {
        return new TaxProfile(1L, 1, "LIC-1", "CATEGORY", "food", 0L, TaxProfile.SupplyKind.GOODS, "2106",
                "Food", "NOS", taxClass, new BigDecimal(rate), null, false, null, null, true);
    }

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    @Test
    void exclusiveLineAddsTaxOnTop() {
        // 50 × 2 gives 100.00 taxable. 18% of that is 18.00, split 9.00 and 9.00, for a total of
        // 118.00. The line records its method as EXCLUSIVE_INTRA.
        TaxLine line = TaxLineCalculator.compute(profile(TaxProfile.TaxClass.TAXABLE, "18"), d("50"), 2, d("0"), false);
        assertEquals(d("100.00"), line.taxable);
        assertEquals(d("9.00"), line.cgst);
        assertEquals(d("9.00"), line.sgst);
        assertEquals(d("118.00"), line.total);
        assertEquals("EXCLUSIVE_INTRA", line.calculationMethod);
    }

    @Test
    void inclusiveLineReconcilesToThePrice() {
        // The sixth argument marks the price as tax-inclusive, and a null discount is accepted.
        // 100 / 1.18 = 84.745… rounds to 84.74. Tax is taken as the remainder, 15.26, rather than
        // 18% of 84.74 (which would be 15.25), so the line still totals exactly 100.00.
        TaxLine line = TaxLineCalculator.compute(profile(TaxProfile.TaxClass.TAXABLE, "18"), d("100"), 1, null,
                false, true);
        assertEquals(d("84.74"), line.taxable);
        assertEquals(d("15.26"), line.tax);
        assertEquals(d("100.00"), line.total);
    }

    @Test
    void interStateLineIsIgst() {
        // With the inter-state flag set, the whole 12% lands in IGST and both halves are 0.00.
        TaxLine line = TaxLineCalculator.compute(profile(TaxProfile.TaxClass.TAXABLE, "12"), d("100"), 1, d("0"), true);
        assertEquals(d("12.00"), line.igst);
        assertEquals(d("0.00"), line.cgst);
        assertEquals(d("0.00"), line.sgst);
    }

    @Test
    void oddPaisaGoesToCgst() {
        // 0.28 × 18% = 0.0504, which rounds to 0.05. That cannot be halved evenly, so CGST takes
        // the odd paisa (0.03) and SGST gets 0.02.
        TaxLine line = TaxLineCalculator.compute(profile(TaxProfile.TaxClass.TAXABLE, "18"), d("0.28"), 1, d("0"), false);
        assertEquals(d("0.05"), line.tax);
        assertEquals(d("0.03"), line.cgst);
        assertEquals(d("0.02"), line.sgst);
    }

    @Test
    void nonTaxClassesCarryNoTaxWhateverTheRate() {
        // Exempt, nil, zero-rated and non-GST lines ignore their 13% rate. Tax is 0.00, and the
        // total is just 100 less the 10 discount. RCM is not among them and still computes 5% tax.
        for (TaxProfile.TaxClass c : new TaxProfile.TaxClass[] {TaxProfile.TaxClass.EXEMPT, TaxProfile.TaxClass.NIL,
                TaxProfile.TaxClass.ZERO_RATED, TaxProfile.TaxClass.NON_GST}) {
            TaxLine line = TaxLineCalculator.compute(profile(c, "13"), d("100"), 1, d("10"), false);
            assertEquals(d("0.00"), line.tax, c.name());
            assertEquals(d("90.00"), line.total, c.name());
        }
        TaxLine rcm = TaxLineCalculator.compute(profile(TaxProfile.TaxClass.RCM, "5"), d("100"), 1, d("0"), false);
        assertEquals(d("5.00"), rcm.tax);
    }

    @Test
    void refusals() {
        // A taxable line at 13% throws IllegalStateException. A discount of 10.01 on a 10.00 line
        // throws IllegalArgumentException, as does a null profile.
        assertThrows(IllegalStateException.class,
                () -> TaxLineCalculator.compute(profile(TaxProfile.TaxClass.TAXABLE, "13"), d("100"), 1, d("0"), false));
        assertThrows(IllegalArgumentException.class,
                () -> TaxLineCalculator.compute(profile(TaxProfile.TaxClass.EXEMPT, "0"), d("10"), 1, d("10.01"), false));
        assertThrows(IllegalArgumentException.class,
                () -> TaxLineCalculator.compute(null, d("10"), 1, d("0"), false, false));
    }

    @Test
    void interStateIsDecidedByTheTwoStates() {
        // Any difference between the two states makes a sale inter-state. A leading space or lower
        // case does not, and a missing state means not inter-state.
        assertTrue(TaxLineCalculator.isInterState("KA", "MH"));
        assertFalse(TaxLineCalculator.isInterState(" ka", "KA"));
        assertFalse(TaxLineCalculator.isInterState("KA", null));
    }

    @Test
    void gstRateSplitsAndTotals() {
        // A split must have equal halves (9 and 9.00 compare by value), must not be negative, and
        // must total an allowed rate. 0.125 twice gives 0.25, which is allowed, while 6.5 twice
        // (13) and 4 twice (8) are not. rejectionReason returns null for an acceptable split and a
        // message otherwise. isValidTotal treats null as invalid.
        assertTrue(GstRate.isValidSplit(d("9"), d("9.00")));
        assertNull(GstRate.rejectionReason(d("0.125"), d("0.125")));
        assertTrue(GstRate.rejectionReason(d("9"), d("6")).startsWith("CGST and SGST must be equal"));
        assertEquals("Tax rates cannot be negative.", GstRate.rejectionReason(d("-9"), d("-9")));
        assertTrue(GstRate.rejectionReason(d("6.5"), d("6.5")).startsWith("Total GST of 13% is not a valid rate."));
        assertFalse(GstRate.isValidSplit(d("4"), d("4")));
        assertTrue(GstRate.isValidTotal(0.25));
        assertFalse(GstRate.isValidTotal(13.0));
        assertFalse(GstRate.isValidTotal(null));
    }
}
