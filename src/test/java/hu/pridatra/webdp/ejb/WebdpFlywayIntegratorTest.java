/*
 * Runs the Flyway integrator against separate in-memory H2 databases and checks the tables and
 * history rows the migrations leave. integrate builds the data source, sets the settings as system
 * properties and loads the integrator and a Hibernate connection provider in a fresh class loader.
 * It then calls the integrator with a proxy service registry that hands back that provider, and
 * returns the data source. Each test then queries that same database. The properties and the
 * thread's context class loader are restored whatever happens.
 */
package hu.pridatra.webdp.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * WebdpFlywayIntegrator reads its settings once per class loader, and the shared container has
 * already built its session factory with migrations off. Each test therefore loads the integrator
 * afresh in its own class loader, with the settings given as system properties (scope flyway), and
 * runs it as Hibernate does on a separate H2 database.
 */
public class WebdpFlywayIntegratorTest {

    /**
     * Every settings key gets the prefix "flyway_" as a system property. For example, the key
     * "flyway_webdp_enabled" becomes the property "flyway_flyway_webdp_enabled". The returned data
     * source points at the database the migrations ran on.
     */
    private static DataSource integrate(String database, Map<String, String> settings) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes. Without it, the tables written during integration would be gone when the test
        // opens its own connection.
        dataSource.setURL("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        List<URL> urls = new ArrayList<URL>();
        // Surefire's test class path is used when that property is set, and the JVM class path
        // otherwise.
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The parent is the system loader's parent, so the integrator and Hibernate classes are
        // loaded again from these URLs rather than taken from the copies already loaded.
        // Try-with-resources closes the loader afterwards.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                // The properties are set before the integrator class is loaded through the new
                // loader, because it reads its settings once per loader.
                System.setProperty("flyway_" + setting.getKey(), setting.getValue());
            }
            // Anything looked up through the thread's context class loader during integration
            // resolves in the new loader; the finally block puts the previous one back.
            Thread.currentThread().setContextClassLoader(loader);
            Object integrator = loader.loadClass(WebdpFlywayIntegrator.class.getName()).getConstructor().newInstance();
            // The connection provider comes from the same loader so that its type matches the
            // Hibernate classes the integrator sees.
            final Object connectionProvider = loader.loadClass("org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl").getConstructor().newInstance();
            // setDataSource is called reflectively, because the provider's class belongs to the
            // other loader and cannot be named here.
            connectionProvider.getClass().getMethod("setDataSource", DataSource.class).invoke(connectionProvider, dataSource);
            Class<?> registryType = loader.loadClass("org.hibernate.service.spi.SessionFactoryServiceRegistry");
            // Every getService call returns the connection provider, whatever service it asks for.
            // Every other method returns null.
            Object registry = Proxy.newProxyInstance(loader, new Class<?>[] {registryType}, (proxy, method, args) -> "getService".equals(method.getName()) ? connectionProvider : null);
            for (Method method : integrator.getClass().getMethods()) {
                // Only the integrate overload whose third parameter is the session factory service
                // registry is invoked; the first two arguments are passed as null.
                if ("integrate".equals(method.getName()) && method.getParameterTypes()[2] == registryType) {
                    method.invoke(integrator, null, null, registry);
                }
            }
        } finally {
            // This cleanup runs even when integration throws, so later tests never see leftover
            // flyway properties or a foreign context loader.
            Thread.currentThread().setContextClassLoader(previous);
            for (String key : settings.keySet()) {
                System.clearProperty("flyway_" + key);
            }
        }
        return dataSource;
    }

    /**
     * These are the shared settings for the webdp migration set, which targets schema PUBLIC. The
     * TreeMap keeps the keys sorted, so properties are set in a fixed order.
     */
    private static Map<String, String> webdpMigration() {
        Map<String, String> settings = new TreeMap<String, String>();
        settings.put("flyway_webdp_enabled", "true");
        settings.put("flyway_webdp_baselineOnMigrate", "true");
        settings.put("flyway_webdp_schemas", "PUBLIC");
        settings.put("flyway_webdp_type", "MIGRATE");
        return settings;
    }

    @Test
    public void enabledSetsMigrateEachIntoItsOwnHistoryTable() throws Exception {
        Map<String, String> settings = webdpMigration();
        // A second, independent migration set with its own script location, migrating the same
        // schema.
        settings.put("flyway_business_project_enabled", "true");
        settings.put("flyway_business_project_baselineOnMigrate", "true");
        settings.put("flyway_business_project_schemas", "PUBLIC");
        settings.put("flyway_business_project_locations", "classpath:flywaybusiness");
        settings.put("flyway_business_project_type", "MIGRATE");
        DataSource dataSource = integrate("jobsflyway1", settings);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The first set's script creates JOBS_FLYWAY with one row.
            ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM JOBS_FLYWAY");
            rows.next();
            assertEquals(1, rows.getInt(1));
            // Each set records its applied script in its own history table: version 1 in
            // wdp_schema_version, and below it version 2 in business_schema_version.
            rows = statement.executeQuery("SELECT \"script\" FROM \"wdp_schema_version\" WHERE \"success\" = TRUE AND \"version\" = '1'");
            rows.next();
            assertEquals("V1__jobs_flyway_table.sql", rows.getString(1));
            rows = statement.executeQuery("SELECT \"script\" FROM \"business_schema_version\" WHERE \"success\" = TRUE AND \"version\" = '2'");
            rows.next();
            assertEquals("V2__jobs_business_table.sql", rows.getString(1));
        }
    }

    @Test
    public void aMissingSchemasSettingRunsNoMigration() throws Exception {
        Map<String, String> settings = webdpMigration();
        // With the schemas setting removed, no migration runs, so the history table is never
        // created.
        settings.remove("flyway_webdp_schemas");
        DataSource dataSource = integrate("jobsflyway2", settings);
        try (Connection connection = dataSource.getConnection()) {
            assertFalse(connection.getMetaData().getTables(null, null, "wdp_schema_version", null).next());
        }
    }
}
