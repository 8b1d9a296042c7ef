package com.bramelia.common.tenant.money;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes a customer's {@code customer_balance} and maintains its {@code unused_recharge_credit}
 * store, deriving the store move from the customer-scoped {@link Intent}; each caller states only
 * the {@code source} and the intent.
 *
 * <p><b>Atomicity:</b> the {@code app.balance_source} set and the {@code customers} update run on
 * a <b>single JDBC connection</b> (a transaction-local {@code set_config(..., true)} is
 * connection-scoped). When the connection is in auto-commit mode this class opens its own
 * transaction, commits on success and rolls back on failure.</p>
 *
 * <p><b>Never forces a negative balance.</b> The UPDATE carries a
 * {@code COALESCE(customer_balance,0) + delta >= 0} predicate, so when the result would go
 * negative <i>no row is updated</i> — this class then re-reads the current balance:
 * <ul>
 *   <li>row exists and the delta is negative → {@link Outcome#INSUFFICIENT_FUNDS};</li>
 *   <li>no row at all → {@link Outcome#NOT_FOUND} (no such customer for this tenant).</li>
 * </ul></p>
 *
 * <p>Deltas may be positive (top-up), negative (spend), or zero (no write; only reads the
 * balance). The customer scope is {@code (customer_id, license_number)}; the caller supplies
 * the license number explicitly.</p>
 */
public final class CustomerBalanceWriter {

    private static final Logger logger = LoggerFactory.getLogger(CustomerBalanceWriter.class);

    /** <b>Customer-scoped</b> balance-change intent; decides how a change moves
     *  {@code unused_recharge_credit}. */
    public enum Intent {
        /** Balance delta; a negative delta also drains {@code unused_recharge_credit}, clamped at 0. */
        NEUTRAL,
        /** Cash deposit; treated like {@link #NEUTRAL} for the {@code unused_recharge_credit} store. */
        CASH_TOPUP,
        /** Recharge money: moves the balance AND {@code unused_recharge_credit} by the same delta. */
        RECHARGE_GRANT,
        /** Consumes the usable balance. Drains {@code unused_recharge_credit} by the same amount,
         *  clamped at 0. */
        SPEND,
        /** Non-spend balance removals; move {@code unused_recharge_credit} together with the
         *  balance, clamped at 0. */
        RECLAIM
    }

    /** What {@link #apply} resolved. */
    public enum Outcome {
        /** Delta (or a zero-delta read) applied; {@code balanceAfter} is the new value. */
        APPLIED,
        /** Customer exists but {@code balance + delta} would go negative; nothing written. */
        INSUFFICIENT_FUNDS,
        /** No such customer for this tenant; nothing written. */
        NOT_FOUND,
        /** Invalid input, a DB error, or a non-negative delta the guard still rejected; nothing written. */
        FAILED
    }

    /** @param outcome      what happened
     *  @param balanceAfter the customer's balance after the operation (current value for a
     *                      zero-delta read or a rejected change); {@code null} when no balance
     *                      could be read. */
    public record Result(Outcome outcome, BigDecimal balanceAfter) {
        public boolean isApplied() { return outcome == Outcome.APPLIED; }
    }

    private static final String APPLY_DELTA_SQL_TEMPLATE =
            "UPDATE fflabs_prod.customers "
          + "   SET customer_balance      = COALESCE(customer_balance, 0) + ? {URC}, "
          + "       last_transaction_date = CURRENT_TIMESTAMP, "
          + "       updated_at            = NOW() "
          + " WHERE customer_id    = ? "
          + "   AND license_number = ? "
          + "   AND COALESCE(customer_balance, 0) + ? >= 0";

    private static final String READ_BALANCE_SQL =
            "SELECT COALESCE(customer_balance, 0) "
          + "FROM fflabs_prod.customers "
          + " WHERE customer_id = ? AND license_number = ?";

    /** Transaction-local (is_local = true) so the provenance GUC never leaks onto another pooled connection. */
    private static final String SET_SOURCE_SQL = "SELECT set_config('app.balance_source', ?, true)";

    /** The URC store component of each intent's SET clause (empty = column untouched). */
    private static String urcSetClause(Intent intent, BigDecimal delta) {
        return switch (intent) {
            // Adds the full delta with no clamp, so a negative recharge delta could take the store
            // below zero; the balance guard alone limits this row.
            case RECHARGE_GRANT  -> ", unused_recharge_credit = COALESCE(unused_recharge_credit, 0) + ? ";
            case SPEND,
                 RECLAIM         -> ", unused_recharge_credit = GREATEST(0, COALESCE(unused_recharge_credit, 0) + ?) ";
            // A positive neutral or cash delta returns an empty clause, leaving the store
            // untouched; only a negative one drains it.
            case NEUTRAL,
                 CASH_TOPUP      -> delta.signum() < 0
                    ? ", unused_recharge_credit = GREATEST(0, COALESCE(unused_recharge_credit, 0) + ?) " : "";
        };
    }

    /** Does {@code apply} bind the additional {@code unused_recharge_credit} parameter? It does
     *  exactly when {@link #urcSetClause} moves the store. */
    private static boolean bindsUrcDelta(Intent intent, BigDecimal delta) {
        // Derived from the clause itself so the placeholder count and the bound parameters cannot
        // drift apart when a new intent is added.
        return !urcSetClause(intent, delta).isEmpty();
    }

    private final JdbcTemplate jdbcTemplate;

    public CustomerBalanceWriter(JdbcTemplate jdbcTemplate) {
        if (jdbcTemplate == null) {
            throw new IllegalArgumentException("jdbcTemplate is required");
        }
        this.jdbcTemplate = jdbcTemplate;
    }

    /** {@link #apply(Long, String, BigDecimal, String, Intent)} with {@link Intent#NEUTRAL}. */
    public Result apply(Long customerId, String licenseNumber, BigDecimal delta, String source) {
        return apply(customerId, licenseNumber, delta, source, Intent.NEUTRAL);
    }

    /**
     * Applies {@code delta} (positive top-up, negative spend, zero read-only) to
     * {@code customer_balance} for {@code (customerId, licenseNumber)} and moves the
     * {@code unused_recharge_credit} store by the customer-scoped {@code intent} (see {@link
     * Intent}). A {@code null} intent is treated as {@link Intent#NEUTRAL}.
     *
     * <p>{@code source} is recorded as the {@code app.balance_source} GUC inside the same
     * transaction. Pass {@code null}/blank to leave the GUC untouched.</p>
     *
     * <p>Never throws for a balance outcome — see {@link Outcome}; missing inputs or a DB
     * failure surface as {@link Outcome#FAILED}.</p>
     */
    public Result apply(Long customerId, String licenseNumber, BigDecimal delta, String source, Intent intent) {
        if (customerId == null || licenseNumber == null || licenseNumber.isBlank() || delta == null) {
            logger.error("Balance change rejected: customerId, licenseNumber and delta are all required "
                       + "(customerId={}, licenseNumber={}, delta={})", customerId, licenseNumber, delta);
            return new Result(Outcome.FAILED, null);
        }
        Intent effectiveIntent = intent == null ? Intent.NEUTRAL : intent;
        // A zero delta skips the transaction and the source GUC entirely, so no provenance is
        // recorded and updated_at is not bumped.
        try {
            if (delta.signum() == 0) {
                // Read-only resolution; no write. A failed read is caught below and surfaces as
                // FAILED; only a missing row is NOT_FOUND.
                BigDecimal balance = jdbcTemplate.execute((Connection conn) -> readBalance(conn, customerId, licenseNumber));
                return balance == null
                        ? new Result(Outcome.NOT_FOUND, null)
                        : new Result(Outcome.APPLIED, balance);
            }
            // execute hands one pooled connection to the callback, which the transaction-local GUC
            // needs to be visible to the UPDATE.
            return jdbcTemplate.execute((Connection conn) -> applyInTransaction(conn, customerId, licenseNumber, delta, source, effectiveIntent));
        } catch (Exception ex) {
            logger.error("Balance change failed for customer {} (delta {}, source {}, intent {})",
                    customerId, delta, source, effectiveIntent, ex);
            return new Result(Outcome.FAILED, null);
        }
    }

    private Result applyInTransaction(Connection conn, Long customerId, String licenseNumber, BigDecimal delta, String source, Intent intent) throws SQLException {
        // A connection already outside auto-commit belongs to a caller's transaction; this method
        // then neither commits nor rolls back, and the caller owns durability.
        boolean ownTransaction = conn.getAutoCommit();
        if (ownTransaction) {
            conn.setAutoCommit(false);
        }
        try {
            // Must run before the UPDATE on the same transaction, otherwise the provenance GUC is
            // not set when the customers row changes.
            if (source != null && !source.isBlank()) {
                try (PreparedStatement set = conn.prepareStatement(SET_SOURCE_SQL)) {
                    set.setString(1, source);
                    set.execute();
                }
            }
            // The guarded UPDATE: the WHERE keeps the post-delta balance non-negative, so a
            // would-be-negative result touches zero rows instead of corrupting the balance.
            // The URC store clause (when the intent moves it) is bound second, before the scope.
            String sql = APPLY_DELTA_SQL_TEMPLATE.replace("{URC}", urcSetClause(intent, delta));
            boolean bindUrc = bindsUrcDelta(intent, delta);
            int rowsAffected;
            try (PreparedStatement update = conn.prepareStatement(sql)) {
                // Bind order must follow placeholder order: balance delta, optional store delta,
                // customer id, license number, guard delta.
                int p = 1;
                update.setBigDecimal(p++, delta); // customer_balance delta
                if (bindUrc) {
                    update.setBigDecimal(p++, delta); // unused_recharge_credit delta
                }
                update.setLong(p++, customerId);
                update.setString(p++, licenseNumber);
                // Same delta bound twice, so a balance of 20 with delta -30 fails 20 + -30 >= 0
                // and matches zero rows.
                update.setBigDecimal(p, delta); // guard: balance + delta >= 0
                rowsAffected = update.executeUpdate();
            }
            Result result;
            if (rowsAffected > 0) {
                // Re-read on the same connection, so it sees this transaction's uncommitted write.
                result = new Result(Outcome.APPLIED, readBalance(conn, customerId, licenseNumber));
            } else {
                // Zero rows does not distinguish a missing customer from a rejected guard; a
                // second read tells them apart.
                result = classifyNoOp(conn, customerId, licenseNumber, delta);
            }
            if (ownTransaction) {
                // Commits even for INSUFFICIENT_FUNDS and NOT_FOUND; nothing was written, but the
                // GUC set belongs to the same transaction.
                conn.commit();
            }
            // Log once, after the outcome is durable (committed on the own-txn path).
            if (result.isApplied()) {
                logger.info("Balance change applied: customer={} tenant={} delta={} after={} source={}",
                        customerId, licenseNumber, delta, result.balanceAfter(), source);
            } else {
                logger.warn("Balance change not applied ({}): customer={} tenant={} delta={} source={}",
                        result.outcome(), customerId, licenseNumber, delta, source);
            }
            return result;
        } catch (Exception ex) {
            if (ownTransaction) {
                conn.rollback();
            }
            // Rethrown to apply, which logs it and maps it to FAILED.
            throw ex;
        } finally {
            if (ownTransaction) {
                // Restores auto-commit before the connection goes back to the pool, even after a
                // failure.
                conn.setAutoCommit(true);
            }
        }
    }

    /** UPDATE matched nothing: distinguish "negative-balance guard rejected it" from "no such customer". */
    private Result classifyNoOp(Connection conn, Long customerId, String licenseNumber, BigDecimal delta) throws SQLException {
        BigDecimal current = readBalance(conn, customerId, licenseNumber);
        if (current == null) {
            return new Result(Outcome.NOT_FOUND, null);
        }
        // Row exists but the guarded UPDATE rejected it: a negative delta means it would
        // overdraw; any other rejection is reported as a failure.
        return new Result(delta.signum() < 0 ? Outcome.INSUFFICIENT_FUNDS : Outcome.FAILED, current);
    }

    /** Reads {@code customer_balance}; {@code null} when no row matches the scope. */
    private BigDecimal readBalance(Connection conn, Long customerId, String licenseNumber) throws SQLException {
        try (PreparedStatement read = conn.prepareStatement(READ_BALANCE_SQL)) {
            read.setLong(1, customerId);
            read.setString(2, licenseNumber);
            try (ResultSet rs = read.executeQuery()) {
                // COALESCE makes a row with a null balance read as 0, so null here only ever means
                // no row matched.
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        }
    }

    /**
     * Read-only balance resolution. Returns {@code null} when an input is missing, the customer
     * row does not exist, or the read itself fails.
     */
    public BigDecimal readBalance(Long customerId, String licenseNumber) {
        // Mirrors the write path's input check so a missing scope never runs a query.
        if (customerId == null || licenseNumber == null || licenseNumber.isBlank()) {
            return null;
        }
        try {
            return jdbcTemplate.query(READ_BALANCE_SQL,
                    (ResultSet rs) -> rs.next() ? rs.getBigDecimal(1) : null,
                    customerId, licenseNumber);
        } catch (Exception ex) {
            logger.error("Could not read balance for customer {} (tenant {})", customerId, licenseNumber, ex);
            return null;
        }
    }
}
