/*
 * Tests LedgerSource.attributed, which runs a caller's update under a balance-source label, in two
 * settings. With a plain JdbcTemplate the change must be committed. Inside a caller's open
 * transaction the label must be set as app.balance_source and nothing may commit until the caller
 * decides. Customer 1 starts at 5.00.
 */
package com.bramelia.common.tenant.money;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bramelia.common.tenant.TestDatabase;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class LedgerSourceTest {

    private static final String UPDATE = "UPDATE fflabs_prod.customers SET customer_balance = ? WHERE customer_id = ?";

    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() {
        jdbc = TestDatabase.fresh();
        jdbc.update("INSERT INTO fflabs_prod.customers (customer_id, license_number, customer_balance) VALUES (1, 'LIC-1', 5.00)");
    }

    private BigDecimal balance() {
        return jdbc.queryForObject("SELECT customer_balance FROM fflabs_prod.customers WHERE customer_id = 1", BigDecimal.class);
    }

    @Test
    void commitsInItsOwnTransaction() {
        // One row is updated, and a read through a fresh connection sees 7.00, so the update was
        // committed.
        assertEquals(1, LedgerSource.attributed(jdbc, "ADMIN_FIX", UPDATE, new BigDecimal("7.00"), 1L));
        assertEquals(new BigDecimal("7.00"), balance());
    }

    @Test
    void joinsTheCallersTransactionWithoutCommitting() throws Exception {
        try (Connection conn = TestDatabase.dataSource().getConnection()) {
            conn.setAutoCommit(false);
            // suppressClose keeps the shared connection open so the rollback below can still run
            // on it.
            JdbcTemplate callers = new JdbcTemplate(new SingleConnectionDataSource(conn, true));
            assertEquals(1, LedgerSource.attributed(callers, "ADMIN_FIX", UPDATE, new BigDecimal("9.00"), 1L));
            // current_setting with missing_ok true gives null instead of an error when unset, so a
            // match shows the label was set in this transaction.
            assertEquals("ADMIN_FIX", callers.queryForObject("SELECT current_setting('app.balance_source', true)", String.class));
            conn.rollback();
        }
        // After the caller's rollback the balance is back at 5.00, so attributed did not commit.
        assertEquals(new BigDecimal("5.00"), balance());
    }
}
