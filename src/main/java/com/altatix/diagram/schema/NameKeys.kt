package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable

/**
 * Infers relationships from column names of the form `<entity>Id` / `<entity>_id`
 * for columns not already covered by a declared edge.
 */
object NameKeys {

    fun infer(tables: List<DatabaseTable>, declared: List<DatabaseEdge>): List<DatabaseEdge> {
        // Only tables with a primary key or an `id` column can be the target of a naming inference.
        val byName = tables
            .filter { it.primaryKey.isNotEmpty() || it.columns.any { c -> c.name.equals("id", true) } }
            .associateBy { it.id }
        val taken = declared.flatMap { e -> e.columns.map { "${e.from}:$it" } }.toSet()
        return tables.flatMap { table ->
            table.columns.mapNotNull { col ->
                val name = col.name.lowercase()
                // Skip a table's single-column primary key and any column already in a declared
                // edge. Members of a composite key can still be inferred.
                if ((col.primaryKey && table.primaryKey.size == 1) ||
                    "${table.id}:$name" in taken
                ) return@mapNotNull null
                // `orderItemId` → `orderItem` → `order_item`. A bare `_id` leaves an empty stem,
                // so no edge is made.
                val stem = SUFFIX.find(col.name)?.groupValues?.get(1)
                    ?.let(::snake)?.trimEnd('_')?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // The first candidate wins, longest stem first. A column never points back to its
                // own table.
                val target = targets(stem).firstOrNull { it in byName && it != table.id }
                    ?: return@mapNotNull null
                DatabaseEdge(
                    "name:${table.id}:$name", table.id, target, listOf(name),
                    table.file, table.line, "name"
                )
            }
        }
    }

    /**
     * The lazy group plus the optional underscore gives `user_id` → `user`, not `user_`.
     */
    private val SUFFIX = Regex("^(.+?)_?(?:id|Id|ID)$")

    /** `order_item` → `order_item`, `item`, each also in its `+s` / `+es` / `ies` form. */
    private fun targets(stem: String): List<String> {
        val words = stem.split('_').filter { it.isNotEmpty() }
        // `a_b_c` yields `a_b_c`, `b_c`, `c`, in that order.
        return (words.indices.map { words.drop(it).joinToString("_") }).flatMap(::plurals)
    }

    private fun plurals(word: String) = buildList {
        add(word); add(word + "s"); add(word + "es")
        // `category` → `categories`.
        if (word.endsWith("y")) add(word.dropLast(1) + "ies")
    }

    private fun snake(name: String) = name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
}
