package com.altatix.diagram.schema.migration

import org.flywaydb.core.api.MigrationVersion

/**
 * Orders migrations by Flyway's naming convention, which the [FileNameMigrationOrder] default
 * cannot see:
 *
 * - `V<version>__<description>.sql` — a versioned migration, ordered by its version.
 * - `U<version>__<description>.sql` — an undo script; excluded.
 * - `R__<description>.sql` — a repeatable migration; it has no version and is ordered by description.
 *
 * Repeatables are placed after every versioned migration.
 *
 * Files that match none of these names are delegated to [fallback].
 */
public class FlywayMigrationOrder(
    private val fallback: MigrationOrder = FileNameMigrationOrder(),
) : MigrationOrder {

    private sealed interface Kind
    private data class Versioned(val version: MigrationVersion) : Kind
    private data class Repeatable(val description: String) : Kind
    private data object Undo : Kind

    private fun kind(file: String): Kind? {
        val name = file.substringAfterLast('/')
        if (!name.endsWith(".sql", true)) return null
        val base = name.dropLast(4)
        val sep = base.indexOf("__")
        // Rejects names with no `__` (-1) and names beginning with it (0).
        if (sep < 1) return null
        val prefix = base.substring(0, sep)
        if (prefix == "R") return Repeatable(base.substring(sep + 2))
        val tail = prefix.drop(1)
        // An empty version (`V__x.sql`) or an unknown prefix such as `R1` yields null and goes to
        // the fallback.
        if (!tail.matches(VERSION)) return null
        return when (prefix.first()) {
            'U' -> Undo
            'V' -> Versioned(MigrationVersion.fromVersion(tail.replace('_', '.')))
            else -> null
        }
    }

    override fun isMigration(file: String): Boolean = when (kind(file)) {
        is Versioned, is Repeatable -> true
        Undo -> false
        null -> fallback.isMigration(file)
    }

    override fun order(files: List<String>): List<String> {
        val kinds = files.associateWith { kind(it) }
        val versioned = files.filter { kinds[it] is Versioned }
            .sortedWith(compareBy<String> { (kinds[it] as Versioned).version }.thenBy { it })
        val repeatable = files.filter { kinds[it] is Repeatable }
            .sortedWith(compareBy<String> { (kinds[it] as Repeatable).description }.thenBy { it })
        // Unrecognised files keep the fallback's order and come after all repeatables.
        val rest = fallback.order(files.filter { kinds[it] == null })
        return versioned + repeatable + rest
    }

    private companion object { val VERSION = Regex("""\d+([._]\d+)*""") }
}
