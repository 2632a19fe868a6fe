/*
 * Keeps the mod's settings in one in-memory map, backed by an XML file in the app's shared_prefs
 * folder and mirrored into SharedPreferences of the same name. load builds the map from a full set
 * of defaults and overlays whatever the file holds. The init block then creates the file if it is
 * missing and migrates the old hide-percent flag. Each typed property reads its key with a
 * fallback, and each setter goes through update or updateExclusive, which change the map, rewrite
 * the whole file, sync SharedPreferences and then call onChanged.
 */
package com.altarex.mod

import android.content.Context
import android.util.Log
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileInputStream
import java.io.StringWriter

class SettingsStore(context: Context) {
    /**
     * Falls back to the given context when applicationContext returns null, so the store can still
     * be built from that context.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * Marked world-executable after each write, together with shared_prefs, so other processes can
     * reach the prefs file by its path.
     */
    private val dataDir = File(appContext.applicationInfo.dataDir)
    /**
     * The file name is the SharedPreferences name used in syncSharedPreferences plus ".xml", so
     * the file and the mirrored preferences hold the same keys.
     */
    private val prefsFile = File(
        appContext.applicationInfo.dataDir,
        "shared_prefs/moto_launcher_tweaks.xml"
    )
    /**
     * Must stay declared after prefsFile and dataDir. Property initializers run in source order,
     * and load reads prefsFile, which would still be null if it were declared later.
     */
    private val values: MutableMap<String, Any> = load()

    /**
     * Called after every change made through a setter, on the caller's thread and while the
     * store's lock is held. It runs even if the write failed, since write swallows its errors.
     * Null means nobody is notified.
     */
    var onChanged: (() -> Unit)? = null

    init {
        // A first start writes a file that holds every default, so readers of the file see the
        // full key set from the beginning.
        if (!prefsFile.exists()) {
            write()
        }
        // Migrate the legacy hide-percent flag to the battery percent style setting.
        if (values["sb_hide_battery_percent"] == true) {
            values["battery_percent_style"] = HookConfig.BatteryPercentStyle.HIDDEN.key
            values["sb_hide_battery_percent"] = false
            write()
        }
    }

    /**
     * Every property reads with as? and ?:, so a missing key or a value of another type falls back
     * to the literal default. For example, an int stored under this key reads as false.
     */
    var hideLabels: Boolean
        get() = values["hide_labels"] as? Boolean ?: false
        set(value) = update("hide_labels", value)

    var iconShape: String
        get() = values["icon_shape"] as? String ?: "SYSTEM"
        set(value) = update("icon_shape", value)

    var folderPreview3x3: Boolean
        get() = values["folder_preview_3x3"] as? Boolean ?: false
        set(value) = update("folder_preview_3x3", value)

    var widgetFreeResize: Boolean
        get() = values["widget_free_resize"] as? Boolean ?: true
        set(value) = update("widget_free_resize", value)

    var motoWidgetClockLiquidGlass: Boolean
        get() = values["moto_widget_clock_liquid_glass"] as? Boolean ?: false
        set(value) = update("moto_widget_clock_liquid_glass", value)

    var lastAppliedShape: String
        get() = values["last_applied_shape"] as? String ?: "SYSTEM"
        set(value) = update("last_applied_shape", value)

    /**
     * The stored value and the default of 6 both go through gridValue, so out-of-range values from
     * the file are passed to HookConfig's coercion on every read.
     */
    var gridRows: Int
        get() = gridValue("grid_rows", 6)
        set(value) = update("grid_rows", value)

    var gridColumns: Int
        get() = gridValue("grid_columns", 6)
        set(value) = update("grid_columns", value)

    var dockIcons: Int
        get() = gridValue("dock_icons", 6)
        set(value) = update("dock_icons", value)

    var squareGridCells: Boolean
        get() = values["square_grid_cells"] as? Boolean ?: false
        set(value) = update("square_grid_cells", value)

    var coverDockEnabled: Boolean
        get() = values["cover_dock_enabled"] as? Boolean ?: false
        set(value) = update("cover_dock_enabled", value)

    var coverDockFloatingIsland: Boolean
        get() = values["cover_dock_floating_island"] as? Boolean ?: false
        set(value) = update("cover_dock_floating_island", value)

    /**
     * Enabling frost through updateExclusive stores false under cover_dock_liquid_glass. Disabling
     * it leaves that key unchanged.
     */
    var coverDockFrost: Boolean
        get() = values["cover_dock_frost"] as? Boolean ?: false && !coverDockLiquidGlass
        set(value) = updateExclusive("cover_dock_frost", "cover_dock_liquid_glass", value)

    var coverDockLiquidGlass: Boolean
        get() = values["cover_dock_liquid_glass"] as? Boolean ?: false
        set(value) = updateExclusive("cover_dock_liquid_glass", "cover_dock_frost", value)

    /**
     * Kept exclusive with mainDockLiquidGlass in the same way as the cover dock pair.
     */
    var mainDockFrost: Boolean
        get() = values["main_dock_frost"] as? Boolean ?: false && !mainDockLiquidGlass
        set(value) = updateExclusive("main_dock_frost", "main_dock_liquid_glass", value)

    var mainDockLiquidGlass: Boolean
        get() = values["main_dock_liquid_glass"] as? Boolean ?: false
        set(value) = updateExclusive("main_dock_liquid_glass", "main_dock_frost", value)

    var folderLiquidGlass: Boolean
        get() = values["folder_liquid_glass"] as? Boolean ?: false
        set(value) = update("folder_liquid_glass", value)

    /**
     * The setter coerces before storing, so values written from here are already in range. The
     * getter coerces again to cover values that came straight from the file. 100 is the fallback
     * passed to the helper.
     */
    var coverDockHeightPercent: Int
        get() = HookConfig.coerceCoverDockHeightPercent(
            values["cover_dock_height_percent"] as? Int ?: 100,
            100
        )
        set(value) = update("cover_dock_height_percent", HookConfig.coerceCoverDockHeightPercent(value, 100))

    var coverDockWidthPercent: Int
        get() = HookConfig.coerceCoverDockWidthPercent(
            values["cover_dock_width_percent"] as? Int ?: 100,
            100
        )
        set(value) = update("cover_dock_width_percent", HookConfig.coerceCoverDockWidthPercent(value, 100))

    var coverDockSizePercent: Int
        get() = HookConfig.coerceCoverDockPercent(
            values["cover_dock_size_percent"] as? Int ?: 100,
            100
        )
        set(value) = update("cover_dock_size_percent", HookConfig.coerceCoverDockPercent(value, 100))

    var sbShowSeconds: Boolean
        get() = values["sb_show_seconds"] as? Boolean ?: true
        set(value) = update("sb_show_seconds", value)

    /**
     * Setting this to true is only folded into battery_percent_style the next time a store is
     * constructed, because the migration runs only in init.
     */
    var sbHideBatteryPercent: Boolean
        get() = values["sb_hide_battery_percent"] as? Boolean ?: false
        set(value) = update("sb_hide_battery_percent", value)

    var sbHideVolte: Boolean
        get() = values["sb_hide_volte"] as? Boolean ?: true
        set(value) = update("sb_hide_volte", value)

    var sbIosIcons: Boolean
        get() = values["sb_ios_icons"] as? Boolean ?: false
        set(value) = update("sb_ios_icons", value)

    var sbEnableCustomPadding: Boolean
        get() = values["sb_enable_custom_padding"] as? Boolean ?: true
        set(value) = update("sb_enable_custom_padding", value)

    var ccSwapSliders: Boolean
        get() = values["cc_swap_sliders"] as? Boolean ?: true
        set(value) = update("cc_swap_sliders", value)

    var ccCompactLayout: Boolean
        get() = values["cc_compact_layout"] as? Boolean ?: false
        set(value) = update("cc_compact_layout", value)

    var ccLiquidGlass: Boolean
        get() = values["cc_liquid_glass"] as? Boolean ?: false
        set(value) = update("cc_liquid_glass", value)

    /**
     * Uses the one-argument coercion helper, with 100 as the fallback applied before coercion.
     */
    var ccBackgroundBlurPercent: Int
        get() = HookConfig.coerceCcBackgroundBlur(values["cc_background_blur_percent"] as? Int ?: 100)
        set(value) = update("cc_background_blur_percent", HookConfig.coerceCcBackgroundBlur(value))

    var notificationMediaFrost: Boolean
        get() = values["notification_media_frost"] as? Boolean ?: false
        set(value) = update("notification_media_frost", value)

    var mediaArtworkLightBrightness: Boolean
        get() = values["media_artwork_light_brightness"] as? Boolean ?: false
        set(value) = update("media_artwork_light_brightness", value)

    var notificationKeepSilentVisible: Boolean
        get() = values["notification_keep_silent_visible"] as? Boolean ?: false
        set(value) = update("notification_keep_silent_visible", value)

    var ccIosConnectivity: Boolean
        get() = values["cc_ios_connectivity"] as? Boolean ?: true
        set(value) = update("cc_ios_connectivity", value)

    var lockKeepLargeClock: Boolean
        get() = values["lock_keep_large_clock"] as? Boolean ?: false
        set(value) = update("lock_keep_large_clock", value)

    var lockClockSizePercent: Int
        get() = HookConfig.coerceLockClockSize(values["lock_clock_size_percent"] as? Int ?: 100)
        set(value) = update("lock_clock_size_percent", HookConfig.coerceLockClockSize(value))

    var lockClockLiquidGlass: Boolean
        get() = values["lock_clock_liquid_glass"] as? Boolean ?: false
        set(value) = update("lock_clock_liquid_glass", value)

    var lockIconAboveClock: Boolean
        get() = values["lock_icon_above_clock"] as? Boolean ?: false
        set(value) = update("lock_icon_above_clock", value)

    var lockShortcutBlur: Boolean
        get() = values["lock_shortcut_blur"] as? Boolean ?: false
        set(value) = update("lock_shortcut_blur", value)

    var lockEdgeCamera: Boolean
        get() = values["lock_edge_camera"] as? Boolean ?: false
        set(value) = update("lock_edge_camera", value)

    var lockMediaCompact: Boolean
        get() = values["lock_media_compact"] as? Boolean ?: false
        set(value) = update("lock_media_compact", value)

    var lockPinAutoConfirm: Boolean
        get() = values["lock_pin_auto_confirm"] as? Boolean ?: false
        set(value) = update("lock_pin_auto_confirm", value)

    /**
     * A missing or non-Int value becomes 6 before coercion.
     */
    var lockPinLength: Int
        get() = HookConfig.coerceLockPinLength(values["lock_pin_length"] as? Int ?: 6)
        set(value) = update("lock_pin_length", HookConfig.coerceLockPinLength(value))

    var lockShortcutSizePercent: Int
        get() = HookConfig.coerceLockShortcutSize(values["lock_shortcut_size_percent"] as? Int ?: 100)
        set(value) = update("lock_shortcut_size_percent", HookConfig.coerceLockShortcutSize(value))

    var batteryIconStyle: String
        get() = values["battery_icon_style"] as? String ?: "SYSTEM"
        set(value) = update("battery_icon_style", value)

    var batteryPercentStyle: String
        get() = values["battery_percent_style"] as? String ?: "SYSTEM"
        set(value) = update("battery_percent_style", value)

    var batteryChargeLimit: Boolean
        get() = values["battery_charge_limit"] as? Boolean ?: false
        set(value) = update("battery_charge_limit", value)

    var batteryChargeLimitValue: Int
        get() = HookConfig.coerceChargeLimit(values["battery_charge_limit_value"] as? Int ?: 80)
        set(value) = update("battery_charge_limit_value", HookConfig.coerceChargeLimit(value))

    var batteryDisableOverheatShutdown: Boolean
        get() = values["battery_disable_overheat_shutdown"] as? Boolean ?: false
        set(value) = update("battery_disable_overheat_shutdown", value)

    /**
     * Stored as a comma-separated string and returned as is; nothing here splits or validates the
     * entries.
     */
    var statusBarLeftOrder: String
        get() = values["sb_left_order"] as? String ?: "clock,ongoing,notifications"
        set(value) = update("sb_left_order", value)

    var statusBarRightOrder: String
        get() = values["sb_right_order"] as? String ?: "user_switcher,wifi,mobile,battery"
        set(value) = update("sb_right_order", value)

    var disableFlagSecure: Boolean
        get() = values["disable_flag_secure"] as? Boolean ?: false
        set(value) = update("disable_flag_secure", value)

    var disableCameraSound: Boolean
        get() = values["disable_camera_sound"] as? Boolean ?: false
        set(value) = update("disable_camera_sound", value)

    var corepatchBypassSignatures: Boolean
        get() = values["corepatch_bypass_signatures"] as? Boolean ?: false
        set(value) = update("corepatch_bypass_signatures", value)

    var corepatchAllowDowngrade: Boolean
        get() = values["corepatch_allow_downgrade"] as? Boolean ?: false
        set(value) = update("corepatch_allow_downgrade", value)

    var corepatchBypassDigest: Boolean
        get() = values["corepatch_bypass_digest"] as? Boolean ?: false
        set(value) = update("corepatch_bypass_digest", value)

    var safeMode: Boolean
        get() = values["safe_mode"] as? Boolean ?: true
        set(value) = update("safe_mode", value)

    var autoUpdateCheck: Boolean
        get() = values["auto_update_check"] as? Boolean ?: true
        set(value) = update("auto_update_check", value)

    var appLanguage: String
        get() = values["app_language"] as? String ?: "ja"
        set(value) = update("app_language", value)

    /**
     * Keys other than the three grid keys are ignored without error. Known keys go through the
     * property setters, so coercion-free update semantics and onChanged still apply.
     */
    fun setGridValue(key: String, value: Int) {
        when (key) {
            "grid_rows" -> gridRows = value
            "grid_columns" -> gridColumns = value
            "dock_icons" -> dockIcons = value
        }
    }

    /**
     * Returns a copy, so later updates do not show in it. It includes any keys read from the file
     * that have no default.
     */
    fun snapshot(): Map<String, Any> = values.toMap()

    private fun gridValue(key: String, defaultValue: Int): Int {
        // The default is passed twice: once as the fallback for a missing or non-Int value, and
        // once as the fallback argument to coerceGridValue.
        return HookConfig.coerceGridValue(values[key] as? Int ?: defaultValue, defaultValue)
    }

    /**
     * Synchronized on the store instance. write is also synchronized on the same monitor, and that
     * lock is reentrant, so the nested call does not block.
     */
    @Synchronized
    private fun update(key: String, value: Any) {
        // Skips the file write and the callback when nothing changes. For example, setting
        // gridRows to 6 while 6 is stored does nothing.
        if (values[key] == value) return
        values[key] = value
        write()
        onChanged?.invoke()
    }

    // Enabling one option turns the other one off.
    @Synchronized
    private fun updateExclusive(key: String, otherKey: String, enabled: Boolean) {
        // Unlike update, there is no equality check here, so every call rewrites the file and
        // fires onChanged.
        values[key] = enabled
        // Only enabling clears the partner key. Passing false leaves the partner's value
        // untouched.
        if (enabled) {
            values[otherKey] = false
        }
        write()
        onChanged?.invoke()
    }

    private fun load(): MutableMap<String, Any> {
        // mutableMapOf keeps insertion order, so write emits keys in this order, followed by any
        // keys that only came from the file.
        val defaults = mutableMapOf<String, Any>(
            "hide_labels" to false,
            "icon_shape" to "SYSTEM",
            "last_applied_shape" to "SYSTEM",
            "folder_preview_3x3" to false,
            "widget_free_resize" to true,
            "grid_rows" to 6,
            "grid_columns" to 6,
            "square_grid_cells" to false,
            "dock_icons" to 6,
            "cover_dock_enabled" to false,
            "cover_dock_floating_island" to false,
            "cover_dock_frost" to false,
            "cover_dock_liquid_glass" to false,
            "main_dock_frost" to false,
            "main_dock_liquid_glass" to false,
            "folder_liquid_glass" to false,
            "cover_dock_height_percent" to 100,
            "cover_dock_width_percent" to 100,
            "cover_dock_size_percent" to 100,
            "sb_show_seconds" to true,
            "sb_hide_battery_percent" to false,
            "sb_hide_volte" to true,
            "sb_ios_icons" to false,
            "sb_enable_custom_padding" to true,
            "cc_swap_sliders" to true,
            "cc_compact_layout" to false,
            "cc_liquid_glass" to false,
            "cc_background_blur_percent" to 100,
            "notification_media_frost" to false,
            "media_artwork_light_brightness" to false,
            "notification_keep_silent_visible" to false,
            "cc_ios_connectivity" to true,
            "lock_keep_large_clock" to false,
            "lock_clock_size_percent" to 100,
            "lock_clock_liquid_glass" to false,
            "lock_icon_above_clock" to false,
            "lock_pin_auto_confirm" to false,
            "lock_pin_length" to 6,
            "lock_media_compact" to false,
            "lock_shortcut_blur" to false,
            "lock_edge_camera" to false,
            "lock_shortcut_size_percent" to 100,
            "battery_icon_style" to "SYSTEM",
            "battery_percent_style" to "SYSTEM",
            "battery_charge_limit" to false,
            "battery_charge_limit_value" to 80,
            "battery_disable_overheat_shutdown" to false,
            "sb_left_order" to "clock,ongoing,notifications",
            "sb_right_order" to "user_switcher,wifi,mobile,battery",
            "disable_flag_secure" to false,
            "disable_camera_sound" to false,
            "corepatch_bypass_signatures" to false,
            "corepatch_allow_downgrade" to false,
            "corepatch_bypass_digest" to false,
            "safe_mode" to true,
            "app_language" to "ja",
            "auto_update_check" to true
        )

        // A missing file yields pure defaults. The init block then writes them out.
        if (!prefsFile.exists()) return defaults
        // Any parse error returns the same map, so entries parsed before the error are kept. The
        // input is closed either way.
        var input: FileInputStream? = null
        return runCatching {
            val parser = Xml.newPullParser().apply {
                // With namespaces off, attributes are looked up with a null namespace below.
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                // The stream is captured in input so it can be closed after runCatching finishes.
                // The null encoding lets the parser take it from the XML declaration.
                setInput(FileInputStream(prefsFile).also { input = it }, null)
            }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags carry entries. Text, end tags and other events are skipped.
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Tags without a name attribute, such as the root map element, are skipped.
                val key = parser.getAttributeValue(null, "name") ?: continue
                // Tags other than boolean, int and string are ignored. Keys absent from defaults
                // are still added. The boolean parse is case-sensitive, so value="TRUE" leaves the
                // default in place, and an unparsable int does the same.
                when (parser.name) {
                    "boolean" -> parser.getAttributeValue(null, "value")
                        ?.toBooleanStrictOrNull()
                        ?.let { defaults[key] = it }
                    "int" -> parser.getAttributeValue(null, "value")
                        ?.toIntOrNull()
                        ?.let { defaults[key] = it }
                    "string" -> defaults[key] = parser.nextText()
                }
            }
            defaults
        }.getOrDefault(defaults).also { input?.close() }
    }

    @Synchronized
    private fun write() {
        // Any exception in this block is dropped without logging. The in-memory map keeps the new
        // value even if the file was not written.
        runCatching {
            prefsFile.parentFile?.mkdirs()
            val writer = StringWriter()
            val serializer = Xml.newSerializer().apply {
                setOutput(writer)
                // The declaration is written as UTF-8 with standalone set to true.
                startDocument("utf-8", true)
                startTag(null, "map")
                // Only Boolean, Int and String values are serialized. Those are the only types
                // load and the setters put into the map.
                values.forEach { (key, raw) ->
                    when (raw) {
                        is Boolean -> startTag(null, "boolean")
                            .attribute(null, "name", key)
                            .attribute(null, "value", raw.toString())
                            .endTag(null, "boolean")
                        is Int -> startTag(null, "int")
                            .attribute(null, "name", key)
                            .attribute(null, "value", raw.toString())
                            .endTag(null, "int")
                        is String -> startTag(null, "string")
                            .attribute(null, "name", key)
                            .text(raw)
                            .endTag(null, "string")
                    }
                }
                endTag(null, "map")
                endDocument()
                flush()
            }

            // Write to a temporary file first; write directly if the rename fails.
            val tmp = File(prefsFile.parentFile, prefsFile.name + ".tmp")
            // The full XML is written to a sibling .tmp file first, then moved over the prefs
            // file.
            tmp.writeText(writer.toString())
            // renameTo reports failure through its return value. In that case the same text is
            // written straight to the prefs file and the temp file is removed. If that direct
            // write throws, the rest of this block, including the sync, is skipped.
            if (!tmp.renameTo(prefsFile)) {
                prefsFile.writeText(writer.toString())
                tmp.delete()
            }
            // Runs only after the file write succeeded, so both copies are updated together.
            syncSharedPreferences()
            // Each permission change has its own runCatching, so one failing does not stop the
            // others. Making the file and both directories accessible to all users lets other
            // processes read it.
            runCatching { prefsFile.setReadable(true, false) }
            runCatching { prefsFile.parentFile?.setExecutable(true, false) }
            runCatching { dataDir.setExecutable(true, false) }
        }
    }

    // Mirrors the values into world-readable SharedPreferences.
    @Suppress("DEPRECATION")
    private fun syncSharedPreferences() {
        runCatching {
            // On platform versions that reject MODE_WORLD_READABLE, this call throws. The
            // exception is caught and logged below, while the XML file stays the working copy.
            val prefs = appContext.getSharedPreferences(
                "moto_launcher_tweaks",
                Context.MODE_WORLD_READABLE
            )
            val editor = prefs.edit()
            // The editor is never cleared, so keys are only added or overwritten. The map never
            // removes keys either, so the two stay in step.
            values.forEach { (key, raw) ->
                when (raw) {
                    is Boolean -> editor.putBoolean(key, raw)
                    is Int -> editor.putInt(key, raw)
                    is String -> editor.putString(key, raw)
                }
            }
            // commit writes synchronously. Its boolean result is not checked.
            editor.commit()
        }.onFailure {
            Log.w("AltaRexMod", "SettingsStore: SharedPreferences sync failed", it)
        }
    }
}
