/*
 * Extends a pair comparator so that its ties sort by root directory, ascending.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseRoot

/** Falls back to ascending root directory when [primary] ties. */
internal class ThenByDir(
    private val primary: Comparator<Pair<String, DatabaseRoot>>,
) : Comparator<Pair<String, DatabaseRoot>> {
    override fun compare(a: Pair<String, DatabaseRoot>, b: Pair<String, DatabaseRoot>): Int {
        val c = primary.compare(a, b)
        // A nonzero primary result wins; on ties, dir "a" comes before "b".
        return if (c != 0) c else compareValues(a.second.dir, b.second.dir)
    }
}
