package com.altatix.client.response

/** The schema of one SQL root, as replayed from its files in migration order. */
data class DatabaseDiagram(
    val root: String,
    /** The files in the order they were applied. */
    val migrations: List<String>,
    val migrationDetails: List<DatabaseMigration>,
    val tables: List<DatabaseTable>,
    val edges: List<DatabaseEdge>,
    val dialects: List<String>,
    val messages: List<String>,
)

/** A folder of SQL files that is drawn as one schema. */
data class DatabaseRoot(
    val dir: String,
    val files: Int,
    val tables: Int,
    val migrations: Int,
    val dialects: List<String>,
)

/** A table; [migration] is the order of the migration that created it. */
data class DatabaseTable(
    val id: String,
    val name: String,
    val columns: List<DatabaseColumn>,
    val primaryKey: List<String>,
    val file: String,
    val line: Int,
    val endLine: Int,
    val migration: Int = 0,
    val changes: List<DatabaseChange> = emptyList(),
)

data class DatabaseColumn(
    val name: String,
    val type: String,
    val nullable: Boolean,
    val defaultValue: String?,
    val primaryKey: Boolean,
)

/** A later migration's edit to a table. */
data class DatabaseChange(
    val migration: Int,
    val file: String,
    val line: Int,
    val text: String,
)

/** A relation between tables: declared in SQL, or inferred from a column's name ([source] "name"). */
data class DatabaseEdge(
    val id: String,
    val from: String,
    val to: String,
    val columns: List<String>,
    val file: String,
    val line: Int,
    val source: String = "sql",
)

data class DatabaseMigration(
    val file: String,
    val order: Int,
    val label: String,
    val tables: List<String>,
)

/** A span of a file that an answer points at. */
data class CodeLocation(
    val file: String,
    val line: Int,
    val endLine: Int,
    val label: String,
)
