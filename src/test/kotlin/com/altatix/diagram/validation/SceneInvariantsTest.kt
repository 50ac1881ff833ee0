/*
 * Checks that SceneInvariants.check accepts a consistent class scene and throws
 * IllegalArgumentException for each single broken rule.
 */
package com.altatix.diagram.validation

import com.altatix.diagram.DiagramEdge
import com.altatix.diagram.DiagramEvidence
import com.altatix.diagram.DiagramKind
import com.altatix.diagram.DiagramNode
import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene
import kotlin.test.Test
import kotlin.test.assertFailsWith

class SceneInvariantsTest {
    private val request = DiagramRequest(DiagramKind.CLASS, "src")
    private val nodes = listOf(DiagramNode("a", "A", "class"), DiagramNode("b", "B", "class"))
    private val scene = DiagramScene(id = "s", kind = DiagramKind.CLASS, title = "t", evidence = DiagramEvidence.STRUCTURAL,
        nodes = nodes, edges = listOf(DiagramEdge("e", "a", "b")))

    @Test
    fun `a sound scene passes and each broken invariant throws`() {
        // The base scene must pass, so each failure below comes from its one change. The changes
        // are a kind other than the request's, version 2, a repeated node id, a repeated edge and
        // an edge to a node id that does not exist.
        SceneInvariants.check(request, scene)
        val broken = listOf(
            scene.copy(kind = DiagramKind.SEQUENCE),
            scene.copy(version = 2),
            scene.copy(nodes = nodes + nodes[0]),
            scene.copy(edges = scene.edges + scene.edges),
            scene.copy(edges = listOf(DiagramEdge("e", "a", "missing"))),
        )
        for (s in broken) assertFailsWith<IllegalArgumentException> { SceneInvariants.check(request, s) }
    }
}
