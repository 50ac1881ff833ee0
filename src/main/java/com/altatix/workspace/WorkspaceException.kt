package com.altatix.workspace

/** A request about the workspace that failed, with an HTTP-like [status]. */
class WorkspaceException(val status: Int, message: String) : RuntimeException(message)
