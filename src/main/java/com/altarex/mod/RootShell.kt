/*
 * Runs shell commands through su on a background thread and hands the outcome to a callback on the
 * main thread. Each public entry point gets its process from start, which tries several su
 * locations in order. run captures merged text output under a timeout. runBytes returns raw stdout
 * bytes with stderr as the message. runWithInput feeds bytes to stdin before reading text.
 * Exceptions never reach the caller: any failure becomes a false flag plus a message.
 */
package com.altarex.mod

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit

object RootShell {
    private const val TAG = "AltaRexMod"
    /**
     * Only run applies this limit; runBytes and runWithInput wait for the process without a bound.
     */
    private const val TIMEOUT_SECONDS = 20L
    /**
     * Bound to the main looper so every callback runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns the first process that launches; an IOException moves on to the next path. The final
     * bare "su" is resolved through the PATH lookup. If every launch fails, the thrown error
     * carries the last IOException as its cause. With mergeErrors true, stderr is folded into
     * stdout.
     */
    private fun start(command: String, mergeErrors: Boolean = true): Process {
        var lastError: IOException? = null
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/debug_ramdisk/su", "su")
            .forEach { suPath ->
                try {
                    return ProcessBuilder(suPath, "-M", "-c", command)
                        .redirectErrorStream(mergeErrors)
                        .start()
                } catch (error: IOException) {
                    lastError = error
                }
            }
        throw IOException(
            "suを起動できません。KernelSU / SukiSU / Magiskでこのアプリのroot権限を許可し、" +
                "アプリを開き直してください。",
            lastError,
        )
    }

    fun run(command: String, callback: (Boolean, String) -> Unit) {
        Log.i(TAG, "Root command start: $command")
        Thread {
            // Stays -1 on timeout or exception, which tells the formatting step below to leave out
            // the exit prefix.
            var exitCode = -1
            val result = runCatching {
                val process = start(command)
                val captured = StringBuilder()
                // Drains output while waitFor blocks, so the process cannot stall on a full pipe.
                // As a daemon thread it does not keep the process alive.
                val reader = Thread { captured.capture(process) }.apply {
                    isDaemon = true
                    start()
                }
                val finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                if (!finished) {
                    process.destroyForcibly()
                    false to "su command timed out after ${TIMEOUT_SECONDS}s"
                } else {
                    exitCode = process.exitValue()
                    // Gives the reader up to one second to finish collecting output after the
                    // exit.
                    reader.join(1_000)
                    // Locked because the reader thread may still be appending.
                    val output = synchronized(captured) { captured.toString().trim() }
                    (exitCode == 0) to output
                }
            }.getOrElse { false to (it.message ?: it.javaClass.simpleName) }

            val success = result.first
            val output = result.second
            // Example: exit code 2 with output "denied" becomes "exit=2\ndenied". A timeout or
            // exception message is passed on unchanged.
            val finalOutput = if (success || exitCode < 0) {
                output
            } else {
                buildString {
                    append("exit=").append(exitCode)
                    if (output.isNotBlank()) append('\n').append(output)
                }
            }
            Log.i(TAG, "Root command end: success=$success exit=$exitCode output=$finalOutput")
            mainHandler.post { callback(success, finalOutput) }
        }.start()
    }

    // Reads the process output into this builder, keeping only the last 1 MiB of characters.
    private fun StringBuilder.capture(process: Process) {
        // Any read error, such as the stream closing after destroyForcibly, silently ends the
        // capture and keeps what was already appended.
        runCatching {
            process.inputStream.bufferedReader().use { reader ->
                val buffer = CharArray(4096)
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) break
                    synchronized(this) {
                        append(buffer, 0, count)
                        // Example: if length reaches 1,050,000, the first 3,424 characters are
                        // dropped, leaving exactly 1,048,576.
                        val overflow = length - 1_048_576
                        if (overflow > 0) delete(0, overflow)
                    }
                }
            }
        }
    }

    /**
     * stderr is kept apart so that text does not mix into the binary stdout. stdout is read to the
     * end before stderr is read.
     */
    fun runBytes(command: String, callback: (Boolean, String, ByteArray) -> Unit) {
        Log.i(TAG, "Root byte command start: $command")
        Thread {
            // Stays empty when launching or reading fails, so the callback receives zero bytes.
            var bytes = ByteArray(0)
            val result = runCatching {
                val process = start(command, mergeErrors = false)
                bytes = process.inputStream.readBytes()
                val error = process.errorStream.bufferedReader().use { it.readText() }.trim()
                (process.waitFor() == 0) to error
            }.getOrElse {
                false to (it.message ?: it.javaClass.simpleName)
            }
            Log.i(TAG, "Root byte command end: success=${result.first} bytes=${bytes.size} output=${result.second}")
            mainHandler.post { callback(result.first, result.second, bytes) }
        }.start()
    }

    fun runWithInput(command: String, input: ByteArray, callback: (Boolean, String) -> Unit) {
        Log.i(TAG, "Root input command start: $command (${input.size} bytes)")
        Thread {
            val result = runCatching {
                val process = start(command)
                // Closing the stream after writing signals end of input, so a command reading
                // stdin can finish.
                process.outputStream.use { it.write(input) }
                val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
                (process.waitFor() == 0) to output
            }.getOrElse { false to (it.message ?: it.javaClass.simpleName) }
            Log.i(TAG, "Root input command end: success=${result.first} output=${result.second}")
            mainHandler.post {
                callback(result.first, result.second)
            }
        }.start()
    }
}
