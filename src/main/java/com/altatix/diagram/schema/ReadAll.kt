package com.altatix.diagram.schema

import com.altatix.cache.KeptAnswers
import com.altatix.diagram.schema.dialect.SqlDialects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Parses [files] concurrently on [Dispatchers.Default] — each cached in [parses] by path and
 * content fingerprint — and returns their results by path.
 */
internal suspend fun DefaultDatabaseManager.read(files: List<String>): Map<String, DefaultDatabaseManager.Read> = coroutineScope {
    // A failing read cancels the rest and rethrows; duplicate paths keep one entry.
    files.map { f ->
        async(Dispatchers.Default) {
            val text = sources.read(f)
            // The fingerprint in the key makes edited text miss the cache.
            val key = DefaultDatabaseManager.Parsed(f, KeptAnswers.fingerprint(text))
            f to parses.get(key) { DefaultDatabaseManager.Read(reader.read(f, text), SqlDialects.detect(text, dialects)) }
        }
    }.awaitAll().toMap()
}
