package com.altatix.client.migration

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable

/** What one SQL file does to the schema that the files before it built. */
data class MigrationPicture(
    val root: String,
    val file: String,
    /** The file's place among the migrations, from 1; null when it is not one. */
    val sequence: Int?,
    val total: Int,
    val previous: String?,
    val next: String?,
    val tables: List<MigrationTable>,
    val edges: List<DatabaseEdge>,
    val steps: List<MigrationStep>,
    val dialects: List<String>,
    val looseIndexes: List<MigrationIndex>,
)

/** A table the file touches, with its [status] and each changed column's status by name. */
data class MigrationTable(
    val table: DatabaseTable,
    val status: String,
    val columns: Map<String, String> = emptyMap(),
    val removed: List<DatabaseColumn> = emptyList(),
    val renamedFrom: String? = null,
    val indexes: List<MigrationIndex> = emptyList(),
    val data: List<MigrationRows> = emptyList(),
)

data class MigrationIndex(
    val name: String?,
    val columns: List<String>,
    val unique: Boolean,
    val dropped: Boolean,
    val line: Int,
)

data class MigrationRows(
    val kind: String,
    val line: Int,
    val columns: List<String>,
    val rows: Int?,
    val where: String?,
    val from: String?,
)

data class MigrationStep(val line: Int, val kind: String, val text: String)
