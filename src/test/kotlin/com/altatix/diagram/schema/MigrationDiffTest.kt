/*
 * Checks how MigrationDiff compares the schema before and after one migration. It reports which
 * tables the migration touches and what status each column has. It also gives the keys that join
 * those tables and a worded step for each change and statement effect. One SchemaReplay covers the
 * earlier migrations alone and another covers those plus the new one. Both go to MigrationDiff
 * with the new change list and, optionally, statement effects such as row deletes and indexes.
 */
package com.altatix.diagram.schema

import kotlin.test.Test
import kotlin.test.assertEquals

class MigrationDiffTest {
    /**
     * Applies each change list as its own migration, named V1.sql, V2.sql and so on with a
     * one-based number, so replay(first, changes) gives the state after the second migration.
     */
    private fun replay(vararg migrations: List<SchemaChange>) = SchemaReplay().also { r ->
        migrations.forEachIndexed { i, changes -> r.apply("V${i + 1}.sql", i + 1, changes) }
    }

    @Test
    fun `each touched table gets its status, and neighbours come as context`() {
        // The baseline, so that the next migration can edit, drop or rename these tables without
        // creating them.
        val first = listOf(
            create(table("users", "name", "nick")),
            create(table("orders", "user_id"), ForeignKey("orders", listOf("user_id"), "users", 1)),
            create(table("old")),
            create(table("logs")),
            create(table("tags")),
        )
        val changes = listOf(
            create(table("items", "order_id"), ForeignKey("items", listOf("order_id"), "orders", 1)),
            SchemaChange.RenameColumn("users", "name", "full_name", 2),
            SchemaChange.DropColumn("users", "nick", 3),
            SchemaChange.AddColumn("users", column("age"), 4),
            SchemaChange.DropTable("old", 5),
            SchemaChange.RenameTable("tags", "labels", 6),
        )
        val effects = listOf(
            StatementEffect.Rows("logs", "delete", 7),
            StatementEffect.Index("orders", "i", listOf("user_id"), unique = true, dropped = false, line = 8),
            StatementEffect.Index(null, "gone", emptyList(), unique = false, dropped = true, line = 9),
        )
        val diff = MigrationDiff(replay(first), replay(first, changes), changes, effects)
        val tables = diff.tables()
        // Each table appears once, though users is touched by three changes; in this data the
        // order also follows the line of each table's first change or effect.
        assertEquals(
            listOf("items" to "created", "users" to "changed", "old" to "dropped", "labels" to "renamed", "logs" to "data", "orders" to "indexed"),
            tables.map { it.table.id to it.status },
        )
        val users = tables[1]
        // Only surviving columns are in the status map: full_name as renamed and age as added,
        // while the dropped nick is listed in removed.
        assertEquals(mapOf("full_name" to "renamed", "age" to "added"), users.columns)
        assertEquals(listOf("nick"), users.removed.map { it.name })
        // A renamed table is keyed by its new id and keeps the old one in renamedFrom.
        assertEquals("tags", tables[3].renamedFrom)
        assertEquals(listOf("i"), tables.last().indexes.map { it.name })
        // The index with a null table goes to looseIndexes instead of to any table.
        assertEquals(listOf("gone"), diff.looseIndexes().map { it.name })
        // Edges are sorted here so the assertion does not depend on the order edges() returns.
        assertEquals(listOf("items" to "orders", "orders" to "users"), diff.edges(tables).map { it.from to it.to }.sortedBy { it.first })

        // Steps merge changes and effects into one list; the created items table counts its id
        // column too, hence 2 columns.
        val steps = diff.steps()
        assertEquals((1..9).toList(), steps.map { it.line })
        assertEquals(
            listOf("Creates items (2 columns)", "Renames users.name to full_name", "Drops users.nick", "Adds users.age INT",
                "Drops old", "Renames tags to labels", "Deletes from logs: every row", "Unique index on orders (user_id) · i", "Drops index gone"),
            steps.map { it.text },
        )
    }

    @Test
    fun `a table the migration only neighbours is drawn as context`() {
        val first = listOf(create(table("users")))
        val changes = listOf(create(table("orders", "user_id"), ForeignKey("orders", listOf("user_id"), "users", 1)))
        // users is not changed but is the target of the new orders key, so it comes back with the
        // context status.
        val tables = MigrationDiff(replay(first), replay(first, changes), changes).tables()
        assertEquals(listOf("orders" to "created", "users" to "context"), tables.map { it.table.id to it.status })
    }
}
