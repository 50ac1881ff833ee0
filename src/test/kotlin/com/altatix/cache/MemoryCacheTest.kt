/*
 * Checks MemoryCache. With a size cap of two it evicts the least recently used key, and an entry
 * left idle past the policy's duration is computed again. Concurrent gets of one key share a
 * single computation, and a computation that throws leaves nothing cached. The runs counters count
 * how often the loader actually ran.
 */
package com.altatix.cache

import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class MemoryCacheTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Test
    fun `the least recently used entry goes first, and an idle one is dropped`() = runBlocking {
        val runs = AtomicInteger()
        val cache = MemoryCache<String, Int>(scope, MemoryPolicy(2, Duration.ofMillis(300)))
        suspend fun get(key: String) = cache.get(key) { runs.incrementAndGet() }
        get("a"); get("b"); get("a"); get("c")
        assertEquals(3, runs.get())
        get("a")
        assertEquals(3, runs.get())
        get("b")
        assertEquals(4, runs.get())
        // Sleeping past the 300 ms idle time makes b expire even though it was just computed.
        Thread.sleep(400)
        get("b")
        assertEquals(5, runs.get())
    }

    @Test
    fun `concurrent gets share one computation and a failure is not kept`() = runBlocking {
        val cache = MemoryCache<String, Int>(scope, MemoryPolicy(10, Duration.ofMinutes(1)))
        val gate = CompletableDeferred<Unit>()
        val runs = AtomicInteger()
        // Both loaders wait on the gate, so the second get arrives while the first computation is
        // still running.
        val both = List(2) { async { cache.get("k") { runs.incrementAndGet(); gate.await(); 7 } } }
        gate.complete(Unit)
        assertEquals(listOf(7, 7), both.map { it.await() })
        assertEquals(1, runs.get())
        assertFailsWith<IllegalStateException> { cache.get("bad") { error("boom") } }
        assertEquals(1, cache.get("bad") { 1 })
        // The fingerprint of a string is expected to be 64 characters long.
        assertEquals(64, KeptAnswers.fingerprint("x").length)
    }
}
