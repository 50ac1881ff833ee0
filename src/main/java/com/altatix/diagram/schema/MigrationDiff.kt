/*
 * Works out what one migration did to a schema, by comparing the table maps replayed before and
 * after it and reading the ordered schema changes and statement effects. tables() sorts every
 * table named by a change or a statement into dropped, created, data, indexed, renamed or changed,
 * adds indexes and row statements to each, and then pulls in neighbouring tables through keys as
 * context. edges() takes that table list and keeps keys whose ends both stay on the diagram.
 * steps() merges changes and effects into one list sorted by line. The two maps built at
 * construction are shared by every method.
 */
package com.altatix.diagram.schema

import com.altatix.client.migration.MigrationIndex
import com.altatix.client.migration.MigrationRows
import com.altatix.client.migration.MigrationStep
import com.altatix.client.migration.MigrationTable
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable

/**
 * Turns the ordered schema changes and the replayed schemas of one migration into what to draw.
 */
internal class MigrationDiff(
    private val before: SchemaReplay,
    private val after: SchemaReplay,
    private val changes: List<SchemaChange>,
    private val effects: List<StatementEffect> = emptyList(),
) {
    /**
     * Keyed by table id; if two tables share an id, associateBy keeps the last one.
     */
    private val was = before.tables().associateBy { it.id }
    private val now = after.tables().associateBy { it.id }

    /** The tables worth drawing, each with what happened to it. */
    fun tables(): List<MigrationTable> {
        // Maps the lowercased new name to the old id, so a renamed table can be found in was;
        // RenameTable("users", to = "Accounts") gives "accounts" to "users".
        val renamedFrom = changes.filterIsInstance<SchemaChange.RenameTable>().associate { it.to.lowercase() to it.table }
        // A LinkedHashSet drops duplicates and keeps the order in which changes first name a
        // table, which sets the drawing order.
        val touched = LinkedHashSet<String>()
        changes.forEach {
            when (it) {
                is SchemaChange.CreateTable -> touched += it.table.id
                is SchemaChange.RenameTable -> touched += it.to.lowercase()
                is SchemaChange.AddForeignKey -> touched += it.key.from
                is SchemaChange.DropTable -> touched += it.table
                is SchemaChange.AddColumn -> touched += it.table
                is SchemaChange.DropColumn -> touched += it.table
                is SchemaChange.RenameColumn -> touched += it.table
                is SchemaChange.AlterColumn -> touched += it.table
                is SchemaChange.AddPrimaryKey -> touched += it.table
                is SchemaChange.DropConstraint -> touched += it.table
            }
        }
        // Tables reached only by row or index statements, as long as they exist on either side.
        val writes = effects.mapNotNull { it.table }.filter { it in now || it in was }

        // Tables named by schema changes come first, then tables reached only by statements;
        // distinct keeps each id once.
        val shown = (touched + writes).distinct().mapNotNull { id ->
            val table = now[id]
            // A renamed table is looked up under its old id, because was is keyed by the ids from
            // before the migration.
            val previous = was[renamedFrom[id] ?: id]
            when {
                table == null && previous != null -> MigrationTable(previous, "dropped")
                // A table on neither side, such as one created and dropped within the same
                // migration, is not drawn.
                table == null -> null
                // This also covers a rename whose old id is missing from the earlier schema.
                previous == null -> MigrationTable(table, "created")
                id !in touched -> {
                    // No schema change on the table; row statements mark it as data, otherwise it is indexed.
                    val moved = effects.any { it.table == id && it is StatementEffect.Rows }
                    MigrationTable(table, if (moved) "data" else "indexed")
                }
                else -> columns(previous, table, renamedFrom[id])
            }
        }.map { migration ->
            migration.copy(indexes = indexesOf(migration.table.id), data = rowsOf(migration.table.id))
        }

        // A table this migration handled on its own is drawn once, not again as someone else's neighbour.
        val drawn = shown.mapTo(mutableSetOf()) { it.table.id }

        // The other end of a key reaching a drawn table is drawn as context.
        val context = after.keys().flatMap { key ->
            when {
                // Only a key with exactly one drawn end adds a table; keys with both ends drawn,
                // with neither end drawn, or pointing back at their own table add nothing.
                key.key.from in drawn && key.key.target !in drawn -> listOf(key.key.target)
                key.key.target in drawn && key.key.from !in drawn -> listOf(key.key.from)
                else -> emptyList()
            }
        }.distinct().mapNotNull { now[it] }.map { MigrationTable(it, "context") }

        // Context tables come from the schema after the migration, so a neighbour missing from it
        // is skipped.
        return shown + context
    }

    /** Indexes that name the given table. */
    private fun indexesOf(tableId: String): List<MigrationIndex> =
        effects.filterIsInstance<StatementEffect.Index>()
            .filter { it.table == tableId }
            .map { index(it) }

    /** Row statements that name the given table. */
    private fun rowsOf(tableId: String): List<MigrationRows> =
        effects.filterIsInstance<StatementEffect.Rows>()
            .filter { it.table == tableId }
            .map { MigrationRows(it.kind, it.line, it.columns, it.rows, it.where, it.from) }

    /**
     * Shared by indexesOf and looseIndexes so both build MigrationIndex the same way.
     */
    private fun index(effect: StatementEffect.Index) = MigrationIndex(effect.name, effect.columns, effect.unique, effect.dropped, effect.line)

    /**
     * Indexes whose statement names no table, so they have nowhere to be drawn.
     */
    fun looseIndexes(): List<MigrationIndex> =
        effects.filterIsInstance<StatementEffect.Index>().filter { it.table == null }.map { index(it) }

    /**
     * Column names are compared in lower case throughout, so a change that only alters letter case
     * counts as no change.
     */
    private fun columns(old: DatabaseTable, table: DatabaseTable, renamedFrom: String?): MigrationTable {
        val oldByName = old.columns.associateBy { it.name.lowercase() }
        // Maps each new column name to its old one, taking renames recorded under either the
        // table's current id or its id before the rename.
        val renamedHere = changes.filterIsInstance<SchemaChange.RenameColumn>()
            .filter { it.table == table.id || it.table == renamedFrom }
            .associate { it.to.lowercase() to it.column.lowercase() }

        val statuses = table.columns.mapNotNull { column ->
            val name = column.name.lowercase()
            // A renamed column is compared with its old version, looked up under the old name.
            val before = oldByName[renamedHere[name] ?: name]
            when {
                // A rename wins over any other difference, so a column renamed from "mail" to
                // "email" whose type also changed is marked only as renamed.
                name in renamedHere -> name to "renamed"
                before == null -> name to "added"
                // Only type, nullability and primary key count; other column properties never mark
                // a column as changed.
                before.type != column.type || before.nullable != column.nullable || before.primaryKey != column.primaryKey ->
                    name to "changed"
                // An unchanged column gets no mark.
                else -> null
            }
        }.toMap()

        // Holds the old names of kept columns; with old columns a, b and new columns a, c where c
        // was renamed from b, this gives {a, b}, so nothing counts as removed.
        val keptNames = table.columns.mapTo(mutableSetOf()) { (renamedHere[it.name.lowercase()] ?: it.name.lowercase()) }
        val removed = old.columns.filter { it.name.lowercase() !in keptNames }

        // renamedFrom shows the old table's name when it can be found and otherwise the raw old
        // id.
        return MigrationTable(
            table = table,
            status = if (renamedFrom != null) "renamed" else "changed",
            columns = statuses,
            removed = removed,
            renamedFrom = renamedFrom?.let { was[it]?.name ?: it },
        )
    }

    /**
     * Every key declared once the migration has run, drawn where both ends are on the diagram and not dropped.
     */
    fun edges(tables: List<MigrationTable>): List<DatabaseEdge> {
        // Dropped tables are left out so no key is drawn to them. An edge id is file, line and the
        // key's position among the kept keys, counted before duplicates with the same ends and
        // columns are removed; the first of those duplicates stays.
        val onDiagram = tables.filterNot { it.status == "dropped" }.map { it.table.id }.toSet()
        return after.keys()
            .filter { it.key.from in onDiagram && it.key.target in onDiagram }
            .mapIndexed { index, (foreignKey, file) -> DatabaseEdge("$file:${foreignKey.line}:$index", foreignKey.from, foreignKey.target, foreignKey.columns, file, foreignKey.line) }
            .distinctBy { "${it.from}:${it.to}:${it.columns}" }
    }

    /** Every schema change and statement effect as a step, in line order. */
    fun steps(): List<MigrationStep> =
        (schemaSteps() + effects.map { effect(it) }).sortedBy { it.line }

    /** One data statement as the step a client lists. */
    private fun effect(effect: StatementEffect): MigrationStep = when (effect) {
        is StatementEffect.Index -> if (effect.dropped) {
            // With no name the text reads "Drops index  on t"; the replace call below turns the
            // double space into one.
            val named = effect.name.orEmpty()
            val on = effect.table?.let { " on $it" } ?: ""
            MigrationStep(effect.line, "drop", "Drops index $named$on".replace("  ", " "))
        } else {
            // For example a unique index "ux" on users(email) reads "Unique index on users (email)
            // · ux".
            val kind = if (effect.unique) "Unique index" else "Index"
            MigrationStep(effect.line, "add", "$kind${effect.table?.let { " on $it" } ?: ""} (${effect.columns.joinToString()})${effect.name?.let { " · $it" } ?: ""}")
        }
        is StatementEffect.Rows -> when (effect.kind) {
            "delete" -> MigrationStep(effect.line, "drop", "Deletes from ${effect.table}${effect.where?.let { " where $it" } ?: ": every row"}")
            "update" -> MigrationStep(effect.line, "change", "Updates ${effect.table}: sets ${effect.columns.joinToString()}${effect.where?.let { " where $it" } ?: " on every row"}")
            "insert" -> MigrationStep(effect.line, "add", when {
                // A source table takes precedence over a row count when the insert has both.
                effect.from != null -> "Copies rows into ${effect.table} from ${effect.from}"
                // One row reads "1 row", three read "3 rows".
                effect.rows != null -> "Inserts ${effect.rows} row${if (effect.rows == 1) "" else "s"} into ${effect.table}"
                else -> "Inserts rows into ${effect.table}"
            })
            else -> MigrationStep(effect.line, "drop", "Empties ${effect.table}")
        }
    }

    /**
     * One step per change, in list order; steps() uses a stable sort, so a schema step stays ahead
     * of an effect on the same line.
     */
    private fun schemaSteps(): List<MigrationStep> = changes.map { change ->
        when (change) {
            is SchemaChange.CreateTable -> MigrationStep(change.line, "add", "Creates ${change.table.name} (${change.table.columns.size} column${if (change.table.columns.size == 1) "" else "s"})")
            is SchemaChange.DropTable -> MigrationStep(change.line, "drop", "Drops ${change.table}")
            is SchemaChange.RenameTable -> MigrationStep(change.line, "change", "Renames ${change.table} to ${change.to}")
            is SchemaChange.AddColumn -> MigrationStep(change.line, "add", "Adds ${change.table}.${change.column.name} ${change.column.type}${if (!change.column.nullable) ", required" else ""}")
            is SchemaChange.DropColumn -> MigrationStep(change.line, "drop", "Drops ${change.table}.${change.column}")
            is SchemaChange.RenameColumn -> MigrationStep(change.line, "change", "Renames ${change.table}.${change.column} to ${change.to}")
            is SchemaChange.AlterColumn -> MigrationStep(change.line, "change", "Changes ${change.table}.${change.column}: " + listOfNotNull(change.type?.let { "type $it" }, change.nullable?.let { if (it) "nullable" else "required" }).joinToString(", "))
            is SchemaChange.AddPrimaryKey -> MigrationStep(change.line, "change", "Primary key of ${change.table}: ${change.columns.joinToString()}")
            is SchemaChange.AddForeignKey -> MigrationStep(change.line, "add", "${change.key.from} (${change.key.columns.joinToString()}) → ${change.key.target}")
            is SchemaChange.DropConstraint -> MigrationStep(change.line, "drop", "Drops constraint ${change.name} on ${change.table}")
        }
    }

}
