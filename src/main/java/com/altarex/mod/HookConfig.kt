package com.altarex.mod

import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge

/**
 * Setting keys, bounds and readers shared by the settings app and the hooks. Nothing here touches
 * the Xposed classes, so the app process can use it too.
 */
object HookConfig {
    // Bounds of each coerced setting; the settings screen uses the same numbers for its controls.
    const val GRID_MIN = 4
    const val GRID_MAX = 10
    const val COVER_DOCK_HEIGHT_MIN = 50
    const val COVER_DOCK_HEIGHT_MAX = 100
    const val COVER_DOCK_WIDTH_MIN = 50
    const val COVER_DOCK_WIDTH_MAX = 100
    const val COVER_DOCK_SIZE_MIN = 50
    const val COVER_DOCK_SIZE_MAX = 100
    const val CC_BACKGROUND_BLUR_MIN = 0
    const val CC_BACKGROUND_BLUR_MAX = 100
    const val LOCK_CLOCK_SIZE_MIN = 50
    const val LOCK_CLOCK_SIZE_MAX = 150
    const val LOCK_SHORTCUT_SIZE_MIN = 50
    const val LOCK_SHORTCUT_SIZE_MAX = 150
    const val LOCK_PIN_LENGTH_MIN = 4
    const val LOCK_PIN_LENGTH_MAX = 16
    const val CHARGE_LIMIT_MIN = 50
    const val CHARGE_LIMIT_MAX = 100

    /** The stored key is the entry name; an unknown or missing key gives SYSTEM (stock). */
    enum class BatteryIconStyle {
        SYSTEM, CIRCLE, PILL, HIDDEN;

        val key: String get() = name

        companion object {
            fun fromKey(key: String?): BatteryIconStyle = entries.firstOrNull { it.key == key } ?: SYSTEM
        }
    }

    enum class BatteryPercentStyle {
        SYSTEM, ALWAYS, HIDDEN, IN_ICON;

        val key: String get() = name

        companion object {
            fun fromKey(key: String?): BatteryPercentStyle = entries.firstOrNull { it.key == key } ?: SYSTEM
        }
    }

    enum class IconShape {
        SYSTEM, CIRCLE, SQUARE, SQUIRCLE, DIAMOND;

        val key: String get() = name

        companion object {
            fun fromKey(key: String?): IconShape = entries.firstOrNull { it.key == key } ?: SYSTEM
        }
    }

    @Volatile
    private var bootCompleted = false

    /**
     * Reads sys.boot_completed in the calling process until it is "1", then stays true.
     */
    fun isBootCompleted(): Boolean {
        if (!bootCompleted) {
            bootCompleted = runCatching {
                Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java)
                    .invoke(null, "sys.boot_completed") == "1"
            }.getOrDefault(false)
        }
        return bootCompleted
    }

    // Null prefs or any failure while reading gives the default; these never throw.
    fun safeGetBoolean(prefs: YukiHookPrefsBridge?, key: String, default: Boolean): Boolean =
        runCatching { prefs?.getBoolean(key, default) }.getOrNull() ?: default

    fun safeGetInt(prefs: YukiHookPrefsBridge?, key: String, default: Int): Int =
        runCatching { prefs?.getInt(key, default) }.getOrNull() ?: default

    fun safeGetString(prefs: YukiHookPrefsBridge?, key: String, default: String): String =
        runCatching { prefs?.getString(key, default) }.getOrNull() ?: default

    // The dock readers mirror SettingsStore's properties: same keys, defaults and exclusivity.
    fun isCoverDockEnabled(prefs: YukiHookPrefsBridge?): Boolean =
        safeGetBoolean(prefs, "cover_dock_enabled", false)

    fun isCoverDockFloatingIslandEnabled(prefs: YukiHookPrefsBridge?): Boolean =
        safeGetBoolean(prefs, "cover_dock_floating_island", false)

    fun isCoverDockFrostEnabled(prefs: YukiHookPrefsBridge?): Boolean =
        safeGetBoolean(prefs, "cover_dock_frost", false) && !isCoverDockLiquidGlassEnabled(prefs)

    fun isCoverDockLiquidGlassEnabled(prefs: YukiHookPrefsBridge?): Boolean =
        safeGetBoolean(prefs, "cover_dock_liquid_glass", false)

    fun isMainDockFrostEnabled(prefs: YukiHookPrefsBridge?): Boolean =
        safeGetBoolean(prefs, "main_dock_frost", false) && !isMainDockLiquidGlassEnabled(prefs)

    fun isMainDockLiquidGlassEnabled(prefs: YukiHookPrefsBridge?): Boolean =
        safeGetBoolean(prefs, "main_dock_liquid_glass", false)

    fun coverDockHeightPercent(prefs: YukiHookPrefsBridge?): Int =
        coerceCoverDockHeightPercent(safeGetInt(prefs, "cover_dock_height_percent", 100), 100)

    fun coverDockWidthPercent(prefs: YukiHookPrefsBridge?): Int =
        coerceCoverDockWidthPercent(safeGetInt(prefs, "cover_dock_width_percent", 100), 100)

    fun coverDockSizePercent(prefs: YukiHookPrefsBridge?): Int =
        coerceCoverDockPercent(safeGetInt(prefs, "cover_dock_size_percent", 100), 100)

    // The forms taking a default treat a value outside the bounds as unusable and give the default.
    fun coerceGridValue(value: Int, default: Int): Int =
        if (value in GRID_MIN..GRID_MAX) value else default

    fun coerceCoverDockHeightPercent(value: Int, default: Int = 100): Int =
        if (value in COVER_DOCK_HEIGHT_MIN..COVER_DOCK_HEIGHT_MAX) value else default

    fun coerceCoverDockWidthPercent(value: Int, default: Int = 100): Int =
        if (value in COVER_DOCK_WIDTH_MIN..COVER_DOCK_WIDTH_MAX) value else default

    fun coerceCoverDockPercent(value: Int, default: Int): Int =
        if (value in COVER_DOCK_SIZE_MIN..COVER_DOCK_SIZE_MAX) value else default

    // The one-argument forms clamp to the bounds.
    fun coerceCcBackgroundBlur(value: Int): Int = value.coerceIn(CC_BACKGROUND_BLUR_MIN, CC_BACKGROUND_BLUR_MAX)

    fun coerceLockClockSize(value: Int): Int = value.coerceIn(LOCK_CLOCK_SIZE_MIN, LOCK_CLOCK_SIZE_MAX)

    fun coerceLockShortcutSize(value: Int): Int = value.coerceIn(LOCK_SHORTCUT_SIZE_MIN, LOCK_SHORTCUT_SIZE_MAX)

    fun coerceLockPinLength(value: Int): Int = value.coerceIn(LOCK_PIN_LENGTH_MIN, LOCK_PIN_LENGTH_MAX)

    fun coerceChargeLimit(value: Int): Int = value.coerceIn(CHARGE_LIMIT_MIN, CHARGE_LIMIT_MAX)
}
