/*
 * Tests WalletTaxStamper against a fresh database where LIC-1 is on the REGULAR scheme. stampByKey
 * finds a game transaction by licence and idempotency key, and with GAMES it resolves the games
 * tax profile. It writes the tax split, class and funding field onto the transaction row and adds
 * a WALLET leg to the GST ledger. It returns false when no row or no profile matches. A zero
 * amount is stamped but gets no ledger leg.
 */
package com.bramelia.common.tenant.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.common.tenant.TestDatabase;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class WalletTaxStamperTest {

    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() {
        jdbc = TestDatabase.fresh();
        // REGULAR keeps resolved profiles taxable instead of turning them into the non-GST copy,
        // so amounts are actually split.
        jdbc.update("INSERT INTO fflabs_prod.printer_configuration (license_number, gst_scheme) VALUES ('LIC-1', 'REGULAR')");
    }

    /**
     * Profile for games at 18% with price_inclusive set, so a transaction's stored amount is
     * treated as the gross including tax.
     */
    private void gamesProfileAt18() {
        jdbc.update("INSERT INTO fflabs_prod.tax_profiles (license_number, scope, category, item_id, supply_kind, "
                + "hsn_sac, description, tax_class, rate_percent, price_inclusive, effective_from) "
                + "VALUES ('LIC-1', 'CATEGORY', 'games', 0, 'SERVICE', '999692', 'Game play', 'TAXABLE', 18, true, "
                + "DATE '2020-01-01')");
    }

    /**
     * Inserts a transaction for customer 7 and returns the generated id from RETURNING. The tests
     * use that id to read the row back and match the ledger leg.
     */
    private long transaction(String key, String amount) {
        return jdbc.queryForObject("INSERT INTO fflabs_prod.game_transactions (tenant_id, idempotency_key, "
                + "customer_id, amount, business_date) VALUES ('LIC-1', ?, 7, ?, DATE '2026-12-01') RETURNING id",
                Long.class, key, new BigDecimal(amount));
    }

    private int ledgerRows() {
        return jdbc.queryForObject("SELECT count(*) FROM fflabs_prod.gst_ledger", Integer.class);
    }

    @Test
    void stampsTheRowAndWritesItsWalletLedgerLeg() {
        gamesProfileAt18();
        long id = transaction("key-1", "118.00");

        // The 118.00 amount, inclusive at 18%, splits into 100.00 taxable plus 9.00 each of CGST
        // and SGST. Because the funding argument is null, the row records customer_balance. The
        // single ledger leg repeats the split with total 118.00, points back through source_id,
        // and copies customer 7 and the user given as the last argument.
        assertTrue(WalletTaxStamper.stampByKey(jdbc, "LIC-1", "key-1", 5L, null, "GAMES", "cashier"));

        Map<String, Object> row = jdbc.queryForMap("SELECT taxable_amount, cgst_amount, sgst_amount, tax_class, "
                + "funding_field FROM fflabs_prod.game_transactions WHERE id = ?", id);
        assertEquals(new BigDecimal("100.00"), row.get("taxable_amount"));
        assertEquals(new BigDecimal("9.00"), row.get("cgst_amount"));
        assertEquals(new BigDecimal("9.00"), row.get("sgst_amount"));
        assertEquals("TAXABLE", row.get("tax_class"));
        assertEquals("customer_balance", row.get("funding_field"));

        assertEquals(1, ledgerRows());
        Map<String, Object> leg = jdbc.queryForMap("SELECT * FROM fflabs_prod.gst_ledger");
        assertEquals("WALLET", leg.get("source_type"));
        assertEquals(id, ((Number) leg.get("source_id")).longValue());
        assertEquals(new BigDecimal("100.00"), leg.get("taxable_amount"));
        assertEquals(new BigDecimal("9.00"), leg.get("cgst_amount"));
        assertEquals(new BigDecimal("9.00"), leg.get("sgst_amount"));
        assertEquals(new BigDecimal("118.00"), leg.get("total_amount"));
        assertEquals(7L, ((Number) leg.get("customer_id")).longValue());
        assertEquals("cashier", leg.get("created_by"));
    }

    @Test
    void errorPaths() {
        // No row for the key.
        assertFalse(WalletTaxStamper.stampByKey(jdbc, "LIC-1", "missing", 5L, null, "GAMES", "cashier"));

        // No profile: the row stays unstamped.
        long unstamped = transaction("key-2", "50.00");
        // The row exists, but no profile matches yet, so the call returns false and leaves
        // tax_class null.
        assertFalse(WalletTaxStamper.stampByKey(jdbc, "LIC-1", "key-2", 5L, null, "GAMES", "cashier"));
        assertNull(jdbc.queryForObject("SELECT tax_class FROM fflabs_prod.game_transactions WHERE id = ?",
                String.class, unstamped));

        // A zero amount is stamped without a ledger leg.
        gamesProfileAt18();
        long zero = transaction("key-3", "0.00");
        // A funding argument given explicitly is stored as it stands instead of the
        // customer_balance default.
        assertTrue(WalletTaxStamper.stampByKey(jdbc, "LIC-1", "key-3", 5L, "wallet", "GAMES", "cashier"));
        assertEquals("wallet", jdbc.queryForObject("SELECT funding_field FROM fflabs_prod.game_transactions "
                + "WHERE id = ?", String.class, zero));
        assertEquals(0, ledgerRows());
    }
}
