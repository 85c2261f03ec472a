/*
 * Integration tests that boot DbInitializer with no web server against a local PostgreSQL database
 * and then inspect the resulting schemas over plain JDBC. Before each test the realm schemas are
 * dropped and a fresh properties file is written, with its path published as a system property for
 * the application to read. tearDown clears that property and the password override so settings
 * from one test cannot leak into the next. Counts come back as strings because count reads the
 * first column with getString.
 */
package com.zenlaren.db.initializer;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts DbInitializer as main does, against the local PostgreSQL database "test".
 */
public class DbInitializerTest {
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Each realm name serves both as the property key prefix and as the schema name, so "app"
     * configures appRealm.* with schema app.
     */
    private static final String[] REALMS = {"app", "site", "m2m"};

    @Before
    public void setUp() throws Exception {
        // CASCADE also removes tables and Flyway history, so every test starts from a first-time
        // startup.
        execute("DROP SCHEMA IF EXISTS app, site, m2m CASCADE");
        File settings = File.createTempFile("postgres.jdbc", ".properties");
        // The file is removed only when the JVM exits, so a failing test still leaves it in place
        // until then.
        settings.deleteOnExit();
        try (FileWriter writer = new FileWriter(settings)) {
            for (String realm : REALMS) {
                String key = realm + "Realm.";
                // Writes six keys per realm; for example, "site" yields siteRealm.url through
                // siteRealm.password, with siteRealm.schema=site.
                writer.write(key + "url=" + URL + "\n" + key + "driverClassName=org.postgresql.Driver\n"
                        + key + "database=test\n" + key + "schema=" + realm + "\n"
                        + key + "username=postgres\n" + key + "password=file-password\n");
            }
        }
        System.setProperty("postgres.jdbc.properties", settings.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("postgres.jdbc.properties");
        System.clearProperty("OPHUB_POSTGRES_PASSWORD");
    }

    @Test
    public void startMigratesEachRealmInItsOwnSchemaOnce() throws Exception {
        // The first start must apply version 1 in every realm, leaving an empty data table and
        // exactly one successful version 1 history row.
        start().close();
        for (String realm : REALMS) {
            assertEquals(realm, "0", count("SELECT count(*) FROM " + realm + "." + table(realm)));
            assertEquals(realm, "1", count("SELECT count(*) FROM " + realm
                    + ".flyway_schema_history WHERE version = ? AND success", "1"));
        }
        // A second start against already-migrated schemas must leave each history table at the two
        // rows asserted below.
        start().close();
        for (String realm : REALMS) {
            assertEquals(realm, "2", count("SELECT count(*) FROM " + realm + ".flyway_schema_history"));
        }
    }

    @Test
    public void startRepairsHistoryBeforeMigrating() throws Exception {
        start().close();
        // A wrong checksum in app and a failed version 2 row in site would both break validation,
        // so the second start passes only if a repair runs before migrating.
        execute("UPDATE app.flyway_schema_history SET checksum = ? WHERE version = ?", 1, "1");
        execute("INSERT INTO site.flyway_schema_history (installed_rank, version, description, type, script,"
                + " checksum, installed_by, execution_time, success) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                3, "2", "broken", "SQL", "V2__broken.sql", 0, "postgres", 0, false);

        start().close();
        assertEquals("0", count("SELECT count(*) FROM app.flyway_schema_history WHERE checksum = ?", 1));
        assertEquals("0", count("SELECT count(*) FROM site.flyway_schema_history WHERE NOT success"));
    }

    @Test
    public void startStopsOnSchemaWithTablesButNoHistory() throws Exception {
        // The schema has a table but no history table, which the startup must reject instead of
        // migrating over it.
        execute("CREATE SCHEMA site; CREATE TABLE site.leftover (id INT)");
        expectStartToFail("non-empty schema");
    }

    @Test
    public void startStopsWithoutSettingsFile() {
        // Without the property no file path reaches the application, and the expected message
        // comes from the null path.
        System.clearProperty("postgres.jdbc.properties");
        expectStartToFail("Path must not be null");
    }

    @Test
    public void passwordPropertyReplacesEachRealmPassword() throws Exception {
        // The property must be set before start so that every realm's datasource bean takes it
        // instead of the file's password.
        System.setProperty("OPHUB_POSTGRES_PASSWORD", "property-password");
        try (ConfigurableApplicationContext context = start()) {
            for (String realm : REALMS) {
                assertEquals(realm, "property-password",
                        context.getBean(realm + "Datasource", ComboPooledDataSource.class).getPassword());
            }
        }
    }

    private static ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(DbInitializer.class).web(WebApplicationType.NONE).run();
    }

    private static void expectStartToFail(String cause) {
        try {
            start().close();
            fail("start succeeded");
        } catch (RuntimeException expected) {
            // Spring wraps startup failures in nested exceptions, so the innermost cause carries
            // the message to check.
            String message = NestedExceptionUtils.getMostSpecificCause(expected).getMessage();
            assertTrue(message, message.contains(cause));
        }
    }

    private static String table(String realm) {
        // Maps a realm to the table its migration creates: app to app_user, site to site, and any
        // other name to device.
        return realm.equals("app") ? "app_user" : realm.equals("site") ? "site" : "device";
    }

    private static void execute(String sql, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "postgres", "");
             PreparedStatement statement = prepare(connection, sql, values)) {
            statement.execute();
        }
    }

    private static String count(String sql, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "postgres", "");
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet result = statement.executeQuery()) {
            // A count(*) query always yields exactly one row, so the result of next() is not
            // checked.
            result.next();
            return result.getString(1);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values)
            throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
