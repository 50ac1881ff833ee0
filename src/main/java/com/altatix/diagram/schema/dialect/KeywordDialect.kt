package com.altatix.diagram.schema.dialect

import net.sf.jsqlparser.parser.CCJSqlParser

/**
 * A dialect recognized by the presence of characteristic tokens or syntax, configured uniformly.
 */
class KeywordDialect(
    override val label: String,
    private val evidence: Regex,
    /**
     * Clauses the parser grammar cannot handle. Matches are blanked out in [prepare] so the
     * statement still parses.
     */
    private val unsupported: Regex? = null,
    private val options: (CCJSqlParser) -> CCJSqlParser = { it },
) : SqlDialect {
    // Evidence is matched against the lowercased source, so its patterns must be written in
    // lowercase; SERIAL still matches \bserial\b.
    override fun recognizes(source: String): Boolean = evidence.containsMatchIn(source.lowercase())

    override fun configure(parser: CCJSqlParser): CCJSqlParser = options(parser)

    override fun prepare(source: String): String {
        // Without an unsupported pattern, the source passes through untouched.
        val drop = unsupported ?: return source
        // Replace with spaces of equal length so positions in the source are kept.
        return drop.replace(source) { " ".repeat(it.value.length) }
    }
}
