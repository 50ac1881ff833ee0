/*
 * Bundles tables, foreign keys, schema changes and statement effects into one value.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseTable

/**
 * Every list defaults to empty, so an empty schema needs no arguments.
 */
data class FileSchema(
    val tables: List<DatabaseTable> = emptyList(),
    val foreignKeys: List<ForeignKey> = emptyList(),
    val changes: List<SchemaChange> = emptyList(),
    val effects: List<StatementEffect> = emptyList(),
)
