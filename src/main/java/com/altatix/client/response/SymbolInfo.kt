package com.altatix.client.response

/** One declaration of a file's outline. */
data class SymbolInfo(
    val id: String,
    val name: String,
    val kind: String,
    val signature: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
)

/** What the index knows of one type. */
data class ClassInfo(val symbol: SymbolInfo?)
