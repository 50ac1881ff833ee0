package com.altatix.diagram.infra

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraRoot

/**
 * The infra module manager: root discovery, root diagrams and file -> root assignment.
 */
interface InfraManager {

    /** Discover the infra roots. */
    suspend fun roots(): List<InfraRoot>

    /** A root's graph. */
    suspend fun diagram(root: String): InfraDiagram?

    /** The root owning [file]; null when the file belongs to no root. */
    suspend fun rootFor(file: String): String?
}
