/*
 * Checks the code index's call graph over one Kotlin file and one Java file, then the sequence job
 * that checks a diagram answer against that graph. Node ids take the form file:line:name, and each
 * edge records the line of its call. The answer file places a message by file and line; the job
 * matches it to the indexed call and writes the callee's id into its JSON output.
 */
package com.altatix

import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SequenceJobsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the index's call edges and a checked answer from the start`() = runBlocking {
        dir.write("src/Api.kt", "class Api(private val service: Service) {\n    fun handle() {\n        service.run(1)\n        helper()\n    }\n    fun helper() {}\n}")
        dir.write("src/Service.java", "class Service {\n    void run(int n) {\n        helper();\n    }\n    void helper() {}\n}")
        val workspace = WorkspaceManager(dir)
        val index = workspace.codeIndex()
        assertEquals(
            listOf("src/Api.kt:2:handle -> src/Service.java:2:run @3", "src/Api.kt:2:handle -> src/Api.kt:6:helper @4"),
            index.edges("src/Api.kt:2:handle", true).map { "${it.from} -> ${it.to} @${it.line}" },
        )
        // With false the edges are incoming: Service.helper's only caller is run, and Api's
        // helper, which has the same name, does not count.
        assertEquals(listOf("src/Service.java:2:run"), index.edges("src/Service.java:5:helper", false).map { it.from })
        assertEquals("run(int n)" to "Service", index.node("src/Service.java:2:run")!!.let { it.label to it.owner })
        // Nodes list each class followed by its methods, one file after the other.
        assertEquals(listOf("class", "method", "method", "class", "method", "method"), index.graph().nodes.map { it.kind })

        val answer = dir.write("answer.json", """{"title": "t", "summary": "s",
            "lanes": [{"id": "a", "label": "Api", "kind": "entry", "role": "service"}, {"id": "s", "label": "Service", "kind": "code", "role": "service"}],
            "frames": [], "messages": [{"from": "a", "to": "s", "kind": "call", "label": "run(1)", "file": "Api.kt", "line": 3, "note": "", "frames": []}]}""")
        val program = Program(workspace)
        val diagram = program.run(listOf("sequence", answer.toString()))
        assertTrue("\"calleeId\" : \"src/Service.java:2:run\"" in diagram)
        // sequence-schema prints a schema that names lanes.
        assertTrue("\"lanes\"" in program.run(listOf("sequence-schema")))
    }
}
