/*
 * Covers the rules for replaying and reading schemas. SchemaReplay applies migrations in turn and
 * carries keys, primary keys and change notes through renames and drops. The two migration orders
 * decide which files count and in what order, SqlDialects spots dialects by keyword and strips
 * SQLite clauses, and NameKeys guesses relations from column names. The top-level helpers build
 * the tables and create-table changes that the other schema tests in this package share.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.dialect.SqlDialects
import com.altatix.diagram.schema.migration.FileNameMigrationOrder
import com.altatix.diagram.schema.migration.FlywayMigrationOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Every column is INT; a primary-key column is made non-nullable and any other column nullable.
 */
fun column(name: String, primaryKey: Boolean = false) = DatabaseColumn(name, "INT", !primaryKey, null, primaryKey)

fun table(id: String, vararg columns: String, pk: String? = "id") = DatabaseTable(
    id, id, (listOfNotNull(pk) + columns).map { column(it, it == pk) }, listOfNotNull(pk), "$id.sql", 1, 3,
)

/**
 * The change takes the table's own line, which is 1 for any table from the helper above.
 */
fun create(t: DatabaseTable, vararg keys: ForeignKey) = SchemaChange.CreateTable(t, keys.toList(), t.line)

class SchemaRulesTest {
    @Test
    fun `replay moves keys with a renamed table and column, and a drop removes them`() {
        val replay = SchemaReplay()
        replay.apply("V1.sql", 1, listOf(
            create(table("users", "team_id")),
            create(table("orders", "user_id"), ForeignKey("orders", listOf("user_id"), "users", 1)),
            create(table("teams")),
            SchemaChange.AddForeignKey(ForeignKey("users", listOf("team_id"), "teams", 4, "fk_team")),
        ))
        replay.apply("V2.sql", 2, listOf(
            SchemaChange.RenameTable("users", "Members", 1),
            SchemaChange.RenameColumn("orders", "user_id", "member_id", 2),
            SchemaChange.DropTable("teams", 3),
        ))
        assertEquals(listOf("members", "orders"), replay.tables().map { it.id })
        assertEquals(listOf(ForeignKey("orders", listOf("member_id"), "members", 1)), replay.keys().map { it.key })
        // dropped lists the ids removed by DropTable.
        assertEquals(listOf("teams"), replay.dropped)
        // Only edits from migrations after the one that created a table are noted, so V1's work
        // leaves no notes.
        assertEquals(listOf("Renamed from users"), replay.tables()[0].changes.map { it.text })
        assertEquals(listOf("Renamed user_id to member_id"), replay.tables()[1].changes.map { it.text })
    }

    @Test
    fun `replay matches primary-key and key columns in any case when they are renamed, dropped or made the key`() {
        val replay = SchemaReplay()
        replay.apply("V1.sql", 1, listOf(create(table("users", "team_id", "email")), create(table("teams")),
            SchemaChange.AddForeignKey(ForeignKey("users", listOf("team_id"), "teams", 3))))
        // Names given in any case match the stored columns, and the new names are stored
        // lowercased, as uid and group_id show.
        replay.apply("V2.sql", 2, listOf(SchemaChange.RenameColumn("users", "ID", "Uid", 1), SchemaChange.RenameColumn("users", "Team_Id", "Group_Id", 2)))
        assertEquals(listOf("uid"), replay.tables()[0].primaryKey)
        assertEquals(listOf("group_id"), replay.keys().single().key.columns)
        // Dropping the key column empties the primary key, and dropping the only column of a
        // foreign key removes that key.
        replay.apply("V3.sql", 3, listOf(SchemaChange.DropColumn("users", "UID", 1), SchemaChange.DropColumn("users", "GROUP_ID", 2)))
        assertEquals(emptyList(), replay.tables()[0].primaryKey)
        assertEquals(emptyList(), replay.keys())
        // AddPrimaryKey also sets the column's own primaryKey flag; email is the only column left,
        // so the list holds a single true.
        replay.apply("V4.sql", 4, listOf(SchemaChange.AddPrimaryKey("users", listOf("EMAIL"), 1)))
        assertEquals(listOf("email"), replay.tables()[0].primaryKey)
        assertEquals(listOf(true), replay.tables()[0].columns.map { it.primaryKey })
    }

    @Test
    fun `replay skips edits to missing tables and records no edits of the creating migration`() {
        val replay = SchemaReplay()
        // The email column is added in the creating migration and so is not noted as a change;
        // ghosts and nothing do not exist.
        replay.apply("db/V1.sql", 1, listOf(
            create(table("users")),
            SchemaChange.AddColumn("users", column("email"), 5),
            SchemaChange.AddColumn("ghosts", column("x"), 6),
            SchemaChange.DropTable("nothing", 7),
        ))
        replay.apply("db/V2.sql", 2, listOf(
            SchemaChange.AlterColumn("users", "id", "BIGINT", true, 2),
            SchemaChange.AddPrimaryKey("users", listOf("email"), 3),
        ))
        // Only ghosts is listed, with the file name without its directory and the line; the drop
        // of the missing table is not listed here.
        assertEquals(listOf("ghosts (V1.sql:6)"), replay.skipped)
        val users = replay.tables().single()
        assertEquals(listOf("id", "email"), users.columns.map { it.name })
        // A primary-key column stays required even when a change asks for nullable.
        assertEquals(false, users.columns[0].nullable)
        // AddPrimaryKey replaces id with email as the key.
        assertEquals(listOf("email"), users.primaryKey)
        // Both V2 edits are noted, each with migration number 2.
        assertEquals(listOf(2, 2), users.changes.map { it.migration })
    }

    @Test
    fun `flyway order puts versions numerically, then repeatables, then other files, and leaves undo scripts out`() {
        val order = FlywayMigrationOrder()
        // V1_1 sorts before V2 and V10, so versions are compared as numbers, not as text. U2 is an
        // undo script and is left out. notes.sql does not count as a migration, yet order() still
        // places it last among other files.
        val files = listOf("db/R__views.sql", "db/V10__c.sql", "db/V2__b.sql", "db/V1_1__a.sql", "db/U2__b.sql", "db/01-seed.sql", "db/notes.sql")
        assertEquals(
            listOf("db/V1_1__a.sql", "db/V2__b.sql", "db/V10__c.sql", "db/R__views.sql", "db/01-seed.sql", "db/notes.sql"),
            order.order(files),
        )
        assertEquals(listOf(true, true, true, true, false, true, false), files.map(order::isMigration))
    }

    @Test
    fun `file name order takes numbered and dated names and sorts them as text`() {
        val order = FileNameMigrationOrder()
        // Names with leading digits or a V3_ style prefix count, and the case of the .sql
        // extension does not matter.
        assertEquals(listOf(true, true, true, false, false), listOf("01-a.sql", "x/20240101-b.SQL", "V3_c.sql", "schema.sql", "01-a.txt").map(order::isMigration))
        // Sorting is by text, so 10-x comes before 2-x.
        assertEquals(listOf("10-x.sql", "2-x.sql"), order.order(listOf("2-x.sql", "10-x.sql")))
    }

    @Test
    fun `dialects are detected by their keywords and sqlite clauses are blanked`() {
        // Detection returns every dialect it finds as a list, empty when nothing dialect-specific
        // appears; one string can match both SQLite and Oracle.
        assertEquals(listOf("PostgreSQL"), SqlDialects.detect("CREATE TABLE a (id SERIAL)"))
        assertEquals(listOf("MySQL / MariaDB"), SqlDialects.detect("CREATE TABLE `a` (id INT AUTO_INCREMENT)"))
        assertEquals(listOf("SQLite", "Oracle"), SqlDialects.detect("id INTEGER AUTOINCREMENT, n NUMBER(3)"))
        assertEquals(emptyList(), SqlDialects.detect("CREATE TABLE a (id INT)"))
        val sqlite = "CREATE TABLE t (id INT) WITHOUT ROWID;"
        // prepare replaces WITHOUT ROWID with the same number of spaces, so every other character
        // keeps its offset, and the reader still finds the table in the raw text.
        assertEquals("CREATE TABLE t (id INT)              ;", SqlDialects.SQLITE.prepare(sqlite))
        assertTrue(JSqlSchemaReader().read("t.sql", sqlite).tables.isNotEmpty())
    }

    @Test
    fun `name keys infer targets from id columns, plural forms and camel case, but not declared ones`() {
        // posts has five candidate columns, but only category_id and orderItemId are inferred.
        // user_id is already declared, author has no table and _id names none. The two inferred
        // targets show the plural ies form and camel case mapped to an underscored plural.
        val tables = listOf(
            table("categories"), table("order_items"), table("users"),
            table("posts", "category_id", "orderItemId", "user_id", "author_id", "_id"),
            table("nokey", "x", pk = null),
        )
        val declared = listOf(DatabaseEdge("e", "posts", "users", listOf("user_id"), "posts.sql", 1))
        val inferred = NameKeys.infer(tables, declared)
        assertEquals(listOf("posts" to "categories", "posts" to "order_items"), inferred.map { it.from to it.to })
        assertTrue(inferred.all { it.source == "name" })
    }
}
