/*
 * Represents schema edits as a closed set of immutable data classes, each recording its source
 * line through `line`. Because the interface is sealed, a `when` over a SchemaChange can cover
 * every variant without an else branch.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable

sealed interface SchemaChange {
    val line: Int

    /**
     * Holds the full table object and its foreign keys, not just a table name.
     */
    data class CreateTable(
        val table: DatabaseTable,
        val keys: List<ForeignKey>,
        override val line: Int,
    ) : SchemaChange

    data class DropTable(
        val table: String,
        override val line: Int,
    ) : SchemaChange

    data class RenameTable(
        val table: String,
        val to: String,
        override val line: Int,
    ) : SchemaChange

    data class AddColumn(
        val table: String,
        val column: DatabaseColumn,
        override val line: Int,
    ) : SchemaChange

    data class DropColumn(
        val table: String,
        val column: String,
        override val line: Int,
    ) : SchemaChange

    data class RenameColumn(
        val table: String,
        val column: String,
        val to: String,
        override val line: Int,
    ) : SchemaChange

    /**
     * Both type and nullable may be null, so one change can alter either property, both or
     * neither.
     */
    data class AlterColumn(
        val table: String,
        val column: String,
        val type: String?,
        val nullable: Boolean?,
        override val line: Int,
    ) : SchemaChange

    data class AddPrimaryKey(
        val table: String,
        val columns: List<String>,
        override val line: Int,
    ) : SchemaChange

    data class AddForeignKey(val key: ForeignKey) : SchemaChange {
        /**
         * No line is stored here; it is read from the key on each access, so it always matches
         * key.line.
         */
        override val line: Int get() = key.line
    }

    data class DropConstraint(
        val table: String,
        val name: String,
        override val line: Int,
    ) : SchemaChange
}
