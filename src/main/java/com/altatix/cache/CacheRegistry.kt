package com.altatix.cache

/** The program's caches, under their names. */
class CacheRegistry {
    private val registered = LinkedHashMap<String, MemoryCache<*, *>>()

    fun register(name: String, cache: MemoryCache<*, *>) {
        synchronized(registered) { registered[name] = cache }
    }
}
