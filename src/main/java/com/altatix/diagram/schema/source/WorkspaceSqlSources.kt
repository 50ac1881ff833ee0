/*
 * Adapts a workspace to SqlSources by grouping .sql paths by directory, decoding files as UTF-8
 * and building a version from the workspace root and its index snapshot.
 */
package com.altatix.diagram.schema.source

import com.altatix.workspace.WorkspaceManager

/** SQL as served by a workspace (`tree` + `file`). */
class WorkspaceSqlSources(private val workspace: WorkspaceManager) : SqlSources {
    /**
     * A path with no slash groups under the empty key, e.g. "a.sql" under "" and "db/x.sql" under
     * "db".
     */
    override suspend fun folders() =
        if (workspace.root == null) emptyMap()
        else workspace.tree().files.filter { it.endsWith(".sql", ignoreCase = true) }
            .groupBy { it.substringBeforeLast('/', "") }

    /**
     * Any exception from the workspace read becomes the empty string.
     */
    override suspend fun read(file: String): String =
        runCatching { String(workspace.file(file), Charsets.UTF_8) }.getOrDefault("")

    override suspend fun version(): String? {
        val root = workspace.root ?: return null
        val status = runCatching { workspace.status() }.getOrNull() ?: return null
        // A partial index has no version.
        if (status.partial) return null
        // With no snapshot the version is unknown.
        return status.snapshot?.let { "$root|$it" }
    }
}
