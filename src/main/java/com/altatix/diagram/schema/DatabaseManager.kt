package com.altatix.diagram.schema

import com.altatix.client.migration.MigrationPicture
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseRoot

/**
 * Finds database roots and builds the [DatabaseDiagram] for each.
 */
public interface DatabaseManager {
    /** All database roots. */
    public suspend fun roots(): List<DatabaseRoot>

    /** One root's full diagram. */
    public suspend fun diagram(root: String): DatabaseDiagram?

    /** Which root owns [file], or null. */
    public suspend fun rootFor(file: String): String?

    /** The migration picture for [file] with its current [text]; none by default. */
    public suspend fun migration(file: String, text: String): MigrationPicture? = null
}
