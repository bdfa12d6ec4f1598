package app.ios.wda

import java.util.concurrent.ConcurrentHashMap

/**
 * Short-window memoization cache for raw JSON responses, keyed by string.
 *
 * Entries are reused for at most 2 s after they were fetched.
 */
internal object ResponseCache {
    private const val WINDOW_MS = 2_000L

    /** Full entry retained in the cache: the raw body plus the time it was first fetched. */
    internal data class Entry(
        val rawJson: String,
        val atMs: Long,
    )

    private val cache = ConcurrentHashMap<String, Entry>()

    /**
     * Return the cached `rawJson` for [key] if it is still within the [WINDOW_MS] window. On miss (or
     * expiry) execute [fetch]; store the result under [key] only when it is non-null. The cache holds
     * exactly one entry per key; entries are only replaced or invalidated, never evicted.
     */
    fun cachedFetch(key: String, fetch: () -> String?): String? {
        /**
         * Taken before fetch, so a fetch lasting 500 ms leaves the entry servable for only 1500 ms
         * more.
         */
        val now = System.currentTimeMillis()
        val existing = cache[key]

        /**
         * Strict comparison: an entry exactly 2000 ms old is refetched.
         */
        if (existing != null && (now - existing.atMs) < WINDOW_MS) {
            return existing.rawJson
        }

        /**
         * Null results are not cached; a stale entry stays stored but is not served.
         */
        val fresh = fetch() ?: return null
        /**
         * Concurrent misses can each fetch; the last write wins.
         */
        cache[key] = Entry(fresh, now)
        return fresh
    }

    /** Drop any cached entry for [key] so the next read re-fetches fresh state. */
    fun invalidate(key: String) {
        cache.remove(key)
    }
}
