package com.altatix.diagram.schema.dialect

/**
 * Matches a source to dialects by their characteristic tokens.
 */
object SqlDialects {
    /**
     * Patterns are matched against lowercased text, so they stay lowercase. A source may match
     * several dialects, and recognized keeps every match in list order.
     */
    val POSTGRESQL: KeywordDialect = KeywordDialect(
        label = "PostgreSQL",
        evidence = Regex("""\bserial\b|\bjsonb\b|::[a-z]|ilike|"public"\."""),
    )

    /**
     * Backtick-quoted identifiers count as evidence, so any `name` marks a source as MySQL.
     */
    val MYSQL: KeywordDialect = KeywordDialect(
        label = "MySQL / MariaDB",
        evidence = Regex("""auto_increment|engine\s*=|`[^`]+`|tinyint|on duplicate key"""),
    )

    /** SQLite's trailing table-option clauses (`without rowid`, `strict`) are blanked out before parsing. */
    val SQLITE: KeywordDialect = KeywordDialect(
        label = "SQLite",
        evidence = Regex("""autoincrement|without rowid|pragma\s+|sqlite_sequence"""),
        unsupported = Regex("""(?i)(?<=\))(\s*,?\s*\b(without\s+rowid|strict)\b)+(?=\s*;|\s*$)"""),
    )

    /**
     * Square-bracket quotation lets names such as [dbo].[orders] parse as quoted identifiers.
     */
    val SQL_SERVER: KeywordDialect = KeywordDialect(
        label = "SQL Server",
        evidence = Regex("""\bidentity\b|nvarchar|\[dbo]\.|^go\s*$|top\s*\(""", RegexOption.MULTILINE),
        options = { it.withSquareBracketQuotation(true) },
    )

    val ORACLE: KeywordDialect = KeywordDialect(
        label = "Oracle",
        evidence = Regex("""varchar2|number\s*\(|\bsequence\b|enable\s+constraint"""),
    )

    /** The built-in dialects. A caller may pass a different list. */
    val ALL: List<SqlDialect> = listOf(POSTGRESQL, MYSQL, SQLITE, SQL_SERVER, ORACLE)

    /** The dialects of [dialects] that [source] is recognizably written in. */
    fun recognized(source: String, dialects: List<SqlDialect> = ALL): List<SqlDialect> =
        dialects.filter { it.recognizes(source) }

    /** The names of the dialects [source] is recognizably written in. */
    fun detect(source: String, dialects: List<SqlDialect> = ALL): List<String> =
        recognized(source, dialects).map { it.label }
}
