/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the module's settings as a hooked app reads them. Native method patching is not rebuilt.
 *
 * Reads shared_prefs/<name>.xml (Android's SharedPreferences XML, as SettingsStore writes it) from
 * the module app's data directory, on every call, so a changed setting is seen at once.
 * The directory is the JVM system property "yukihookapi.prefs.dir" (PREFS_DIR_PROPERTY) when set,
 * else the device's /data/data/<module package>/shared_prefs (the package the generated entry gave
 * YukiHookAPI). Under Robolectric a test points the property at
 * File(context.applicationInfo.dataDir, "shared_prefs"), where SettingsStore writes.
 * A missing or unreadable file gives the defaults.
 */
package com.torsazo.yukihookapi.hook.xposed.prefs

import android.util.Xml
import com.torsazo.yukihookapi.YukiHookAPI
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class YukiHookPrefsBridge private constructor(private val prefsName: String) {

    fun getBoolean(key: String, value: Boolean = false) = read()[key] as? Boolean ?: value

    fun getInt(key: String, value: Int = 0) = read()[key] as? Int ?: value

    fun getString(key: String, value: String = "") = read()[key] as? String ?: value

    private fun read(): Map<String, Any> {
        val dir = System.getProperty(PREFS_DIR_PROPERTY) ?: "/data/data/${YukiHookAPI.modulePackageName}/shared_prefs"
        val file = File(dir, "$prefsName.xml")
        if (!file.isFile) return emptyMap()
        return runCatching {
            val parser = Xml.newPullParser().apply { setInput(file.readText().reader()) }
            val values = HashMap<String, Any>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val key = parser.getAttributeValue(null, "name") ?: continue
                when (parser.name) {
                    "boolean" -> values[key] = parser.getAttributeValue(null, "value").toBoolean()
                    "int" -> parser.getAttributeValue(null, "value").toIntOrNull()?.let { values[key] = it }
                    "string" -> values[key] = parser.nextText()
                }
            }
            values
        }.getOrDefault(emptyMap())
    }

    companion object {
        const val PREFS_DIR_PROPERTY = "yukihookapi.prefs.dir"

        private val bridges = ConcurrentHashMap<String, YukiHookPrefsBridge>()

        /** One bridge per file name. */
        internal fun from(name: String) = bridges.getOrPut(name) { YukiHookPrefsBridge(name) }
    }
}
