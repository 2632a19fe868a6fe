/*
 * Runs MainActivity under Robolectric against a fake device tree under DEVICE_ROOT and checks what
 * the root actions do. It covers the hooked-scope summary read from the module config database,
 * restarting System UI, backing up and restoring the launcher layout, and the error log page. Each
 * test starts from empty data and sdcard trees and an empty command log. It then builds the
 * activity, clicks views, and idles the main looper until the status text reaches its final value.
 * Where a shell command matters, the test checks the command line recorded in the log.
 */
package com.altarex.mod

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

// The device stand-in (stubs/device, first on the test JVM's PATH) reads /data and /sdcard under
// DEVICE_ROOT and its tools record what they were asked in DEVICE_STUB_LOG (both set by the pom).
@RunWith(RobolectricTestRunner::class)
class RootActionsTest {
    /**
     * checkNotNull fails with this message as the class is constructed. JUnit builds one instance
     * per test, so every test fails at once when the variable is unset.
     */
    private val device = File(checkNotNull(System.getenv("DEVICE_ROOT")) { "DEVICE_ROOT not set" })
    private val stubLog = File(checkNotNull(System.getenv("DEVICE_STUB_LOG")) { "DEVICE_STUB_LOG not set" })
    /**
     * The launcher database path as the device tools see it under /data. The backup and restore
     * test seeds this file and compares it byte for byte.
     */
    private val launcherDb = File(device, "data/data/com.motorola.launcher3/databases/launcher.db")

    @Before
    fun clearDevice() {
        // Only the data and sdcard subtrees are wiped, so anything else under DEVICE_ROOT survives
        // between tests.
        File(device, "data").deleteRecursively()
        File(device, "sdcard").deleteRecursively()
        // The parent is created so that writeText does not fail on a fresh checkout. Truncating
        // the log means readLines in a test sees only the commands that test caused.
        stubLog.parentFile?.mkdirs()
        stubLog.writeText("")
    }

    /**
     * setup() drives create, start and resume, so the views exist and any start-up work the
     * activity queues has been posted.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Polls for up to 400 rounds. Each round idles the main looper, checks, then sleeps 25 ms, so
     * the wait is about 10 s plus idle time. Worker threads post their results to the main looper,
     * and under Robolectric those results only run inside idle(). Checking right after idle lets a
     * result that is already posted pass in the first round.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    @Test
    fun scopeStatusComesFromLsposedDatabase() {
        // Builds the module config database that the scope summary reads: one enabled module row
        // and its scope rows for user 0.
        val config = File(device, "data/adb/lspd/config").apply { mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(File(config, "modules_config.db"), null).use { db ->
            db.execSQL("create table modules (mid integer primary key, module_pkg_name text, enabled integer)")
            db.execSQL("create table scope (mid integer, app_pkg_name text, user_id integer)")
            db.execSQL("insert into modules values (1, 'io.github.example_user.motorolatweak', 1)")
            // Two scopes for module 1. The assertions expect their display names joined with ", "
            // in this order.
            db.execSQL("insert into scope values (1, 'com.motorola.launcher3', 0), (1, 'system', 0)")
        }
        val activity = start()
        // Only the feature summary is awaited. The About and Home texts are asserted straight
        // after it, so they must be filled no later than that summary.
        waitUntil { activity.text(R.id.text_feature_scope_summary) == "Launcher, System framework" }
        assertEquals("Hooked scopes: Launcher, System framework", activity.text(R.id.text_about_scope_body))
        assertTrue(activity.text(R.id.text_home_scope_summary).endsWith("Hooked scopes: Launcher, System framework"))
    }

    @Test
    fun restartMenuRestartsSystemUi() {
        val activity = start()
        activity.click(R.id.button_restart_menu)
        // The latest popup is the one the restart button just showed.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // single() throws when no item, or more than one item, has this title, so the menu must
        // hold exactly one such entry.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
            .single { it.title == "Restart System UI" }
        // The popup is never really shown, so the test calls its click listener directly.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        // This status is set before the command runs. "Done" only arrives once the worker
        // finishes.
        assertEquals("Restarting System UI…", activity.text(R.id.text_status))
        waitUntil { activity.text(R.id.text_status) == "Done" }
        // Each command the tools receive is logged as one line, so this needs an exact line match.
        assertTrue(stubLog.readLines().contains("killall com.android.systemui"))
    }

    @Test
    fun backupThenRestoreBringsBackLauncherDatabase() {
        launcherDb.parentFile!!.mkdirs()
        // An 8192-byte pattern that wraps at 256; for example, index 9 gives 279, which is stored
        // as 23. It cannot be mistaken for the 3-byte overwrite below.
        val original = ByteArray(8192) { (it * 31).toByte() }
        launcherDb.writeBytes(original)
        val activity = start()
        activity.click(R.id.button_backup_layout)
        waitUntil { activity.text(R.id.text_status) == "Backup saved" }

        // Overwrites the live database, so only a real restore can bring back the original bytes.
        launcherDb.writeBytes(byteArrayOf(1, 2, 3))
        val spinner = activity.findViewById<Spinner>(R.id.spinner_backup_list)
        // Picks the last entry the backup list offers.
        spinner.setSelection(spinner.count - 1)
        activity.click(R.id.button_restore_layout)
        waitUntil { activity.text(R.id.text_status) == "Layout restored" }
        assertArrayEquals(original, launcherDb.readBytes())
        // The restore must also force-stop the launcher package.
        assertTrue(stubLog.readLines().contains("am force-stop com.motorola.launcher3"))
    }

    @Test
    fun failedBackupWhenSuExitsNonZeroKeepsNoFile() {
        val activity = start()
        activity.click(R.id.button_backup_layout)
        waitUntil { activity.text(R.id.text_status) == "Failed" }
        // The restore click is checked without waiting, so "No backups yet" is set synchronously.
        // The failed backup left nothing that the list counts.
        activity.click(R.id.button_restore_layout)
        assertEquals("No backups yet", activity.text(R.id.text_status))
    }

    @Test
    fun logPageShowsErrorLogWithLineCountAndClearsView() {
        File(device, "sdcard/Download").mkdirs()
        // The third line lacks the bracketed prefix but is still a line of the log.
        File(device, "sdcard/Download/Errorlog").writeText(
            "[2025-01-02 03:04:05][LauncherHooker] grid failed\n" +
                "[2025-01-02 03:04:06][ClockHook] clock failed\n" +
                "java.lang.IllegalStateException: boom\n"
        )
        val activity = start()
        // Three newline-terminated lines count as 3. The trailing newline does not add an empty
        // fourth line.
        waitUntil { activity.text(R.id.text_log_count) == "3 lines" }
        assertTrue(activity.text(R.id.text_log_content).startsWith("[2025-01-02 03:04:05][LauncherHooker] grid failed"))
        activity.click(R.id.button_log_clear)
        // Clearing empties the shown text synchronously, without a wait.
        assertEquals("", activity.text(R.id.text_log_content))
    }
}
