/*
 * A check either returns the fetched tag, which may be null, or wraps the thrown exception.
 */
package com.altarex.mod

internal sealed interface ReleaseCheckResult {
    data class Success(val tag: String?) : ReleaseCheckResult
    data class Failure(val error: Exception) : ReleaseCheckResult
}
