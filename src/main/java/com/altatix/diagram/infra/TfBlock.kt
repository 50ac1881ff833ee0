package com.altatix.diagram.infra

/** One top-level HCL block of the given [kind]. */
data class TfBlock(
    val kind: String,
    val labels: List<String>,
    val file: String,
    /** Start line of the block in [file]. */
    val line: Int,
    /** Last line of the block in [file]. */
    val endLine: Int,
    val refs: List<TfRef>,
    /** Attributes read from the block body, keyed by name. */
    val attributes: Map<String, String>,
    /** Iteration head of the block, or null if it has none. */
    val repeat: String?,
) {
    /**
     * First label, or empty if the block has none. For kinds other than resource and data, this is
     * the same label that [name] returns.
     */
    val type get() = labels.getOrNull(0).orEmpty()
    // resource and data blocks carry their type as the first label, so the name is the second
    val name get() = labels.getOrNull(if (kind == "resource" || kind == "data") 1 else 0).orEmpty()
}
