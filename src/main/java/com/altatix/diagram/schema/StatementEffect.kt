package com.altatix.diagram.schema

/**
 * The effects one parsed statement has on the data state: rows inserted, updated or deleted in a
 * table, and indexes created or dropped. Each effect names its [table] so it can be filtered to a
 * single table's history.
 */
sealed interface StatementEffect {
    /** The table whose data this effect concerns. Null only for an index that named no table. */
    val table: String?

    /** Line of the statement that produced this effect. */
    val line: Int

    /**
     * A data change on one table.
     *
     * @property kind the kind of data change.
     * @property columns columns written or set; empty when the statement named none.
     * @property rows rows the statement supplied, when known.
     * @property where the WHERE clause, when present.
     * @property from the source being read, when present.
     */
    data class Rows(
        override val table: String,
        val kind: String,
        override val line: Int,
        val columns: List<String> = emptyList(),
        val rows: Int? = null,
        val where: String? = null,
        val from: String? = null,
    ) : StatementEffect

    /**
     * An index created on, or dropped from, a table.
     *
     * @property name the index name, when the statement named one.
     */
    data class Index(
        override val table: String?,
        val name: String?,
        val columns: List<String>,
        val unique: Boolean,
        val dropped: Boolean,
        override val line: Int,
    ) : StatementEffect
}
