/*
 * Tests the update check end to end and in parts. A local ReleaseServer serves a releases JSON
 * file, and the altarex.release_api_url property points the app at it. MainActivity's check
 * button, or the auto-check on open, then shows a toast or an AlertDialog. Further tests cover the
 * pure pieces with fixed inputs: ReleaseVersion ordering, ReleaseSelection choosing a tag,
 * ReleaseCheckCache timing with an injected clock, and ReleasePromptPolicy's repeat rule. One
 * server per test instance is reused across serve calls, and the original property is put back
 * afterwards.
 */
package com.altarex.mod

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import releases.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val temp = TemporaryFolder()
    /**
     * Lazy, because the folder rule creates temp.root only after the instance is built.
     */
    private val releasesFile by lazy { File(temp.root, "releases.json") }
    /**
     * Started by the first serve and reused, so later serve calls only rewrite the file it reads.
     */
    private var server: ReleaseServer? = null
    /**
     * Read at construction so that stopServer can put the original value back.
     */
    private val localUrl = System.getProperty("altarex.release_api_url")

    @After
    fun stopServer() {
        System.setProperty("altarex.release_api_url", localUrl)
        server?.close()
    }

    // Each release is "tag", "tag draft" or "tag pre".
    private fun serve(vararg releases: String) {
        // Appending "" guarantees a second element to destructure. "v2.6.0-beta.1 pre" gives tag
        // "v2.6.0-beta.1" and kind "pre", while "v2.6.0" gives kind "", so both flags are false.
        releasesFile.writeText(releases.joinToString(",", "[", "]") { release ->
            val (tag, kind) = (release.split(" ") + "").take(2)
            """{"tag_name":"$tag","draft":${kind == "draft"},"prerelease":${kind == "pre"}}"""
        })
        if (server == null) server = ReleaseServer(releasesFile.toPath(), 0)
        System.setProperty("altarex.release_api_url", server!!.url())
    }

    private fun open(autoCheck: Boolean): MainActivity {
        // Stored before the activity is built, because the auto-check decision is made on open.
        SettingsStore(RuntimeEnvironment.getApplication()).autoUpdateCheck = autoCheck
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // The check runs on a worker thread and reports on the main looper.
    private fun awaitUi(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        // Sleeps, then idles the looper so that results posted by the worker run. The final done()
        // lets a result that arrived at the deadline still count.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return done()
    }

    // Returns the toast that follows "checking", or null when a dialog came instead.
    private fun clickCheck(activity: MainActivity): String? {
        // The +1 skips the click's own "checking" toast, so only a later toast counts as the
        // outcome.
        val toasts = ShadowToast.shownToastCount() + 1
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.findViewById<View>(R.id.button_check_updates).performClick()
        assertEquals(activity.getString(R.string.update_checking), ShadowToast.getTextOfLatestToast())
        // The outcome is either a further toast or a new dialog, whichever comes first.
        assertTrue(awaitUi { ShadowToast.shownToastCount() > toasts || ShadowDialog.getShownDialogs().size > dialogs })
        return if (ShadowToast.shownToastCount() > toasts) ShadowToast.getTextOfLatestToast() else null
    }

    @Test
    fun checkButtonOffersNewerStableReleaseThenReportsLatestAndFailure() {
        // The draft and the flagged prerelease are skipped, and "v2.7.0-rc.1" is unflagged but
        // carries a pre-release suffix. That leaves v2.6.0 as the highest stable published tag.
        serve("v9.0.0 draft", "v3.0.0-beta.1 pre", "v2.7.0-rc.1", "v2.6.0", "v2.5.7", "v2.5.6")
        val activity = open(autoCheck = false)

        // Null means a dialog, not a toast, followed "checking".
        assertNull(clickCheck(activity))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.update_available_message), shadowOf(dialog).message.toString())
        assertEquals(activity.getString(R.string.update_later), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        // The positive button starts a VIEW intent on the release page for the chosen tag.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(GitHubReleaseChecker.RELEASE_PAGE + "v2.6.0", view.dataString)

        serve("v9.0.0 draft", "v2.6.0-beta.1 pre", "v2.5.7", "v2.5.6")
        // The answer differs from the first click, so this click does not reuse the earlier cached
        // result.
        assertEquals(activity.getString(R.string.update_latest), clickCheck(activity))

        // With the file gone, the same server yields the failure toast.
        releasesFile.delete()
        assertEquals(activity.getString(R.string.update_check_failed), clickCheck(activity))
    }

    @Test
    fun autoCheckOnOpenOffersTheSameTagAtMostEverySixHours() {
        serve("v2.6.0")
        // Past any result cached by an earlier test in this JVM.
        ShadowSystemClock.advanceBy(Duration.ofHours(7))
        // The first auto-check on open prompts for v2.6.0.
        open(autoCheck = true)
        assertTrue(awaitUi { ShadowDialog.getShownDialogs().size == 1 })

        open(autoCheck = true)
        // This expects no second dialog, so it simply waits out its 300 ms.
        assertFalse(awaitUi(300) { ShadowDialog.getShownDialogs().size > 1 })
        // Exactly six hours after the prompt, the same tag may be offered again, matching the
        // inclusive bound in the policy test.
        ShadowSystemClock.advanceBy(Duration.ofHours(6))
        open(autoCheck = true)
        assertTrue(awaitUi { ShadowDialog.getShownDialogs().size == 2 })

        ShadowSystemClock.advanceBy(Duration.ofHours(6))
        // With auto-check off, opening shows nothing even though six more hours have passed.
        open(autoCheck = false)
        assertFalse(awaitUi(300) { ShadowDialog.getShownDialogs().size > 2 })
    }

    @Test
    fun releaseVersionOrdersCorePartsThenPreReleaseIdentifiers() {
        assertTrue(ReleaseVersion.isNewer("v2.6.0", "2.5.7"))
        assertTrue(ReleaseVersion.isNewer("2.5.10", "2.5.9"))
        // An extra non-zero core part makes a version newer.
        assertTrue(ReleaseVersion.isNewer("2.5.7.1", "2.5.7"))
        // A trailing .0 adds nothing, and an equal version is not newer.
        assertFalse(ReleaseVersion.isNewer("2.5.7.0", "2.5.7"))
        // A leading "v" is ignored, so these two are equal.
        assertFalse(ReleaseVersion.isNewer("v2.5.7", "2.5.7"))
        assertFalse(ReleaseVersion.isNewer("2.4.99", "2.5.7"))
        // A stable release outranks its own pre-releases.
        assertTrue(ReleaseVersion.isNewer("2.5.7", "2.5.7-beta.1"))
        assertFalse(ReleaseVersion.isNewer("2.5.7-beta.1", "2.5.7"))
        // Numeric identifiers compare as numbers and rank below alphanumeric ones; more identifiers win.
        assertTrue(ReleaseVersion.isNewer("2.5.7-beta.10", "2.5.7-beta.9"))
        assertTrue(ReleaseVersion.isNewer("2.5.7-beta", "2.5.7-1"))
        assertTrue(ReleaseVersion.isNewer("2.5.7-rc", "2.5.7-beta"))
        assertTrue(ReleaseVersion.isNewer("2.5.7-beta.1", "2.5.7-beta"))
        // A tag that does not parse as a version is never newer.
        assertFalse(ReleaseVersion.isNewer("latest", "2.5.7"))
        // Surrounding spaces and a "v" prefix are accepted.
        assertTrue(ReleaseVersion.isStable(" v2.6.0 "))
        assertFalse(ReleaseVersion.isStable("2.5.7-beta.1"))
        assertFalse(ReleaseVersion.isStable("nightly"))
    }

    @Test
    fun releaseSelectionKeepsHighestPublishedStableTagNewerThanInstalled() {
        // Unsorted on purpose: the highest tag must be chosen, not the first one. "v3.0.0-rc.1" is
        // unflagged but has a suffix, so it is not stable.
        val releases = sequenceOf(
            PublishedRelease("v9.0.0", draft = true, prerelease = false),
            PublishedRelease("v8.0.0", draft = false, prerelease = true),
            PublishedRelease("v3.0.0-rc.1", draft = false, prerelease = false),
            PublishedRelease("v2.5.8", draft = false, prerelease = false),
            PublishedRelease("v2.6.0", draft = false, prerelease = false),
            PublishedRelease("v2.5.9", draft = false, prerelease = false),
            PublishedRelease("v2.5.6", draft = false, prerelease = false),
        )
        assertEquals("v2.6.0", ReleaseSelection.newestTag(releases, "2.5.7"))
        // An installed version equal to the best tag yields null.
        assertNull(ReleaseSelection.newestTag(releases, "2.6.0"))
    }

    @Test
    fun cacheReusesSuccessForFifteenMinutesAndRetriesFailureAfterOne() {
        var now = 0L
        var calls = 0
        var fail = true
        // The clock lambda reads now, so the test moves time by assigning it. The fetcher counts
        // its calls and throws while fail is set.
        val cache = ReleaseCheckCache({ now }) { calls++; if (fail) throw IllegalStateException("down") else "v2.6.0" }

        assertTrue(cache.check() is ReleaseCheckResult.Failure)
        now = 59_999
        // At 59,999 ms the failure from 0 is still reused, so the fetcher ran only once.
        assertTrue(cache.check() is ReleaseCheckResult.Failure)
        assertEquals(1, calls)
        fail = false
        // At exactly 60,000 ms the failure has expired and the fetch runs again.
        now = 60_000
        assertEquals(ReleaseCheckResult.Success("v2.6.0"), cache.check())
        // 959,999 ms is 1 ms short of fifteen minutes after the success at 60,000, so the cached
        // success is returned and calls stays 2.
        now += 15 * 60_000L - 1
        cache.check()
        assertEquals(2, calls)
        // force fetches regardless of age and restarts the window at 959,999.
        cache.check(force = true)
        assertEquals(3, calls)
        // 1,859,999 is exactly fifteen minutes after the forced fetch, so a result of that age is
        // fetched again.
        now += 15 * 60_000L
        cache.check()
        assertEquals(4, calls)
    }

    @Test
    fun promptPolicyOffersSameTagAgainOnlyAfterSixHours() {
        val policy = ReleasePromptPolicy()
        assertTrue(policy.canPrompt("v2.6.0", 0))
        policy.recordPrompt("v2.6.0", 1_000)
        // The prompt was recorded at 1,000. At 21,600,999 ms, six hours less 1 ms, the same tag is
        // still blocked.
        assertFalse(policy.canPrompt("v2.6.0", 1_000 + 6 * 60 * 60_000L - 1))
        // The block applies per tag, so a different tag may be offered at once.
        assertTrue(policy.canPrompt("v2.7.0", 2_000))
        assertTrue(policy.canPrompt("v2.6.0", 1_000 + 6 * 60 * 60_000L))
    }
}
