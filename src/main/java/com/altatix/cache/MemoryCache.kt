package com.altatix.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Values computed once per key in [scope] and kept under [policy]: the least recently used entry
 * goes first past the size, and an entry left unused for the idle time is dropped. Concurrent gets
 * of one key share one computation; a failed computation is not kept.
 */
class MemoryCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
) {
    private class Entry<V>(val value: Deferred<V>, var used: Long)

    // Access order: iteration starts at the least recently used entry.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    suspend fun get(key: K, compute: suspend () -> V): V {
        val entry = synchronized(entries) {
            val now = System.nanoTime()
            entries.values.removeIf { now - it.used > policy.idleTtl.toNanos() }
            entries[key]?.also { it.used = now } ?: Entry(scope.async { compute() }, now).also {
                entries[key] = it
                while (entries.size > policy.maxEntries) entries.remove(entries.keys.first())
            }
        }
        return try {
            entry.value.await()
        } catch (e: Throwable) {
            if (entry.value.isCompleted) synchronized(entries) { entries.remove(key, entry) }
            throw e
        }
    }
}
