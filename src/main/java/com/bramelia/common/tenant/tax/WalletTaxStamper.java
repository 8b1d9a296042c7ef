package com.bramelia.common.tenant.tax;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Stamps tax onto an already-written {@code game_transactions} row: resolve its
 * rule, split it, stamp the row and write the ledger leg. Failures are logged
 * and reported as {@code false}, never thrown.
 */
public final class WalletTaxStamper {

    private static final Logger log = LoggerFactory.getLogger(WalletTaxStamper.class);

    private WalletTaxStamper() {}

    public static boolean stampByKey(Connection connection, String tenantId, String idempotencyKey,
            long gameId, String fundingField, String stream, String createdBy) {
        // The second argument suppresses close, so the caller's connection and its transaction
        // stay open after the call.
        JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
        return stampByKey(jdbc, tenantId, idempotencyKey, gameId, fundingField, stream, createdBy);
    }

    /**
     * Stamp the {@code game_transactions} row identified by {@code idempotencyKey}
     * and, for a non-zero amount, write its {@code WALLET} GST ledger leg.
     * Returns true when the row was stamped.
     *
     * @param gameId       the game the transaction funded
     * @param stream       the ledger stream to record
     * @param fundingField defaults to {@code customer_balance} when null
     */
    public static boolean stampByKey(JdbcTemplate jdbc, String tenantId, String idempotencyKey,
            long gameId, String fundingField, String stream, String createdBy) {
        try {
            List<Map<String, Object>> rows = jdbc.queryForList(
                    "SELECT id, customer_id, amount, transaction_date, business_date FROM "
                            + "fflabs_prod.game_transactions "
                            + " WHERE tenant_id = ? AND idempotency_key = ?",
                    tenantId, idempotencyKey);
            if (rows.isEmpty()) {
                log.warn("GST-AUDIT: wallet stamp skipped — no game_transactions row for key {} (tenant {})",
                        idempotencyKey, tenantId);
                return false;
            }
            Map<String, Object> r = rows.get(0);
            long txId = ((Number) r.get("id")).longValue();
            // The amount goes through toString, so any numeric column type converts to BigDecimal
            // without passing through a double.
            BigDecimal amount = r.get("amount") == null ? BigDecimal.ZERO : new BigDecimal(r.get("amount").toString());
            // A business_date that is missing or not a java.sql.Date falls back to today's date in
            // India.
            LocalDate businessDate = r.get("business_date") instanceof Date date
                    ? date.toLocalDate() : LocalDate.now(ZoneId.of("Asia/Kolkata"));
            Long customerId = r.get("customer_id") == null ? null
                    : ((Number) r.get("customer_id")).longValue();

            TaxProfileResolver resolver = new TaxProfileResolver(jdbc);
            // Always resolved as the "games" category. When the tenant is not REGULAR, the profile
            // comes back as NON_GST and the row is stamped with zero tax.
            Optional<TaxProfile> po = resolver.resolve(tenantId, "games", gameId, businessDate);
            if (po.isEmpty()) {
                log.warn("GST-AUDIT: no tax profile for tenant {} category games — game_transactions {} left unstamped",
                        tenantId, txId);
                return false;
            }
            TaxProfile p = po.get();
            String fund = fundingField == null ? "customer_balance" : fundingField;

            // Wallet amounts are treated as tax-inclusive and always intra-state, with quantity 1
            // and no discount.
            TaxLine line = TaxLineCalculator.compute(p, amount, 1, BigDecimal.ZERO, false, true);
            // The row is updated before the ledger write. If that write throws, the update has
            // already run, and it stays unless the caller's transaction rolls back.
            jdbc.update(
                    "UPDATE fflabs_prod.game_transactions SET tax_category = ?, gst_percent = ?, hsn_sac = ?, "
                            + "tax_class = ?,  taxable_amount = ?, cgst_amount = ?, sgst_amount = ?, igst_amount = ?, "
                            + "funding_field = ?,  tax_profile_id = ?, tax_profile_version = ? WHERE id = ?",
                    p.category, line.ratePercent, p.hsnSac, p.taxClass.name(),
                    line.taxable, line.cgst, line.sgst, line.igst, fund, p.id, p.version, txId);

            // A zero amount is stamped but gets no ledger leg.
            if (amount.signum() == 0) {
                return true;
            }
            GstLedgerWriter.Entry e = GstLedgerWriter.entry(
                    tenantId, "WALLET", txId, null, "1", stream, businessDate, line);
            e.customerId = customerId;
            e.fundingField = fund;
            e.createdBy = createdBy;
            e.description = p.description;
            GstLedgerWriter.write(jdbc, e);
            return true;
        } catch (RuntimeException e) {
            // Stamping failures are logged and reported, never rethrown.
            log.warn("GST-AUDIT: wallet stamp failed for key {} (tenant {}): {}",
                    idempotencyKey, tenantId, e.toString());
            return false;
        }
    }
}
