/*
 * Common view of one realm's connection settings, which lets DbInitializer.configureDatasource
 * build a pool from the app, site or m2m realm alike.
 */
package com.zenlaren.db.initializer.properties;

public interface DbRealm {
    String getUrl();
    void setUrl(String url);
    String getDriverClassName();
    void setDriverClassName(String driverClassName);
    String getDatabase();
    void setDatabase(String database);
    String getUsername();
    void setUsername(String username);
    String getPassword();
    void setPassword(String password);
    String getSchema();
    void setSchema(String schema);
}
