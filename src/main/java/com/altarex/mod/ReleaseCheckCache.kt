/*
 * Caches a release lookup and reuses it until a deadline set from the injected clock.
 */
package com.altarex.mod

internal class ReleaseCheckCache(
    private val clock: () -> Long,
    private val fetch: () -> String?,
) {
    private var cached: ReleaseCheckResult? = null
    private var nextCheckAt = 0L

    /**
     * Synchronized, so concurrent callers never fetch at once and the cache and deadline are read
     * and written together.
     */
    @Synchronized
    fun check(force: Boolean = false): ReleaseCheckResult {
        val current = cached
        // force skips the deadline, and the first call always fetches.
        if (current != null && !force && clock() < nextCheckAt) return current
        val result = try {
            ReleaseCheckResult.Success(fetch())
        } catch (error: Exception) {
            ReleaseCheckResult.Failure(error)
        }
        cached = result
        // Failed checks are retried sooner than successful ones
        nextCheckAt = clock() + if (result is ReleaseCheckResult.Success) 15 * 60_000L else 60_000L
        return result
    }
}
