/*
 * Looks up published GitHub releases and picks a tag through ReleaseSelection, comparing against
 * the installed version name. check hands off to a ReleaseCheckCache that was built with the
 * elapsed-realtime clock and fetchTag, so the cache decides when a network call happens. Failure
 * results are logged at debug level and still returned to the caller. canPrompt and recordPrompt
 * pass the same monotonic clock to a ReleasePromptPolicy for a given tag.
 */
package com.altarex.mod

import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

internal object GitHubReleaseChecker {
    /**
     * Ends in "tag/", so appending a release tag gives that release's page.
     */
    const val RELEASE_PAGE = "https://github.com/example-dev/Motorola-Tweak-Mod/releases/tag/"

    /**
     * Only one page is read, so at most 100 releases are considered.
     * The system property `altarex.release_api_url`, when set, is read instead.
     */
    private const val API_URL =
        "https://api.github.com/repos/example-dev/Motorola-Tweak-Mod/releases?per_page=100"
    private val prompts = ReleasePromptPolicy()
    /**
     * The clock and the fetch are passed as functions, so the cache controls when and how often
     * fetchTag runs.
     */
    private val cache = ReleaseCheckCache(SystemClock::elapsedRealtime, ::fetchTag)

    fun canPrompt(tag: String): Boolean {
        return prompts.canPrompt(tag, SystemClock.elapsedRealtime())
    }

    fun recordPrompt(tag: String) {
        prompts.recordPrompt(tag, SystemClock.elapsedRealtime())
    }

    /**
     * force is handed to the cache unchanged.
     */
    fun check(force: Boolean = false): ReleaseCheckResult {
        return cache.check(force).also { result ->
            if (result is ReleaseCheckResult.Failure) {
                Log.d("AltaRexMod", "GitHub release check unavailable", result.error)
            }
        }
    }

    /**
     * Returns whatever tag ReleaseSelection chooses, which may be null. A non-200 status or
     * malformed JSON throws out of this method. Once the connection is opened, the finally block
     * disconnects it.
     */
    private fun fetchTag(): String? {
        val connection = URL(System.getProperty("altarex.release_api_url", API_URL)).openConnection() as HttpURLConnection
        return try {
            // Ten-second connect and read limits stop a stalled request from blocking the check
            // indefinitely.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Caching is disabled and a no-cache header is sent, so each fetch reads the current
            // release list.
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/vnd.github+json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
            connection.setRequestProperty("User-Agent", "MockingBatwing/${BuildConfig.VERSION_NAME}")

            val code = connection.responseCode
            // Any status other than 200 becomes an exception carrying the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("GitHub HTTP $code")
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val releases = JSONArray(body)
            // Keep installed in step with the version sent in the User-Agent header.
            ReleaseSelection.newestTag(
                releases =
                    (0 until releases.length()).asSequence().map { index ->
                        val release = releases.getJSONObject(index)
                        // getString and getBoolean throw JSONException when a release lacks one of
                        // these fields, which fails the whole fetch.
                        PublishedRelease(
                            tag = release.getString("tag_name"),
                            draft = release.getBoolean("draft"),
                            prerelease = release.getBoolean("prerelease"),
                        )
                    },
                installed = BuildConfig.VERSION_NAME,
            )
        } finally {
            connection.disconnect()
        }
    }
}
