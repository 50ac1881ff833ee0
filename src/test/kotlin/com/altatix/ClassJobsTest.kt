/*
 * Builds a small Kotlin and Java workspace in a temporary folder and runs the class diagram job of
 * Program over it. A folder scope counts only code files, keeps classes in file order, derives
 * implements and has relations, tags the Strategy pattern and marks member visibility. A focused
 * diagram with a blank scope then takes its scope from the focus class's file, and an unknown
 * focus id gives null.
 */
package com.altatix

import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ClassJobsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the class diagram of a folder and around one class`() = runBlocking {
        dir.write("src/Strategy.kt", "interface Strategy {\n    fun run(): Int\n}")
        dir.write("src/Impls.kt", "class Fast : Strategy {\n    override fun run() = 1\n}\nclass Slow : Strategy {\n    private fun wait() {}\n    override fun run() = 2\n}")
        dir.write("src/Runner.java", "class Runner {\n    private Strategy strategy;\n    Runner() { }\n}")
        dir.write("src/notes.md", "# not code")
        dir.write("other/Solo.kt", "class Solo")
        val program = Program(WorkspaceManager(dir))
        val diagram = program.classes.diagram("/src/")!!
        // notes.md and other/Solo.kt are not counted, so only the three code files under src/ make
        // the total, even with slashes around the scope.
        assertEquals(3, diagram.files)
        assertEquals(listOf("Strategy", "Fast", "Slow", "Runner"), diagram.classes.map { it.name })
        assertEquals(setOf("Fast implements Strategy", "Slow implements Strategy", "Runner has Strategy"),
            diagram.relations.map { r -> "${diagram.classes.first { it.id == r.from }.name} ${r.kind} ${diagram.classes.first { it.id == r.to }.name}" }.toSet())
        assertEquals(listOf("Strategy"), diagram.patterns.map { it.name })
        // classes[2] is Slow: its private wait shows as - and its override run as +, in
        // declaration order.
        assertEquals(listOf("-" to "wait", "+" to "run"), diagram.classes[2].members.map { it.visibility to it.name })
        val strategy = diagram.classes.first().id
        val focused = program.classes.diagram("", strategy)!!
        // With a blank scope and a focus id, the scope becomes the file that declares the focus
        // class.
        assertEquals("src/Strategy.kt" to strategy, focused.scope to focused.focus)
        assertEquals(setOf("Strategy", "Fast", "Slow", "Runner"), focused.classes.map { it.name }.toSet())
        assertNull(program.classes.diagram("", "no such id"))
    }
}
