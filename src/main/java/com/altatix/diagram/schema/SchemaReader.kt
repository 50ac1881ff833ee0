/*
 * Turns a file's name and source text into a FileSchema through a single read call.
 */
package com.altatix.diagram.schema

interface SchemaReader {
    fun read(
        file: String,
        source: String,
    ): FileSchema
}
