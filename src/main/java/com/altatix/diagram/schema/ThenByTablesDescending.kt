package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseRoot

/** Falls back to the most tables first when [thenByDescending] ties. */
internal class ThenByTablesDescending(
    private val thenByDescending: Comparator<Pair<String, DatabaseRoot>>,
) : Comparator<Pair<String, DatabaseRoot>> {
    override fun compare(a: Pair<String, DatabaseRoot>, b: Pair<String, DatabaseRoot>): Int {
        val c = thenByDescending.compare(a, b)
        // This is reached only on a tie, and comparing b to a puts 5 tables ahead of 3.
        return if (c != 0) c else compareValues(b.second.tables, a.second.tables)
    }
}
