package com.altatix.diagram.schema

/**
 * Runs [compute] and wraps its result in a [DefaultDatabaseManager.Answer].
 */
internal suspend fun keptAnswer(compute: suspend () -> Any?): DefaultDatabaseManager.Answer =
    DefaultDatabaseManager.Answer(compute())
