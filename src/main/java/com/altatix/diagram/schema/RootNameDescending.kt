/*
 * Orders pairs by their string key in reverse natural order.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseRoot

/** Descending by the pair's first component. */
internal class RootNameDescending : Comparator<Pair<String, DatabaseRoot>> {
    /**
     * Swapping the arguments puts key "b" before "a".
     */
    override fun compare(a: Pair<String, DatabaseRoot>, b: Pair<String, DatabaseRoot>): Int =
        compareValues(b.first, a.first)
}
