package com.zenlaren.db.initializer;

import com.zenlaren.db.initializer.properties.DbAppRealm;
import com.zenlaren.db.initializer.properties.DbM2mRealm;
import com.zenlaren.db.initializer.properties.DbRealm;
import com.zenlaren.db.initializer.properties.DbSiteRealm;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;

/**
 * The type Db initializer.
 */
@SpringBootApplication
public class DbInitializer implements CommandLineRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbInitializer.class);

    private DbRealm appProperties;
    private DbRealm siteProperties;
    private DbRealm m2mProperties;

    /**
     * Instantiates a new Db initializer.
     *
     * @param appProperties  the app properties
     * @param siteProperties the site properties
     * @param m2mProperties  the m 2 m properties
     */
    @Autowired
    public DbInitializer(DbAppRealm appProperties, DbSiteRealm siteProperties, DbM2mRealm m2mProperties) {
        this.appProperties = appProperties;
        this.siteProperties = siteProperties;
        this.m2mProperties = m2mProperties;
    }

    /**
     * The entry point of application.
     *
     * @param args the input arguments
     */
    public static void main(String[] args) {
        // No web server is started. The migrations run as bean init methods during context
        // startup, and run() is called only afterwards.
        new SpringApplicationBuilder(DbInitializer.class)
                .web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF)
                .run(args);
    }

    /**
     * Loads the placeholder values from the file named by the postgres.jdbc.properties system property.
     *
     * @return the properties configurer
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertiesConfigurer() {
        // Static because this is a BeanFactoryPostProcessor. It must exist before this
        // configuration class so the ${...} placeholders in the realm setters get resolved.
        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        // The postgres.jdbc.properties system property must name a file path; no default location
        // is given.
        configurer.setLocation(new FileSystemResource(System.getProperty("postgres.jdbc.properties")));
        // An unresolved key is left as the literal ${...} text instead of failing startup, so the
        // error shows up later, for example as a bad JDBC URL.
        configurer.setIgnoreUnresolvablePlaceholders(true);
        return configurer;
    }

    @Override
    public void run(String... strings) {
        // Reached only after every migration bean's init method has returned; a failed migration
        // aborts startup before this point.
        LOGGER.info("Flyway execution completed.");
    }

    /**
     * Flyway instance for app schema
     *
     * @return the postgres migration
     * @throws PropertyVetoException the property veto exception
     */
    @Bean(initMethod = "repairAndMigrate")
    public PostgresMigration flywayApp() throws PropertyVetoException {
        PostgresMigration app = new PostgresMigration();
        app.setLocations("classpath:/app");
        // Inside this configuration class the call returns the appDatasource singleton, so this
        // pool is the one closed on shutdown.
        app.setDataSource(appDatasource());
        app.setValidateOnMigrate(true);
        app.setSchemas(appProperties.getSchema());
        return app;
    }

    /**
     * Flyway instance for site schema
     *
     * @return the postgres migration
     * @throws PropertyVetoException the property veto exception
     */
    @Bean(initMethod = "repairAndMigrate")
    public PostgresMigration flywaySite() throws PropertyVetoException {
        PostgresMigration site = new PostgresMigration();
        site.setLocations("classpath:/site");
        site.setDataSource(siteDatasource());
        site.setValidateOnMigrate(true);
        site.setSchemas(siteProperties.getSchema());
        return site;
    }

    /**
     * Flyway instance for m2m schema
     *
     * @return the postgres migration
     * @throws PropertyVetoException the property veto exception
     */
    @Bean(initMethod = "repairAndMigrate")
    public PostgresMigration flywayM2m() throws PropertyVetoException {
        PostgresMigration m2m = new PostgresMigration();
        m2m.setLocations("classpath:/m2m");
        m2m.setDataSource(m2mDatasource());
        m2m.setValidateOnMigrate(true);
        m2m.setSchemas(m2mProperties.getSchema());
        return m2m;
    }

    /**
     * Configure app schema datasource.
     *
     * @return the combo pooled data source
     * @throws PropertyVetoException the property veto exception
     */
    @Bean(destroyMethod = "close")
    public ComboPooledDataSource appDatasource() throws PropertyVetoException {
        return configureDatasource(appProperties);
    }

    /**
     * Configure site schema datasource.
     *
     * @return the combo pooled data source
     * @throws PropertyVetoException the property veto exception
     */
    @Bean(destroyMethod = "close")
    public ComboPooledDataSource siteDatasource() throws PropertyVetoException {
        return configureDatasource(siteProperties);
    }

    /**
     * Configure m 2 m datasource.
     *
     * @return the combo pooled data source
     * @throws PropertyVetoException the property veto exception
     */
    @Bean(destroyMethod = "close")
    public ComboPooledDataSource m2mDatasource() throws PropertyVetoException {
        return configureDatasource(m2mProperties);
    }

    private ComboPooledDataSource configureDatasource(DbRealm properties) throws PropertyVetoException {
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        dataSource.setDriverClass(properties.getDriverClassName()); //loads the jdbc driver
        dataSource.setJdbcUrl(properties.getUrl());
        dataSource.setUser(properties.getUsername());

        // This is a JVM system property, not an environment variable. When it is set, it overrides
        // the password of all three realms.
        String ophubPassword = System.getProperty("OPHUB_POSTGRES_PASSWORD");
        if (ophubPassword != null) {
            dataSource.setPassword(ophubPassword);
        } else {
            dataSource.setPassword(properties.getPassword());
        }

        // Sizes are per pool. Three pools open 3 × 20 = 60 connections at startup and can grow in
        // steps of 5 up to 3 × 130 = 390.
        dataSource.setAcquireIncrement(5);
        // Times are in seconds. Idle connections are dropped after 3600 (1 h) and tested every 60.
        // Connections above the minimum of 20 are closed after 300 idle.
        dataSource.setMaxIdleTime(3600);
        dataSource.setIdleConnectionTestPeriod(60);
        dataSource.setMaxPoolSize(130);
        dataSource.setInitialPoolSize(20);
        dataSource.setMinPoolSize(20);
        dataSource.setMaxStatements(100);
        dataSource.setMaxIdleTimeExcessConnections(300);
        dataSource.setNumHelperThreads(6);
        // A connection checked out for over 3600 s (1 h) is destroyed, so a migration holding one
        // longer loses it.
        dataSource.setUnreturnedConnectionTimeout(3600);
        return dataSource;
    }
}
