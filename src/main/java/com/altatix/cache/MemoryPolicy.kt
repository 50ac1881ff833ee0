package com.altatix.cache

import java.time.Duration

/** At most [maxEntries] kept; an entry unused for [idleTtl] is dropped. */
data class MemoryPolicy(val maxEntries: Long, val idleTtl: Duration)
