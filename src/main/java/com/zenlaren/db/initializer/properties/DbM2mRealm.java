/*
 * Holds the connection settings for the m2m schema. Spring fills each one through a @Value setter
 * from an m2mRealm.* key in the file loaded by DbInitializer.propertiesConfigurer, and
 * DbInitializer then reads them to build the m2m pool and the m2m Flyway bean.
 */
package com.zenlaren.db.initializer.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The type M 2 m realm properties.
 */
@Component("m2mRealm")
public class DbM2mRealm implements DbRealm {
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
    @Value("${m2mRealm.url}")
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    @Override
    @Value("${m2mRealm.driverClassName}")
    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    @Value("${m2mRealm.database}")
    public void setDatabase(String database) {
        this.database = database;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    @Value("${m2mRealm.schema}")
    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    @Value("${m2mRealm.username}")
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
    @Value("${m2mRealm.password}")
    public void setPassword(String password) {
        this.password = password;
    }
}
