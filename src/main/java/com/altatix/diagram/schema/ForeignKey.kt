package com.altatix.diagram.schema

/**
 * Data-class equality compares every field, so the same key at two lines compares unequal.
 */
data class ForeignKey(
    val from: String,
    val columns: List<String>,
    val target: String,
    val line: Int,
    /** The constraint name, or null when none was given. */
    val name: String? = null,
)
