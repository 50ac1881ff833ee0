package com.altatix.diagram.schema.dialect

import net.sf.jsqlparser.parser.CCJSqlParser

/**
 * A SQL dialect, recognized from the source text and able to adjust parsing for it.
 */
interface SqlDialect {
    /** Human-readable name. */
    val label: String

    /** Whether this dialect recognizes [source], by its characteristic tokens or syntax. */
    fun recognizes(source: String): Boolean

    /**
     * Applies this dialect's options to a parser. Defaults to returning the parser unchanged.
     */
    fun configure(parser: CCJSqlParser): CCJSqlParser = parser

    /**
     * Rewrites [source] into a form the parser grammar accepts. Defaults to a no-op.
     */
    fun prepare(source: String): String = source
}
