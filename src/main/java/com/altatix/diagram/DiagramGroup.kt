/*
 * Immutable group record with optional parent; kind defaults to "group".
 */
package com.altatix.diagram

data class DiagramGroup(
    val id: String,
    val label: String,
    val kind: String = "group",
    val parent: String? = null,
)
