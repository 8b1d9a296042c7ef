/*
 * Tests CustomerBalanceWriter.apply against two seeded customers and checks each Result, its
 * outcome and resulting balance, together with the stored columns. This means a refused change
 * must leave its row exactly as it was.
 */
package com.bramelia.common.tenant.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bramelia.common.tenant.TestDatabase;
import com.bramelia.common.tenant.money.CustomerBalanceWriter.Intent;
import com.bramelia.common.tenant.money.CustomerBalanceWriter.Outcome;
import com.bramelia.common.tenant.money.CustomerBalanceWriter.Result;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class CustomerBalanceWriterTest {

    private JdbcTemplate jdbc;
    private CustomerBalanceWriter writer;

    @BeforeEach
    void setUp() {
        jdbc = TestDatabase.fresh();
        writer = new CustomerBalanceWriter(jdbc);
        // Customer 1 on LIC-1 has 50.00 with 30.00 unused recharge credit; customer 2 on LIC-2 has
        // 10.00 and no credit.
        jdbc.update("INSERT INTO fflabs_prod.customers (customer_id, license_number, customer_balance, unused_recharge_credit) "
                + "VALUES (1, 'LIC-1', 50.00, 30.00), (2, 'LIC-2', 10.00, NULL)");
    }

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    private BigDecimal column(String column) {
        // The column name is concatenated into the SQL, so only the fixed names used in these
        // tests are passed in.
        return jdbc.queryForObject("SELECT " + column + " FROM fflabs_prod.customers WHERE customer_id = 1", BigDecimal.class);
    }

    @Test
    void appliesTopUpsAndSpends() {
        // 50.00 + 25 gives 75.00 through the call form without an intent, then a SPEND of -30
        // gives 45.00, which is also what the table now holds.
        assertEquals(new Result(Outcome.APPLIED, d("75.00")), writer.apply(1L, "LIC-1", d("25"), "TOPUP"));
        assertEquals(new Result(Outcome.APPLIED, d("45.00")), writer.apply(1L, "LIC-1", d("-30"), "GAME", Intent.SPEND));
        assertEquals(d("45.00"), column("customer_balance"));
    }

    @Test
    void refusedChangesWriteNothing() {
        // -50.01 is one cent beyond 50.00, so nothing is written and the unchanged balance is
        // reported.
        assertEquals(new Result(Outcome.INSUFFICIENT_FUNDS, d("50.00")), writer.apply(1L, "LIC-1", d("-50.01"), "GAME"));
        assertEquals(d("50.00"), column("customer_balance"));
        assertEquals(new Result(Outcome.NOT_FOUND, null), writer.apply(9L, "LIC-1", d("5"), "TOPUP"));
        // Customer 2 exists but belongs to LIC-2, so asking under LIC-1 is NOT_FOUND just like a
        // missing id.
        assertEquals(new Result(Outcome.NOT_FOUND, null), writer.apply(2L, "LIC-1", d("5"), "TOPUP"));
        assertEquals(d("10.00"), jdbc.queryForObject("SELECT customer_balance FROM fflabs_prod.customers WHERE customer_id = 2",
                BigDecimal.class));
    }

    @Test
    void intentsMoveTheUnusedRechargeCredit() {
        // Credit trace: a RECHARGE_GRANT of 20 raises 30 to 50, a NEUTRAL 10 leaves it, and a
        // SPEND of 60 takes it to 0.00 rather than -10. The balance goes 50, 70, 80, 20.
        writer.apply(1L, "LIC-1", d("20"), "RECHARGE", Intent.RECHARGE_GRANT);
        assertEquals(d("50.00"), column("unused_recharge_credit"));
        writer.apply(1L, "LIC-1", d("10"), "ADJUST", Intent.NEUTRAL);
        assertEquals(d("50.00"), column("unused_recharge_credit"));
        writer.apply(1L, "LIC-1", d("-60"), "GAME", Intent.SPEND);
        assertEquals(d("0.00"), column("unused_recharge_credit"));
        assertEquals(d("20.00"), column("customer_balance"));
    }

    @Test
    void zeroDeltaReads() throws Exception {
        // A zero delta only reads: it returns the current balance for the right licence and
        // NOT_FOUND for the wrong one.
        assertEquals(new Result(Outcome.APPLIED, d("50.00")), writer.apply(1L, "LIC-1", BigDecimal.ZERO, null));
        assertEquals(new Result(Outcome.NOT_FOUND, null), writer.apply(1L, "LIC-2", BigDecimal.ZERO, null));

        // A failing read is a DB failure, not a missing customer: drop the table in a transaction
        // that is rolled back afterwards.
        try (Connection conn = TestDatabase.dataSource().getConnection()) {
            // The drop is kept inside an open transaction, so it never reaches other sessions.
            conn.setAutoCommit(false);
            try {
                conn.createStatement().execute("DROP TABLE fflabs_prod.customers");
                // suppressClose keeps the writer's template from closing this connection, so it
                // sees the dropped table and the rollback can still run.
                CustomerBalanceWriter noTable = new CustomerBalanceWriter(new JdbcTemplate(new SingleConnectionDataSource(conn, true)));
                assertEquals(new Result(Outcome.FAILED, null), noTable.apply(1L, "LIC-1", BigDecimal.ZERO, null));
            } finally {
                conn.rollback();
            }
        }
    }

    @Test
    void missingInputsFail() {
        // A null customer id, a blank licence or a null delta each give FAILED, and readBalance
        // with a null licence gives null.
        assertEquals(Outcome.FAILED, writer.apply(null, "LIC-1", d("1"), null).outcome());
        assertEquals(Outcome.FAILED, writer.apply(1L, " ", d("1"), null).outcome());
        assertEquals(Outcome.FAILED, writer.apply(1L, "LIC-1", null, null).outcome());
        assertNull(writer.readBalance(1L, null));
    }
}
