package com.altatix.diagram.infra

/** A terraform cross-reference: the resource ref, a target attribute, and where it sits. */
data class TfRef(
    val kind: String,
    val type: String,
    val name: String,
    val output: String?,
    val attribute: String,
    val line: Int,
    val inner: String = attribute,
    val field: String? = null,
    val key: String? = null,
)
