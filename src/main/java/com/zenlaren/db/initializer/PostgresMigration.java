package com.zenlaren.db.initializer;

import org.flywaydb.core.Flyway;

/**
 * Flyway instance that repairs the schema history before migrating.
 */
public class PostgresMigration extends Flyway {

    /**
     * Repair and run migration.
     */
    public void repairAndMigrate() {
        // Repair first so failed entries in the schema history don't block migrate.
        this.repair();
        this.migrate();
    }
}
