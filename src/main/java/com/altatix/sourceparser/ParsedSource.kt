package com.altatix.sourceparser

/** What [SourceParser] found in one file. */
data class ParsedSource(
    val path: String,
    val symbols: List<ParsedSymbol>,
    /** References to types not declared in this file. */
    val typeRefs: List<ParsedTypeRef>,
    /** References to types declared in this file. */
    val ownTypeRefs: List<ParsedTypeRef>,
    /** The calls made in each function's body. */
    val calls: List<ParsedCall> = emptyList(),
)

/** A declared type ([callable] false) or function, method or constructor ([callable] true). */
data class ParsedSymbol(
    val id: String,
    val name: String,
    val kind: String,
    val callable: Boolean,
    val path: String,
    /** The enclosing type's simple name. */
    val owner: String?,
    val signature: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
)

/** A type named at [line], as a [kind] of reference: supertype, property, parameter, return, variable, generic, construct, access. */
data class ParsedTypeRef(val name: String, val kind: String, val line: Int)

/** A call of [name] at [line] in the body of the function [from]. */
data class ParsedCall(val from: String, val name: String, val line: Int)
