/*
 * Holds the connection settings for the site schema. Spring fills each one through a @Value setter
 * from a siteRealm.* key in the file loaded by DbInitializer.propertiesConfigurer, and
 * DbInitializer then reads them to build the site pool and the site Flyway bean.
 */
package com.zenlaren.db.initializer.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The type Site realm properties.
 */
@Component("siteRealm")
public class DbSiteRealm implements DbRealm {
    private String url;
    private String driverClassName;
    private String database;
    private String schema;
    private String username;
    private String password;

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * A key missing from that file is not an error, because unresolvable placeholders are ignored;
     * the setter then receives the placeholder text unchanged.
     */
    @Override
    @Value("${siteRealm.url}")
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    @Override
    @Value("${siteRealm.driverClassName}")
    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    @Value("${siteRealm.database}")
    public void setDatabase(String database) {
        this.database = database;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    @Value("${siteRealm.schema}")
    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    @Value("${siteRealm.username}")
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * DbInitializer uses this only when the OPHUB_POSTGRES_PASSWORD system property is unset.
     */
    @Override
    public String getPassword() {
        return password;
    }

    @Override
    @Value("${siteRealm.password}")
    public void setPassword(String password) {
        this.password = password;
    }
}
