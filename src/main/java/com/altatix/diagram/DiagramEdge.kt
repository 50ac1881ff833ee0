/*
 * Immutable link record from `from` to `to`; data class gives equality, hashCode and copy().
 */
package com.altatix.diagram

data class DiagramEdge(
    val id: String,
    val from: String,
    val to: String,
    val label: String = "",
    val kind: String = "relationship",
    val evidence: DiagramEvidence = DiagramEvidence.STRUCTURAL,
    val source: DiagramSource? = null,
    val unresolved: Boolean = false,
)
