package com.bramelia.common.tenant.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs an UPDATE on a tenant DB inside a <b>source-attributed</b> transaction: the
 * {@code app.balance_source} provenance GUC is set (transaction-local) on the same connection
 * before the UPDATE runs.
 *
 * <p>Joins the caller's transaction when the connection is not in auto-commit mode, else opens
 * its own.</p>
 */
public final class LedgerSource {

    private static final Logger logger = LoggerFactory.getLogger(LedgerSource.class);

    /** Transaction-local so the provenance attribution never leaks onto another statement. */
    private static final String SET_SOURCE_SQL = "SELECT set_config('app.balance_source', ?, true)";

    private LedgerSource() {}

    /**
     * Attributes {@code source}, then runs {@code sql} with {@code args} inside one (own or ambient)
     * transaction, returning the affected row count.
     *
     * @param jdbcTemplate the tenant-scoped template
     * @param source       the {@code app.balance_source} value; blank/null skips attribution
     * @param sql          the UPDATE to run
     * @param args         its bind parameters
     */
    public static int attributed(JdbcTemplate jdbcTemplate, String source, String sql, Object... args) {
        // One connection for both statements, because the transaction-local GUC would not reach an
        // UPDATE on another connection.
        return jdbcTemplate.execute((Connection conn) -> runAttributed(conn, source, sql, args));
    }

    private static int runAttributed(Connection conn, String source, String sql, Object... args) throws SQLException {
        // Joins the ambient transaction when auto-commit is already off; only a transaction this
        // method opened is committed or rolled back here.
        boolean ownTransaction = conn.getAutoCommit();
        if (ownTransaction) {
            conn.setAutoCommit(false);
        }
        try {
            // A null or blank source skips attribution, and the UPDATE still runs unattributed.
            if (source != null && !source.isBlank()) {
                try (PreparedStatement set = conn.prepareStatement(SET_SOURCE_SQL)) {
                    set.setString(1, source);
                    set.execute();
                }
            }
            int rows;
            try (PreparedStatement update = conn.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    // Parameters are bound by position in args order with setObject, so the driver
                    // infers each SQL type.
                    update.setObject(i + 1, args[i]);
                }
                rows = update.executeUpdate();
            }
            if (ownTransaction) {
                conn.commit();
            }
            return rows;
        } catch (SQLException ex) {
            if (ownTransaction) {
                try {
                    conn.rollback();
                } catch (SQLException rollbackFailure) {
                    // A rollback failure is logged and not thrown, so the original error is the
                    // one the caller sees.
                    logger.error("Rollback failed after an attributed balance write (source {})", source, rollbackFailure);
                }
            }
            throw ex;
        } finally {
            if (ownTransaction) {
                // Restores auto-commit so the pooled connection returns in its original mode.
                conn.setAutoCommit(true);
            }
        }
    }
}
