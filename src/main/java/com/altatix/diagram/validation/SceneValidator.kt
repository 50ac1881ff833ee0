package com.altatix.diagram.validation

import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene

/** Invariant checks for a scene built for a request. */
interface SceneValidator {
    /**
     * With a Unit result, a broken invariant can only be reported by throwing.
     */
    fun check(request: DiagramRequest, scene: DiagramScene)
}
