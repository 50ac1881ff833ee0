package com.altatix.diagram.schema.migration

/**
 * Orders migrations by filename. Covers plain numbered or dated layouts (`01-create-users.sql`,
 * `20240101-add-orders.sql`): any `.sql` file whose name starts with a number (optionally after
 * `V`) or contains an eight-digit date, sorted by name.
 */
public class FileNameMigrationOrder : MigrationOrder {

    /**
     * The leading start-or-slash anchor makes names match from a path-segment boundary, and `.sql`
     * is case-insensitive.
     */
    private val named = Regex(
        """(^|/)(V?\d+[-_].*|.*\d{8}.*)\.sql$""",
        RegexOption.IGNORE_CASE,
    )

    override fun isMigration(file: String): Boolean = named.containsMatchIn(file)

    /**
     * This is a plain string sort, so `10-x.sql` precedes `2-x.sql` unless numbers are
     * zero-padded.
     */
    override fun order(files: List<String>): List<String> = files.sorted()
}
