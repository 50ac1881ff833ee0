package com.altatix.diagram.sequence

import com.altatix.client.Json
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowGraph
import com.altatix.client.response.FlowNode
import com.altatix.workspace.CodeIndex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SequenceSpecTest {
    private val nodes = listOf(
        FlowNode("handle", "method", "handle(req)", "Api", "Api.kt", 3, 20),
        FlowNode("inner", "method", "inner()", "Api", "Api.kt", 10, 12),
        FlowNode("save", "method", "save(trip: Trip)", "Repo", "Repo.kt", 1, 5),
        FlowNode("saveAll", "method", "saveAll(trips)", "Other", "Other.kt", 1, 5),
        FlowNode("Api", "class", "Api", null, "Api.kt", 1, 21),
    )
    private val edges = listOf(FlowEdge("handle", "save", "call", 5), FlowEdge("handle", "saveAll", "call", 6), FlowEdge("handle", "save", "call", 6))

    private val index = object : CodeIndex {
        override fun node(id: String) = nodes.firstOrNull { it.id == id }
        override fun graph() = FlowGraph(nodes)
        override fun edges(id: String, outgoing: Boolean) = edges.filter { (if (outgoing) it.from else it.to) == id }
    }

    /**
     * The db lane has a role that is not known, which the second test expects to be replaced by
     * service.
     */
    private val lanes = """
        {"id": "api", "label": "Api", "kind": "entry", "role": "service"},
        {"id": "repo", "label": "Repo", "kind": "code", "role": "database"},
        {"id": "q", "label": "Queue", "kind": "external", "role": "queue"},
        {"id": "db", "label": "Postgres", "kind": "external", "role": "nonsense"}
    """

    /**
     * entry names the node the diagram starts from; null leaves the root to be found from the
     * messages.
     */
    private fun check(messages: String, frames: String = "", entry: String? = "handle") = SequenceSpec.check(
        index, Json.mapper.readTree("""{"summary": "s", "lanes": [$lanes], "frames": [$frames], "messages": [$messages]}"""), entry)

    private fun message(from: String, to: String, kind: String, line: Int, file: String = "Api.kt", label: String = "", frames: String = "") =
        """{"from": "$from", "to": "$to", "kind": "$kind", "label": "$label", "file": "$file", "line": $line, "note": "", "frames": [$frames]}"""

    @Test
    fun `unknown lanes and unmatched lines are dropped and counted, returns close their calls`() {
        val d = check(listOf(
            message("api", "repo", "call", 5, label = "save(t)"),
            message("api", "nowhere", "call", 5),
            message("api", "repo", "call", 40),
            message("repo", "api", "return", 3, file = "Repo.kt", label = "ok"),
            message("api", "repo", "call", 6, label = "x"),
            message("api", "q", "call", 6, label = "save(x)"),
        ).joinToString())!!
        assertEquals(2, d.droppedMessages)
        assertEquals(listOf("2 steps the model drew did not match the code (no such line in an indexed function) and were left out."), d.notes)
        assertEquals(listOf("m0 call m1", "m1 return null", "m2 call m3", "m3 return null", "m4 external null"), d.messages.map { "${it.id} ${it.kind} ${it.returnId}" })
        // One edge is taken as is; of several, the one the target lane owns, else the first whose name starts the label.
        assertEquals(listOf("save", null, "save", null, "save"), d.messages.map { it.calleeId })
        assertEquals("Repo.kt" to 3, d.messages[1].file to d.messages[1].line)
        assertEquals(listOf("api", "repo", "q"), d.lanes.map { it.id })
        assertEquals("Api.kt" to 3, d.lanes[0].file to d.lanes[0].line)
        // The title joins handle's owner Api and its label.
        assertEquals("handle" to "Api.handle(req)", d.rootId to d.title)
    }

    @Test
    fun `self, async and external arrows never wait, and a nested call closes what it passes`() {
        val d = check(listOf(
            message("api", "api", "call", 11),
            message("api", "q", "async", 7),
            message("api", "db", "call", 8),
            message("api", "repo", "call", 5),
            message("repo", "api", "call", 2, file = "Repo.kt"),
            message("api", "db", "call", 9),
        ).joinToString(), entry = null)!!
        // Only the two call messages wait. The calls still open at the end are closed by added
        // returns, innermost first, each with the caller of the call it closes.
        assertEquals(listOf("self", "async", "external", "call", "call", "external", "return", "return"), d.messages.map { it.kind })
        assertEquals(listOf(0, 0, 0, 0, 1, 2, 1, 0), d.messages.map { it.depth })
        assertEquals(listOf("inner", "handle", "handle", "handle", "save", "handle", "save", "handle"), d.messages.map { it.callerId })
        assertEquals("inner", d.rootId)
        // The known role database is kept, and nonsense on db becomes service.
        assertEquals("database", d.lanes.first { it.id == "repo" }.role)
        assertEquals("service", d.lanes.first { it.id == "db" }.role)
    }

    @Test
    fun `frames are kept when used and placed at their first message, and the cap drops the rest`() {
        val d = check(
            listOf(message("api", "q", "async", 7), message("api", "q", "async", 8, frames = "\"loop\", \"nope\"")).joinToString(),
            """{"id": "loop", "kind": "loop", "label": "each"}, {"id": "unused", "kind": "alt", "label": "x"}""",
        )!!
        assertEquals(listOf(Triple("loop", "Api.kt", 8)), d.frames.map { Triple(it.id, it.file, it.line) })
        assertEquals(listOf("loop"), d.messages[1].frames)
        // Five more than MAX_MESSAGES copies leave exactly MAX_MESSAGES kept and five counted as
        // dropped.
        val many = check(List(SequenceSpec.MAX_MESSAGES + 5) { message("api", "q", "async", 7) }.joinToString())!!
        assertEquals(SequenceSpec.MAX_MESSAGES to 5, many.messages.size to many.droppedMessages)
        // A spec whose only message matches no function line gives null instead of an empty
        // diagram.
        assertNull(check(message("api", "repo", "call", 99)))
    }
}
