/*
 * Checks the database jobs of Program against a workspace of SQL migrations: listing roots,
 * drawing one root's schema, finding the root of a file, picturing one migration from given text,
 * and the read_schema tool's answers and failures. program() writes two versioned migrations under
 * db and a lone seed file under other, so each test starts from the same folder. The write helper
 * that the other job tests share is declared here.
 */
package com.altatix

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/**
 * Resolves the relative path under the receiver, creates any missing parent folders, writes the
 * text after trimIndent and returns the written path.
 */
fun Path.write(path: String, text: String): Path = resolve(path).also { it.parent.createDirectories(); it.writeText(text.trimIndent()) }

class DatabaseJobsTest {
    @TempDir
    lateinit var dir: Path

    private fun program(): Program {
        // V1 creates three tables and V2 adds users.email and then drops shops, so only users and
        // orders remain once both are applied.
        dir.write("db/V1__init.sql", """
            CREATE TABLE users (id SERIAL PRIMARY KEY, name TEXT);
            CREATE TABLE orders (id SERIAL PRIMARY KEY, user_id INT REFERENCES users(id), shop_id INT);
            CREATE TABLE shops (id INT PRIMARY KEY);
        """)
        dir.write("db/V2__more.sql", "ALTER TABLE users ADD COLUMN email TEXT;\nDROP TABLE shops;")
        dir.write("other/seed.sql", "INSERT INTO users (id) VALUES (1);")
        return Program(WorkspaceManager(dir))
    }

    @Test
    fun `roots, the diagram of one root and the root of a file`() = runBlocking {
        val program = program()
        // Roots come in the order db, other, then one whose dir is empty.
        assertEquals(listOf("db", "other", ""), program.database.roots().map { it.dir })
        val diagram = program.database.diagram("/db/")!!
        assertEquals(listOf("users", "orders"), diagram.tables.map { it.id })
        // id and name come from V1's CREATE and email from V2's ALTER, so columns follow creation
        // order and then alteration order.
        assertEquals(listOf("name", "email").let { listOf("id") + it }, diagram.tables[0].columns.map { it.name })
        // Only the inline REFERENCES makes an edge; shop_id declares no key, and shops is dropped
        // anyway.
        assertEquals(listOf("orders" to "users"), diagram.edges.map { it.from to it.to })
        // Some message has to mention shops, the table that V2 drops.
        assertTrue(diagram.messages.any { "shops" in it })
        assertEquals("db", program.database.rootFor("db/V2__more.sql"))
        // A folder with no SQL root gives null rather than an empty diagram.
        assertNull(program.database.diagram("nowhere"))
    }

    @Test
    fun `the migration picture of a file uses its current text`() = runBlocking {
        // The second argument is read in place of V2's saved content, so the picture shows phone
        // and never email.
        val picture = program().database.migration("db/V2__more.sql", "ALTER TABLE users ADD COLUMN phone TEXT;")
        // V2 is the second of the two migrations in db, which makes V1 its previous file.
        assertEquals(2 to 2, picture.sequence to picture.total)
        assertEquals("db/V1__init.sql", picture.previous)
        assertEquals(mapOf("phone" to "added"), picture.tables.first { it.table.id == "users" }.columns)
        assertEquals(listOf("Adds users.phone TEXT"), picture.steps.map { it.text })
    }

    @Test
    fun `read_schema gives the overview, one table, and its failures`() = runBlocking {
        val program = program()
        // Builds a JSON object of string arguments in the shape a tool call receives.
        fun args(vararg pairs: Pair<String, String>) = Json.mapper.createObjectNode().apply { pairs.forEach { put(it.first, it.second) } }
        val overview = program.schema.call(args("root" to "db"), ToolContext())
        assertTrue(overview.text.startsWith("Schema of db: 2 tables"))
        // The table lookup ignores case, so USERS finds users; the answer lists V2's change and
        // points at the V1 file that created the table.
        val users = program.schema.call(args("root" to "db", "table" to "USERS"), ToolContext())
        assertTrue("Changed by later migrations:" in users.text)
        assertEquals("db/V1__init.sql", users.locations.single().file)
        // With no root argument the lookup uses db, as the message shows.
        assertEquals("No table named nope in db.", assertFailsWith<ToolFailure> { program.schema.call(args("table" to "nope"), ToolContext()) }.message)
        // An unknown root fails with a hint that lists the known roots.
        assertTrue("db, other" in assertFailsWith<ToolFailure> { program.schema.call(args("root" to "x"), ToolContext()) }.hint)
        // An empty subfolder used as the workspace has no SQL at all, which is a failure of its
        // own.
        val empty = Program(WorkspaceManager(Files.createDirectories(dir.resolve("empty"))))
        assertEquals("No SQL files were found in this folder.", assertFailsWith<ToolFailure> { empty.schema.call(args(), ToolContext()) }.message)
    }
}
