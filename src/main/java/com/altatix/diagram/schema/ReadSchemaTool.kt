/*
 * Exposes the schema built from a folder's SQL files to a chat agent. The call method picks an SQL
 * root, asks the DatabaseManager for that root's diagram, then renders either a listing of every
 * table or one table in full. The companion's find, overview and describe work only on the
 * DatabaseDiagram they are given, so they can run without a tool instance. Both renderers map
 * table ids back to display names through the diagram's tables. Failures are thrown as
 * ToolFailure, each carrying a hint toward the next step, rather than returned.
 */
package com.altatix.diagram.schema

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseTable
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The database schema, as a tool: read from the folder's SQL files, with the migrations applied in order.
 *
 * It never reads live data.
 */
class ReadSchemaTool(private val database: DatabaseManager) : AiTool {
    override val name = "read_schema"
    override val title = "Reading the schema"
    override val description =
        "Read the database schema from the folder's SQL files, migrations applied in order. Without `table`: every table with " +
            "its column count and the tables it points to. With `table`: its columns and types, primary key, the tables it " +
            "points to and that point to it (declared in SQL, or inferred from a column name), the migrations that changed it, " +
            "and where it is created. Never live data."
    /**
     * Neither property is marked required, so a call with no arguments lists the tables of the
     * first root.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("root", "The SQL folder, as the user's context names it. Default: the main one.")
        .addStringProperty("table", "A table name, to read that table in full.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val roots = database.roots()
        // This check must come before the default root is chosen, because roots.first() throws on
        // an empty list.
        if (roots.isEmpty()) {
            throw ToolFailure("No SQL files were found in this folder.",
                "the project may keep its schema elsewhere (an ORM's entities); search_code for them.")
        }
        // The requested root without surrounding slashes, or else the first one.
        val root = string(args, "root")?.trim('/') ?: roots.first().dir
        // A null diagram means no SQL lies under the given root. The hint then lists at most eight
        // roots, and an empty dir is shown as "(whole folder)".
        val diagram = database.diagram(root)
            ?: throw ToolFailure("No SQL is under $root.",
                "the SQL folders are: ${roots.take(8).joinToString { it.dir.ifEmpty { "(whole folder)" } }}.")

        val table = string(args, "table")
        if (table == null) {
            return ToolResult(overview(diagram), "${diagram.tables.size} tables",
                next = "read_schema with a table reads it in full.")
        }
        val found = find(diagram, table)
            ?: throw ToolFailure("No table named $table in $root.", "read_schema without a table lists them.")
        // The CodeLocation spans the statement that creates the table, from line to endLine of its
        // file.
        return ToolResult(describe(diagram, found), found.name,
            listOf(CodeLocation(found.file, found.line, found.endLine, found.name)))
    }

    companion object {
        /**
         * A table by its name, ignoring case, or else by its id: the part of the name after the last dot, lowercased.
         */
        fun find(diagram: DatabaseDiagram, name: String): DatabaseTable? =
            diagram.tables.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: diagram.tables.firstOrNull { it.id == name.substringAfterLast('.').lowercase() }

        /**
         * Edges whose source is "name" were inferred from column names, so the header counts them
         * apart. Each table line lists its distinct targets. For example, a table orders with two
         * edges to users and 5 columns gives "- orders (5 columns) → users". Any messages in the
         * diagram follow as notes.
         */
        fun overview(d: DatabaseDiagram): String = buildString {
            val inferred = d.edges.count { it.source == "name" }
            appendLine("Schema of ${d.root.ifEmpty { "the whole folder" }}: ${d.tables.size} tables and ${d.edges.size} relations" +
                (if (inferred > 0) " ($inferred inferred from column names, not declared)" else "") +
                ", from ${d.migrations.size} SQL files applied in order.")
            // An edge target that matches no table id falls back to the raw id in the listing.
            val names = d.tables.associate { it.id to it.name }
            for (table in d.tables.sortedBy { it.name }) {
                val references = d.edges.filter { it.from == table.id }.map { names[it.to] ?: it.to }.distinct()
                appendLine("- ${table.name} (${table.columns.size} columns)" +
                    if (references.isNotEmpty()) " → ${references.joinToString()}" else "")
            }
            for (note in d.messages) appendLine("Note: $note")
        }.trimEnd()

        /**
         * Each column is shown with its type, a key or required flag, its default and the first
         * outgoing edge that covers it. Incoming edges and later changes follow. The trailing
         * newline left by appendLine is trimmed at the end.
         */
        fun describe(d: DatabaseDiagram, t: DatabaseTable): String = buildString {
            val names = d.tables.associate { it.id to it.name }
            // This is the label of the migration whose order equals the table's migration. When
            // none matches, the " by …" part is omitted.
            val created = d.migrationDetails.firstOrNull { it.order == t.migration }?.label
            appendLine("Table ${t.name}, created at ${t.file}:${t.line}-${t.endLine}" +
                (created?.let { " by $it" } ?: "") + ".")
            appendLine("Columns:")
            for (column in t.columns) {
                // The column name is lowercased before it is searched for in the edge's columns.
                // If several edges cover the same column, only the first is shown.
                val reference = d.edges.firstOrNull {
                    it.from == t.id && it.columns.contains(column.name.lowercase())
                }
                // The primary key flag wins over required, so a non-null primary key column shows
                // only ", primary key".
                val flag = if (column.primaryKey) ", primary key" else if (!column.nullable) ", required" else ""
                val default = column.defaultValue?.let { ", default $it" } ?: ""
                val target = reference?.let {
                    " → ${names[it.to] ?: "an undeclared table"}" +
                        if (it.source == "name") " (inferred from the name)" else " (declared at ${it.file}:${it.line})"
                } ?: ""
                appendLine("  ${column.name} ${column.type}$flag$default$target")
            }
            // An edge from this table to itself appears both on its column and in this list.
            val pointedToBy = d.edges.filter { it.to == t.id }
            if (pointedToBy.isNotEmpty()) {
                appendLine("Pointed to by: " + pointedToBy.joinToString {
                    "${names[it.from] ?: it.from}.${it.columns.joinToString(",")}" +
                        (if (it.source == "name") " (inferred)" else "")
                })
            }
            if (t.changes.isNotEmpty()) {
                appendLine("Changed by later migrations:")
                for (change in t.changes) {
                    // When no migration's order matches the change, the change's file path is used
                    // as its label.
                    val label = d.migrationDetails.firstOrNull { it.order == change.migration }?.label ?: change.file
                    appendLine("  $label: ${change.text} (${change.file}:${change.line})")
                }
            }
        }.trimEnd()
    }
}
