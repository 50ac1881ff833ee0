package com.altatix.diagram.schema.migration

/**
 * Decides which SQL files are migrations and in what order they should be applied.
 * [FileNameMigrationOrder] covers plain dated filenames; [FlywayMigrationOrder] implements
 * Flyway's `V`/`U`/`R` naming.
 */
public interface MigrationOrder {

    /** True when [file] should be replayed as a migration. */
    public fun isMigration(file: String): Boolean

    /** [files] sorted into the order they should be applied. */
    public fun order(files: List<String>): List<String>
}
