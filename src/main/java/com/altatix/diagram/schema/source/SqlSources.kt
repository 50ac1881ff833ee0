package com.altatix.diagram.schema.source

/** Endpoint-neutral access to SQL sources. */
interface SqlSources {
    /** Folder-relative path -> candidate .sql files. */
    suspend fun folders(): Map<String, List<String>>

    /** Raw content for [file]; a path that cannot be read is the empty string. */
    suspend fun read(file: String): String

    /**
     * Coarse identity of the SQL in scope; null is unknown/unversioned.
     */
    suspend fun version(): String? = null
}
