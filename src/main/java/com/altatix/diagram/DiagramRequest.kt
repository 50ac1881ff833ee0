/*
 * Immutable request naming kind and subject; focus, snapshot, options are optional.
 */
package com.altatix.diagram

data class DiagramRequest(
    val kind: DiagramKind,
    val subject: String,
    val focus: String? = null,
    val snapshot: String? = null,
    val options: Map<String, String> = emptyMap(),
)
