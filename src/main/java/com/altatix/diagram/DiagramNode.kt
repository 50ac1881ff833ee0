/*
 * Immutable node record; details is an ordered list of pairs, so keys may repeat.
 */
package com.altatix.diagram

data class DiagramNode(
    val id: String,
    val label: String,
    val kind: String,
    val source: DiagramSource? = null,
    val details: List<Pair<String, String>> = emptyList(),
    val state: String? = null,
    val group: String? = null,
    val unresolved: Boolean = false,
)
