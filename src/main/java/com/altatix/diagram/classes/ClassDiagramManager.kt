package com.altatix.diagram.classes

import com.altatix.client.response.ClassDiagram

/**
 * Builds the class diagrams of a file or a folder.
 */
interface ClassDiagramManager {

    /** The diagram of the target at [path], a file or a folder, optionally narrowed by [focus]; null when there is none. */
    suspend fun diagram(path: String, focus: String? = null): ClassDiagram?
}
