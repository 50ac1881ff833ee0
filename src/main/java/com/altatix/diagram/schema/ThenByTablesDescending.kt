package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseRoot

/** Falls back to the most tables first when [primary] ties. */
internal class ThenByTablesDescending(
    private val primary: Comparator<Pair<String, DatabaseRoot>>,
) : Comparator<Pair<String, DatabaseRoot>> {
    override fun compare(a: Pair<String, DatabaseRoot>, b: Pair<String, DatabaseRoot>): Int {
        val c = primary.compare(a, b)
        // This is reached only on a tie, and comparing b to a puts 5 tables ahead of 3.
        return if (c != 0) c else compareValues(b.second.tables, a.second.tables)
    }
}
