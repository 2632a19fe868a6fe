/*
 * Logs an error to logcat and, once boot has completed, appends a timestamped entry with an
 * optional stack trace to a file in the shared Download folder; failures while writing the file
 * are swallowed.
 */
package com.altarex.mod

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object ErrorLogger {
    val logFile = File("/sdcard/Download/Errorlog")

    /**
     * Synchronized so that entries from concurrent callers are not interleaved in the file.
     */
    @Synchronized
    fun log(tag: String, message: String, error: Throwable? = null) {
        runCatching { Log.e(tag, message, error) }
        // Before boot completes, the message goes only to logcat.
        if (!HookConfig.isBootCompleted()) return
        runCatching {
            logFile.parentFile?.mkdirs()
            val timestamp =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(Date())
            val entry =
                buildString {
                    append('[').append(timestamp).append("][").append(tag).append("] ").append(message)
                    if (error != null) append('\n').append(Log.getStackTraceString(error))
                    append('\n')
                }
            logFile.appendText(entry)
            // Makes the file readable by all users; if this fails, the failure is ignored.
            runCatching { logFile.setReadable(true, false) }
        }
    }
}
