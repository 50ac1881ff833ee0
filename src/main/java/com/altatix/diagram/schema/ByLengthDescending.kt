/*
 * Orders strings from longest to shortest.
 */
package com.altatix.diagram.schema

/** Longest first. */
internal class ByLengthDescending : Comparator<String> {
    /**
     * Swapping the arguments reverses order: lengths 5 and 3 give negative.
     */
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
