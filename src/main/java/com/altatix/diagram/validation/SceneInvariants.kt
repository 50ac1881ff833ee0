/*
 * Checks a built scene against its request: matching kind, format version 1, unique node and edge
 * ids, and edges whose endpoints are existing nodes; each failure throws IllegalArgumentException.
 */
package com.altatix.diagram.validation

import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene

/** Scene consistency checks. */
object SceneInvariants : SceneValidator {
    const val VERSION = 1

    override fun check(request: DiagramRequest, scene: DiagramScene) {
        require(scene.kind == request.kind && scene.version == VERSION) { "Unsupported or mismatched scene" }
        // The set drops repeats, so a size below the node count means a duplicate id.
        val ids = scene.nodes.map { it.id }.toSet()
        require(ids.size == scene.nodes.size) { "Duplicate node ids" }
        require(scene.edges.map { it.id }.distinct().size == scene.edges.size) {
            "Duplicate edge ids"
        }
        require(scene.edges.all { it.from in ids && it.to in ids }) {
            "Edges must name existing nodes, including explicit unresolved nodes"
        }
    }
}
