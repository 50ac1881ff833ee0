/*
 * Folds ordered schema changes into an in-memory map of tables and a list of foreign keys, one
 * migration per apply call. Each change is first checked against the tables present, and edits
 * aimed at a missing table are logged to skipped rather than applied. Applied edits replace the
 * affected DatabaseTable with a copy. The local note helper then appends a history entry unless
 * the same migration created the table. Migrations must be fed oldest first, since each step reads
 * the state the earlier calls left, and tables() and keys() then return snapshots.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseChange
import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable

/**
 * Replays migrations in order and yields the schema as of the newest one.
 *
 * Every [DatabaseTable] records the migration that introduced it, and each later edit
 * appends a [com.altatix.client.response.DatabaseChange] to the table it touched.
 */
class SchemaReplay {
    /**
     * Keyed by table id; the linked map keeps creation order, which tables() returns.
     */
    private val tables = linkedMapOf<String, DatabaseTable>()
    /**
     * Foreign keys from all applied migrations, each tagged with its declaring file; drops and
     * renames of tables and columns prune or rewrite this list.
     */
    private val keys = mutableListOf<Key>()

    /** Tables removed by a drop. */
    val dropped = mutableListOf<String>()

    /** Edits aimed at a table that does not exist, as `table (file:line)`. */
    val skipped = mutableListOf<String>()

    /**
     * migration is stamped on newly created tables and on each recorded change; file is stored on
     * keys and shortened to its last path segment in skipped entries.
     */
    fun apply(file: String, migration: Int, changes: List<SchemaChange>) {
        fun note(table: String, line: Int, text: String) {
            // A missing table yields no note, so it can safely follow a change that did nothing.
            val current = tables[table] ?: return
            // Edits made by the migration that created the table are not recorded.
            if (current.migration != migration) {
                tables[table] = current.copy(
                    changes = current.changes + DatabaseChange(migration, file, line, text),
                )
            }
        }

        // Applies edit only when the table exists; otherwise the map is left untouched.
        fun change(table: String, edit: (DatabaseTable) -> DatabaseTable) {
            val current = tables[table] ?: return
            tables[table] = edit(current)
        }

        for (change in changes) {
            // Null only for CreateTable, which therefore bypasses the existence check below.
            val target = change.table()
            if (target != null && target !in tables) {
                // A change to a table that does not exist cannot be applied.
                // Dropping such a table is not reported.
                if (change !is SchemaChange.DropTable) {
                    skipped += "$target (${file.substringAfterLast('/')}:${change.line})"
                }
                continue
            }
            when (change) {
                is SchemaChange.CreateTable -> {
                    // A second create of an existing id is ignored, including the keys it
                    // declares.
                    if (change.table.id !in tables) {
                        // The migration number comes from the apply call, so note can later tell
                        // edits made in the creating migration apart.
                        tables[change.table.id] = change.table.copy(migration = migration)
                        keys += change.keys.map { Key(it, file) }
                    }
                }

                is SchemaChange.DropTable -> {
                    // remove returns null when the table is already gone, so nothing is logged and
                    // the keys stay.
                    if (tables.remove(change.table) != null) {
                        dropped += change.table
                        // Keys in either direction are removed, so no remaining key names the
                        // dropped table.
                        keys.removeAll {
                            it.key.from == change.table || it.key.target == change.table
                        }
                    }
                }

                is SchemaChange.RenameTable -> {
                    val table = tables[change.table] ?: continue
                    // The map key is the lowercased new name while name keeps the given spelling;
                    // "Orders" becomes id "orders".
                    val newId = change.to.lowercase()
                    // The rename entry is appended directly rather than through note, so it is
                    // kept even when this migration created the table.
                    val renamed = table.copy(
                        id = newId,
                        name = change.to,
                        changes = table.changes + DatabaseChange(
                            migration, file, change.line, "Renamed from ${table.name}",
                        ),
                    )
                    // Rebuild the map so the renamed table keeps its position.
                    val entries = tables.entries.map { (k, v) ->
                        if (k == change.table) newId to renamed else k to v
                    }
                    // With tables a, b, c and b renamed to x, entries holds a, x, c; a plain
                    // remove and put would give a, c, x.
                    tables.clear()
                    tables.putAll(entries)
                    // Both ends of every key are rewritten, so keys into and out of the renamed
                    // table follow the new id.
                    keys.replaceAll { key ->
                        key.copy(
                            key = key.key.copy(
                                from = if (key.key.from == change.table) newId else key.key.from,
                                target = if (key.key.target == change.table) newId else key.key.target,
                            ),
                        )
                    }
                }

                is SchemaChange.AddColumn -> {
                    // A column that already exists is left as it is.
                    val existing = tables[change.table] ?: continue
                    // The comparison ignores case, so adding "Email" to a table that has "email"
                    // changes nothing and records no history.
                    if (existing.columns.any { it.name.equals(change.column.name, ignoreCase = true) }) {
                        continue
                    }
                    change(change.table) { table ->
                        table.copy(
                            columns = table.columns + change.column,
                            primaryKey = if (change.column.primaryKey) {
                                // Key column names are stored lowercased, matching how
                                // AddPrimaryKey, DropColumn and RenameColumn compare them.
                                table.primaryKey + change.column.name.lowercase()
                            } else {
                                table.primaryKey
                            },
                        )
                    }
                    note(
                        change.table, change.line,
                        "Added ${change.column.name} ${change.column.type}",
                    )
                }

                is SchemaChange.DropColumn -> {
                    val table = tables[change.table] ?: continue
                    // Dropping an absent column is a silent no-op with no history entry.
                    if (table.columns.none { it.name.equals(change.column, ignoreCase = true) }) continue
                    change(change.table) { t ->
                        t.copy(
                            columns = t.columns.filterNot {
                                it.name.equals(change.column, ignoreCase = true)
                            },
                            primaryKey = t.primaryKey - change.column.lowercase(),
                        )
                    }
                    // Only keys declared on this table whose column list holds the dropped column
                    // are removed; keys from other tables that target it stay.
                    keys.removeAll {
                        it.key.from == change.table && change.column.lowercase() in it.key.columns
                    }
                    note(change.table, change.line, "Dropped ${change.column}")
                }

                is SchemaChange.RenameColumn -> {
                    val table = tables[change.table] ?: continue
                    if (table.columns.none { it.name.equals(change.column, ignoreCase = true) }) continue
                    // The lowercased name goes into key and primary-key lists, while the column
                    // itself takes change.to as written.
                    val newName = change.to.lowercase()
                    change(change.table) { t ->
                        t.copy(
                            columns = t.columns.map {
                                if (it.name.equals(change.column, ignoreCase = true)) it.copy(name = change.to) else it
                            },
                            primaryKey = t.primaryKey.map { if (it == change.column.lowercase()) newName else it },
                        )
                    }
                    // Keys declared on other tables are returned unchanged.
                    keys.replaceAll { key ->
                        if (key.key.from != change.table) {
                            key
                        } else {
                            key.copy(
                                key = key.key.copy(
                                    columns = key.key.columns.map {
                                        if (it == change.column.lowercase()) newName else it
                                    },
                                ),
                            )
                        }
                    }
                    note(change.table, change.line, "Renamed ${change.column} to ${change.to}")
                }

                is SchemaChange.AlterColumn -> {
                    val table = tables[change.table] ?: continue
                    if (table.columns.none { it.name.equals(change.column, ignoreCase = true) }) continue
                    change(change.table) { t ->
                        t.copy(
                            columns = t.columns.map { column ->
                                if (!column.name.equals(change.column, ignoreCase = true)) {
                                    column
                                } else {
                                    column.copy(
                                        type = change.type ?: column.type,
                                        // a primary-key column always stays non-null
                                        nullable = if (column.primaryKey) {
                                            false
                                        } else {
                                            // A null field in the change leaves that attribute as
                                            // it was.
                                            change.nullable ?: column.nullable
                                        },
                                    )
                                }
                            },
                        )
                    }
                    // Lists only the fields that were set; type "text" with nullable false gives
                    // "type text, required", and neither set gives an empty string.
                    val what = listOfNotNull(
                        change.type?.let { "type $it" },
                        change.nullable?.let { if (it) "nullable" else "required" },
                    ).joinToString(", ")
                    note(change.table, change.line, "Changed ${change.column}: $what")
                }

                is SchemaChange.AddPrimaryKey -> {
                    if (change.table !in tables) continue
                    // Replaces the whole key list, stored lowercased. Listed columns become primary
                    // and non-null; the other columns keep their flags.
                    val columns = change.columns.map { it.lowercase() }
                    change(change.table) { table ->
                        table.copy(
                            primaryKey = columns,
                            columns = table.columns.map {
                                // Lowercasing the column name here makes the listed names match
                                // regardless of case.
                                if (it.name.lowercase() in columns) {
                                    it.copy(primaryKey = true, nullable = false)
                                } else {
                                    it
                                }
                            },
                        )
                    }
                    // The note keeps the column names as written, not the lowercased key list.
                    note(change.table, change.line, "Primary key (${change.columns.joinToString()})")
                }

                is SchemaChange.AddForeignKey -> {
                    // Only the declaring table must exist; the target table is not checked.
                    if (change.key.from !in tables) continue
                    keys += Key(change.key, file)
                    note(
                        change.key.from,
                        change.line,
                        "Foreign key (${change.key.columns.joinToString()}) → ${change.key.target}",
                    )
                }

                is SchemaChange.DropConstraint -> {
                    // Only foreign keys are tracked, so dropping any other named constraint
                    // removes nothing and records no note.
                    val removed = keys.removeAll {
                        it.key.from == change.table && it.key.name == change.name
                    }
                    if (removed) {
                        note(change.table, change.line, "Dropped foreign key ${change.name}")
                    }
                }
            }
        }
    }

    /**
     * Names the table a change must find in the map before it can be applied; for AddForeignKey
     * that is the declaring table.
     */
    private fun SchemaChange.table(): String? = when (this) {
        is SchemaChange.CreateTable -> null

        is SchemaChange.AddForeignKey -> key.from

        is SchemaChange.DropTable -> table

        is SchemaChange.RenameTable -> table

        is SchemaChange.AddColumn -> table

        is SchemaChange.DropColumn -> table

        is SchemaChange.RenameColumn -> table

        is SchemaChange.AlterColumn -> table

        is SchemaChange.AddPrimaryKey -> table

        is SchemaChange.DropConstraint -> table
    }

    /**
     * Returns a new list in map order, so later apply calls do not alter lists already handed out.
     */
    fun tables(): List<DatabaseTable> = tables.values.toList()

    /**
     * A new list, so callers cannot add to or remove from the internal one.
     */
    fun keys(): List<Key> = keys.toList()

    /**
     * Pairs a foreign key with the migration file that declared it, and the file stays attached
     * through later table and column renames.
     */
    data class Key(val key: ForeignKey, val file: String)
}
