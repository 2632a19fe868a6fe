package com.altarex.mod

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File

/**
 * Determines whether the module is enabled and which packages it hooks.
 *
 * The primary answer comes from a root-made copy of the LSPosed scope database
 * at /data/adb/lspd/config/modules_config.db.
 *
 * As a fallback, the bounded logcat and the running process set are scanned.
 */
object ScopeDetector {

    data class Result(
        /** True when the module is enabled (always true for the fallback). */
        val moduleEnabled: Boolean,
        /** Packages the module is configured to hook, or seen hooked in the fallback. */
        val scopedPackages: Set<String>,
        /** Packages whose hook demonstrably fired (fallback only). */
        val livePackages: Set<String>,
        /** True when read from the scope DB, or when the fallback found any package. */
        val resolved: Boolean
    ) {
        /**
         * Packages to report hooked: a disabled module hooks nothing regardless
         * of the configured scope.
         */
        val hooked: Set<String> get() = if (!moduleEnabled) emptySet() else scopedPackages
    }

    /** Bounded read of the module's own log tag. */
    private const val LOGCAT_COMMAND =
        "logcat -d -t 3000 -s AltaRexMod"

    private const val SCOPE_LOG_TAG = "AltaRexModScope"

    /**
     * Reads scope marker lines, both by tag filter and by grepping the whole log. The closing true
     * keeps a grep that finds nothing from failing the script and dropping the tagged read.
     */
    private const val SCOPE_LOGCAT_COMMAND =
        "logcat -d -t 1000 -s $SCOPE_LOG_TAG 2>/dev/null; " +
                "logcat -d -t 1000 2>/dev/null | grep -F $SCOPE_LOG_TAG; true"

    /**
     * Only these three names can ever be reported as running, so a package missing from this list
     * is always dropped by the fallback.
     */
    private const val PROCESS_COMMAND =
        "for p in com.motorola.launcher3 com.android.systemui system_server; do " +
                "if pidof \$p >/dev/null 2>&1; then echo \$p; fi; done"

    private const val MODULE_PACKAGE = "io.github.example_user.motorolatweak"
    private const val LOG_TAG = "AltaRexMod"
    /** Prefix of the package name in scope marker lines. */
    private const val MARKER_PREFIX = "scope="

    /** Scope names that stand for the system framework. */
    private val FRAMEWORK_SCOPE_KEYS = setOf("system", "android")

    fun detect(context: Context, callback: (Result) -> Unit) {
        // The snapshot lives in cacheDir/lspd, which is created before the root copy writes into
        // it.
        val dbFile = File(context.cacheDir, "lspd/modules_config.db")
        dbFile.parentFile?.mkdirs()
        val snapshotPath = dbFile.absolutePath
        val snapshotDir = dbFile.parentFile!!.absolutePath

        // Copy the database together with its sidecar files into one local snapshot.
        val shell = StringBuilder()
        // Removing the old snapshot and its sidecar files first keeps a failed copy from leaving a
        // stale database behind to be read as current.
        shell.append("rm -f '").append(snapshotPath).append("'*; ")
        // The glob also copies the -wal and -shm sidecars, so writes not yet checkpointed into the
        // main file stay visible in the snapshot.
        shell.append("cp ").append("/data/adb/lspd/config").append("/modules_config.db* ")
            .append("'").append(snapshotDir).append("/' 2>/dev/null; ")
        // The copies are made by root; making them world-readable lets the app's own user open
        // them.
        shell.append("chmod 644 '").append(snapshotDir).append("'/modules_config.db* 2>/dev/null; ")
        // Ending with true makes the script succeed even when cp fails, so copied is false only
        // when the root shell itself fails; a missing copy is caught by the exists check in
        // readScopeDb.
        shell.append("true")

        RootShell.run(shell.toString()) { copied, copyOutput ->
            if (!copied) Log.w(LOG_TAG, "ScopeDetector: db copy failed: $copyOutput")

            val dbScope = if (copied) {
                readScopeDb(dbFile)
            } else {
                null
            }
            if (dbScope != null) {
                Log.i(LOG_TAG,
                    "ScopeDetector: enabled=${dbScope.enabled} scoped=${dbScope.packages}")
                callback(
                    Result(
                        moduleEnabled = dbScope.enabled,
                        scopedPackages = dbScope.packages,
                        livePackages = emptySet(),
                        resolved = true
                    )
                )
                // A successful database read skips the logcat and process fallback entirely.
                return@run
            }

            RootShell.run(LOGCAT_COMMAND) { ok, output ->
                val live = if (ok) parseLive(output) else emptySet()
                // Scope markers may come from the tagged read or from the module log itself.
                RootShell.run(SCOPE_LOGCAT_COMMAND) { scopeOk, scopeOutput ->
                    val taggedScope = if (scopeOk) parseScopeMarkers(scopeOutput) else emptySet()
                    // The module's own log is scanned for scope markers as well, so a marker is
                    // found even if only one of the two reads returns it.
                    val scope = taggedScope + parseScopeMarkers(output)
                    RootShell.run(PROCESS_COMMAND) { processOk, processOutput ->
                        val runningProcesses = if (processOk) parseProcesses(processOutput) else emptySet()
                        // Only packages with a running process are kept. For example, live
                        // {com.motorola.launcher3} plus scope {android} with running
                        // {system_server} gives {android}.
                        val processLive = (live + scope).filterTo(mutableSetOf()) { pkg ->
                            isProcessRunning(pkg, runningProcesses)
                        }
                        // The fallback cannot read an enabled flag, so it assumes enabled;
                        // resolved stays false when no package qualified.
                        val result = Result(
                            moduleEnabled = true,
                            scopedPackages = processLive,
                            livePackages = processLive,
                            resolved = processLive.isNotEmpty()
                        )
                        Log.i(LOG_TAG,
                            "ScopeDetector: enabled=${result.moduleEnabled} scoped=${result.scopedPackages} live=${result.livePackages} hooked=${result.hooked}")
                        callback(result)
                    }
                }
            }
        }
    }

    private data class DbScope(
        val enabled: Boolean,
        val packages: Set<String>
    )

    /**
     * Opens the copied database and reads the module's enabled flag plus scope.
     * Any failure is logged and yields null.
     */
    private fun readScopeDb(dbFile: File): DbScope? {
        return runCatching {
            if (!dbFile.exists()) return@runCatching null
            val readOnly = runCatching {
                SQLiteDatabase.openDatabase(
                    dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY
                )
            }.getOrNull()
            // The read-write open is tried only when the read-only open fails, and it only touches
            // the local copy.
            val db = readOnly ?: runCatching {
                SQLiteDatabase.openDatabase(
                    dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE
                )
            }.getOrNull() ?: return@runCatching null

            db.use {
                DbScope(
                    enabled = readEnabled(it),
                    packages = readPackages(it)
                )
            }
        }.getOrElse {
            Log.w(LOG_TAG, "ScopeDetector: db read failed", it)
            null
        }
    }

    private fun readEnabled(db: SQLiteDatabase): Boolean {
        val fromModules = runCatching {
            db.rawQuery(
                "select enabled from modules where module_pkg_name = ?",
                arrayOf(MODULE_PACKAGE)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) != 0 else null }
        }.getOrNull()
        // Null means the query failed or the module has no row; either way the per-user table is
        // tried next.
        if (fromModules != null) return fromModules

        // Fall back to the per-user state table; enabled when neither table answers.
        val fromState = runCatching {
            db.rawQuery(
                "select enabled from modules_state where module_pkg_name = ? and user_id = 0",
                arrayOf(MODULE_PACKAGE)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) != 0 else null }
        }.getOrNull()
        // Neither table answered, so the module counts as enabled.
        return fromState ?: true
    }

    private fun readPackages(db: SQLiteDatabase): Set<String> {
        // An exception here is not caught locally; readScopeDb then returns null and the logcat
        // fallback runs.
        val scopeColumns = db.rawQuery("PRAGMA table_info(scope)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            buildSet {
                while (cursor.moveToNext()) {
                    add(cursor.getString(nameIndex))
                }
            }
        }
        // When scope has its own module_pkg_name column it is queried directly; otherwise the
        // scope rows are joined to modules through mid.
        if ("module_pkg_name" in scopeColumns) {
            return queryNames(
                db,
                "select app_pkg_name from scope where module_pkg_name = ? and user_id = 0",
                arrayOf(MODULE_PACKAGE)
            ).mapTo(mutableSetOf(), ::normalize)
        }

        val packages = mutableListOf<String>()
        packages += queryNames(
            db,
            "select scope.app_pkg_name from scope " +
                "inner join modules on scope.mid = modules.mid " +
                "where modules.module_pkg_name = ? and scope.user_id = 0",
            arrayOf(MODULE_PACKAGE)
        )
        // Drops the user 0 filter when no user 0 rows matched.
        if (packages.isEmpty()) {
            packages += queryNames(
                db,
                "select scope.app_pkg_name from scope " +
                    "inner join modules on scope.mid = modules.mid " +
                    "where modules.module_pkg_name = ?",
                arrayOf(MODULE_PACKAGE)
            )
        }
        if (packages.isEmpty()) {
            packages += queryNames(
                db,
                "select app_pkg_name from scope where module_pkg_name = ? and user_id = 0",
                arrayOf(MODULE_PACKAGE)
            )
        }
        if (packages.isEmpty()) {
            packages += queryNames(
                db,
                "select app_pkg_name from scope where module_pkg_name = ?",
                arrayOf(MODULE_PACKAGE)
            )
        }
        return packages.mapTo(mutableSetOf(), ::normalize)
    }

    private fun queryNames(db: SQLiteDatabase, sql: String, args: Array<String>): List<String> {
        return runCatching {
            db.rawQuery(sql, args).use { cursor ->
                val out = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    // Null names are skipped rather than added.
                    cursor.getString(0)?.let { out += it }
                }
                out
            }
        }.getOrElse {
            Log.w(LOG_TAG, "ScopeDetector: query failed: $sql", it)
            emptyList()
        }
    }

    /**
     * Both framework names become "android", so the framework appears once and isProcessRunning
     * maps it to system_server.
     */
    private fun normalize(name: String): String =
        if (name in FRAMEWORK_SCOPE_KEYS) "android" else name

    /** Fallback only: packages whose settings-loaded log lines appear. */
    private fun parseLive(output: String): Set<String> {
        val live = mutableSetOf<String>()
        if (output.contains("Settings loaded: hide_labels"))
            live.add("com.motorola.launcher3")
        if (output.contains("SystemUI settings loaded"))
            live.add("com.android.systemui")
        if (output.contains("System framework settings loaded"))
            live.add("android")
        return live
    }

    private fun parseScopeMarkers(output: String): Set<String> {
        val markers = mutableSetOf<String>()
        for (line in output.lineSequence()) {
            val index = line.indexOf(MARKER_PREFIX)
            if (index < 0) continue
            // The name stops at the first character outside letters, digits, '.', '_' and '-'. For
            // example, "scope=com.android.systemui, pid=12" gives "com.android.systemui".
            val name = line.substring(index + MARKER_PREFIX.length)
                .trim()
                .takeWhile { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
            if (name.isNotEmpty()) {
                markers.add(normalize(name))
            }
        }
        return markers
    }

    private fun isProcessRunning(packageName: String, running: Set<String>): Boolean {
        return if (packageName == "android") {
            running.contains("system_server")
        } else {
            running.contains(packageName)
        }
    }

    private fun parseProcesses(output: String): Set<String> =
        output.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
}
