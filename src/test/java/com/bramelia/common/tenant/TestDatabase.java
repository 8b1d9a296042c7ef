/*
 * Provides tests with a PostgreSQL DataSource whose URL, user and password come from a system
 * property, else an environment variable, else a local default. fresh() runs the library's shipped
 * schema script and then truncates its tables with identity reset, so every caller starts on empty
 * tables and restarted sequences.
 */
package com.bramelia.common.tenant;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/** The tests' PostgreSQL: the shipped schema loaded, every table emptied. */
public final class TestDatabase {

    private TestDatabase() {}

    public static DataSource dataSource() {
        // Each call builds a new DriverManagerDataSource, which opens an unpooled connection per
        // request, so a test's own connection is a session separate from fresh()'s template.
        return new DriverManagerDataSource(
                setting("test.db.url", "TEST_DB_URL", "jdbc:postgresql://localhost:5432/test"),
                setting("test.db.user", "TEST_DB_USER", "postgres"),
                setting("test.db.password", "TEST_DB_PASSWORD", ""));
    }

    /** Loads the schema file that ships with the library and empties its tables. */
    public static JdbcTemplate fresh() {
        DataSource ds = dataSource();
        new ResourceDatabasePopulator(new ClassPathResource("db/fflabs_prod.sql")).execute(ds);
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        // Truncating after the script leaves each listed table empty whatever earlier tests wrote;
        // RESTART IDENTITY keeps generated ids independent of earlier runs.
        jdbc.execute("TRUNCATE fflabs_prod.users, fflabs_prod.license_users, fflabs_prod.license_management, "
                + "fflabs_prod.customers, fflabs_prod.tax_profiles, fflabs_prod.printer_configuration, "
                + "fflabs_prod.game_transactions, fflabs_prod.gst_ledger RESTART IDENTITY");
        return jdbc;
    }

    private static String setting(String property, String env, String fallback) {
        // The environment value is the default for the property lookup, so the property wins, then
        // the variable, and null means neither is set.
        String v = System.getProperty(property, System.getenv(env));
        return v == null ? fallback : v;
    }
}
