/*
 * Tests JSqlSchemaReader, which reads one SQL file into tables with columns and keys, foreign
 * keys, a list of schema changes and a list of statement effects such as indexes and row writes.
 * Each item carries the line its statement starts on, counted from 1. A statement that does not
 * parse is skipped, so the statements around it are still read.
 */
package com.altatix.diagram.schema

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JSqlSchemaReaderTest {
    private val reader = JSqlSchemaReader()

    @Test
    fun `create table reads columns, primary key and inline and table-level keys`() {
        val schema = reader.read("a.sql", """
            CREATE TABLE users (id INT PRIMARY KEY, email VARCHAR (80) NOT NULL DEFAULT 'x');
            CREATE TABLE orders (
              id INT,
              user_id INT REFERENCES users(id),
              shop_id INT,
              PRIMARY KEY (id),
              CONSTRAINT fk_shop FOREIGN KEY (shop_id) REFERENCES shops(id)
            );
        """.trimIndent())
        val (users, orders) = schema.tables
        assertEquals(listOf("id"), users.primaryKey)
        // The type is normalised without the space before its length.
        assertEquals("VARCHAR(80)", users.columns[1].type)
        assertEquals(false, users.columns[1].nullable)
        // The default is kept as its SQL literal, quotes included.
        assertEquals("'x'", users.columns[1].defaultValue)
        assertEquals(1 to 1, users.line to users.endLine)
        assertEquals(2 to 8, orders.line to orders.endLine)
        assertEquals(listOf("id"), orders.primaryKey)
        // Both the inline REFERENCES and the named table-level constraint become foreign keys at
        // the table's first line, and only the named one carries a constraint name.
        assertEquals(
            setOf(ForeignKey("orders", listOf("shop_id"), "shops", 2, "fk_shop"), ForeignKey("orders", listOf("user_id"), "users", 2)),
            schema.foreignKeys.toSet(),
        )
        // Creating a table is also recorded as a change, once per table.
        assertEquals(2, schema.changes.filterIsInstance<SchemaChange.CreateTable>().size)
    }

    @Test
    fun `alter table operations become changes`() {
        val changes = reader.read("a.sql", """
            ALTER TABLE users ADD COLUMN age INT REFERENCES ages(id);
            ALTER TABLE users DROP COLUMN nick;
            ALTER TABLE users RENAME COLUMN name TO full_name;
            ALTER TABLE users ADD CONSTRAINT fk_team FOREIGN KEY (team_id) REFERENCES teams(id);
            ALTER TABLE users DROP CONSTRAINT fk_team;
            ALTER TABLE users RENAME TO people;
            ALTER TABLE people MODIFY age BIGINT NOT NULL;
            ALTER TABLE people CHANGE age years SMALLINT;
        """.trimIndent()).changes
        // Traced in order: ADD COLUMN with REFERENCES gives the column change and then a foreign
        // key, and a constraint added by ALTER keeps its name. RENAME TO makes later lines use
        // people, and MODIFY sets the type and NOT NULL. CHANGE splits into a rename and then an
        // alter of the new name, nullable because no NOT NULL is given.
        assertEquals(
            listOf(
                SchemaChange.AddColumn("users", changes.filterIsInstance<SchemaChange.AddColumn>()[0].column, 1),
                SchemaChange.AddForeignKey(ForeignKey("users", listOf("age"), "ages", 1)),
                SchemaChange.DropColumn("users", "nick", 2),
                SchemaChange.RenameColumn("users", "name", "full_name", 3),
                SchemaChange.AddForeignKey(ForeignKey("users", listOf("team_id"), "teams", 4, "fk_team")),
                SchemaChange.DropConstraint("users", "fk_team", 5),
                SchemaChange.RenameTable("users", "people", 6),
                SchemaChange.AlterColumn("people", "age", "BIGINT", false, 7),
                SchemaChange.RenameColumn("people", "age", "years", 8),
                SchemaChange.AlterColumn("people", "years", "SMALLINT", true, 8),
            ),
            changes,
        )
        // The added column's type is kept without its REFERENCES clause.
        assertEquals("INT", changes.filterIsInstance<SchemaChange.AddColumn>()[0].column.type)
    }

    @Test
    fun `indexes and row statements become effects`() {
        val effects = reader.read("a.sql", """
            CREATE UNIQUE INDEX idx_email ON users (email);
            DROP INDEX idx_old;
            INSERT INTO users (id, email) VALUES (1, 'a'), (2, 'b');
            INSERT INTO archive SELECT * FROM users;
            UPDATE users SET email = 'c', name = 'd' WHERE id = 1;
            DELETE FROM users;
            TRUNCATE TABLE sessions;
        """.trimIndent()).effects
        // DROP INDEX names no table or columns. An insert with VALUES counts its rows and lists
        // its columns, while INSERT with SELECT records the source table instead. UPDATE lists the
        // columns it sets and keeps the WHERE text, and DELETE and TRUNCATE name only the table.
        assertEquals(
            listOf(
                StatementEffect.Index("users", "idx_email", listOf("email"), unique = true, dropped = false, line = 1),
                StatementEffect.Index(null, "idx_old", emptyList(), unique = false, dropped = true, line = 2),
                StatementEffect.Rows("users", "insert", 3, listOf("id", "email"), rows = 2),
                StatementEffect.Rows("archive", "insert", 4, from = "users"),
                StatementEffect.Rows("users", "update", 5, listOf("email", "name"), where = "id = 1"),
                StatementEffect.Rows("users", "delete", 6),
                StatementEffect.Rows("sessions", "truncate", 7),
            ),
            effects,
        )
    }

    @Test
    fun `a statement that does not parse leaves the rest readable`() {
        val schema = reader.read("a.sql", "CREATE TABLE a (id INT);\nTHIS IS NOT SQL;\nCREATE TABLE b (id INT);")
        // Only containment is checked, so the broken middle line costs neither table around it.
        assertTrue(schema.tables.map { it.id }.containsAll(listOf("a", "b")))
    }
}
