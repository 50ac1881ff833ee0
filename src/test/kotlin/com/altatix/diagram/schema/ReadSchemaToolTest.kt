/*
 * Checks the plain-text views ReadSchemaTool builds from a DatabaseDiagram: finding a table by
 * name, the overview of the whole schema and the description of one table. The fixture has one
 * declared edge and one inferred from a column name whose target is ?. users carries two later
 * changes, one from a migration listed in the diagram and one from a file that is not.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseChange
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseMigration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ReadSchemaToolTest {
    /**
     * users has a display name that differs from its id, so each expected text shows which of the
     * two a view prints; its file stays users.sql from the table helper.
     */
    private val users = table("users").copy(name = "Users", migration = 1,
        changes = listOf(DatabaseChange(2, "db/V2.sql", 4, "Added age INT"), DatabaseChange(9, "db/X.sql", 1, "Dropped x")))
    private val orders = table("orders", "user_id", "shop_id").copy(file = "db/V1.sql", line = 5, endLine = 9, migration = 1)
    private val diagram = DatabaseDiagram(
        "db", listOf("db/V1.sql", "db/V2.sql"),
        listOf(DatabaseMigration("db/V1.sql", 1, "V1.sql", listOf("users")), DatabaseMigration("db/V2.sql", 2, "V2.sql", listOf("users"))),
        listOf(users, orders),
        listOf(
            DatabaseEdge("e1", "orders", "users", listOf("user_id"), "db/V1.sql", 7),
            DatabaseEdge("e2", "orders", "?", listOf("shop_id"), "db/V1.sql", 8, "name"),
        ),
        emptyList(), listOf("Some note."),
    )

    @Test
    fun `find matches the name ignoring case, then the id of a qualified name`() {
        // Matching ignores case, and for public.Orders the part after the dot is expected to match
        // the id orders.
        assertEquals("users", ReadSchemaTool.find(diagram, "USERS")?.id)
        assertEquals("orders", ReadSchemaTool.find(diagram, "public.Orders")?.id)
        assertNull(ReadSchemaTool.find(diagram, "nope"))
    }

    @Test
    fun `overview counts tables, relations and inferred ones and lists the notes`() {
        // Targets are named by display name, Users, and the unresolved target stays as ?; the
        // column counts include id.
        assertEquals(
            """
            Schema of db: 2 tables and 2 relations (1 inferred from column names, not declared), from 2 SQL files applied in order.
            - Users (1 columns)
            - orders (3 columns) → Users, ?
            Note: Some note.
            """.trimIndent(),
            ReadSchemaTool.overview(diagram),
        )
    }

    @Test
    fun `describe shows columns with their keys, who points here and later changes`() {
        assertEquals(
            """
            Table orders, created at db/V1.sql:5-9 by V1.sql.
            Columns:
              id INT, primary key
              user_id INT → Users (declared at db/V1.sql:7)
              shop_id INT → an undeclared table (inferred from the name)
            """.trimIndent(),
            ReadSchemaTool.describe(diagram, orders),
        )
        // The db/X.sql change has no matching DatabaseMigration, so its file path is printed where
        // a migration name goes, while V2.sql is named from the diagram.
        assertEquals(
            """
            Table Users, created at users.sql:1-3 by V1.sql.
            Columns:
              id INT, primary key
            Pointed to by: orders.user_id
            Changed by later migrations:
              V2.sql: Added age INT (db/V2.sql:4)
              db/X.sql: Dropped x (db/X.sql:1)
            """.trimIndent(),
            ReadSchemaTool.describe(diagram, users),
        )
    }
}
