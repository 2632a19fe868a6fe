/*
 * Replaces the status bar's cellular and Wi-Fi signal icons with the module's own drawables while
 * the iOS icon preference is on. Hooks on SignalDrawable, SignalIconModel.Cellular and the
 * WifiViewModel coroutine record signal levels in two shared volatile caches. The ImageView and
 * IconViewBinder hooks fall back to those caches when the incoming level or resource name gives no
 * level. Replacements are loaded through a cached module package context and installed through
 * safeSetDrawable. safeSetDrawable sets a thread-local flag so that the setImageResource and
 * setImageDrawable hooks let its inner call pass unchanged.
 */
package com.altarex.mod.hooks

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.LevelListDrawable
import android.view.View
import android.widget.ImageView
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.factory.current
import com.torsazo.yukihookapi.hook.type.android.CanvasClass
import com.torsazo.yukihookapi.hook.type.android.DrawableClass
import com.torsazo.yukihookapi.hook.type.android.ImageViewClass
import com.torsazo.yukihookapi.hook.type.java.IntType
import com.altarex.mod.R

object SignalIconHook : YukiBaseHooker() {

    /**
     * Filled lazily by getModuleContext; if createPackageContext throws it stays null and the next
     * call tries again.
     */
    private var moduleContextCache: Context? = null

    // Shared Wi-Fi level cached from WifiViewModel hook.
    @Volatile
    private var currentWifiLevel: Int = 3

    // Last known cellular level (0..4).
    @Volatile
    private var currentCellularLevel: Int = 4

    // Prevent recursive drawable replacements loop when we call setImageDrawable internally.
    private val isReplacingDrawable = ThreadLocal<Boolean>()

    /**
     * "sb_ios_icons" wins when present; otherwise the value of "pref_ios_icons" is used, and false
     * when neither exists. It is read on every hooked call rather than once.
     */
    private fun isEnableIosIcons(): Boolean {
        return modulePrefs.getBoolean("sb_ios_icons", modulePrefs.getBoolean("pref_ios_icons", false))
    }

    /**
     * The first three groups only feed or adjust level state; the last two read that state when
     * they swap drawables.
     */
    override fun onHook() {
        hookSignalDrawable()
        hookCellularSeparatedSignal()
        hookWifiViewModel()
        hookIconViewBinder()
        hookImageView()
    }

    private fun hookSignalDrawable() {
        findClass("com.android.settingslib.graph.SignalDrawable").hook {
            injectMember {
                allConstructors()
                afterHook {
                    if (!isEnableIosIcons()) return@afterHook
                    val d = instance as? DrawableWrapper ?: return@afterHook
                    // The context is taken from the first Context constructor argument, else from
                    // the drawable's view callback; with neither, the drawable is left as built.
                    val ctx = args.firstNotNullOfOrNull { it as? Context }
                        ?: (d.callback as? View)?.context
                        ?: return@afterHook

                    // Swap in the iOS-style level list as the wrapped drawable
                    getCellularLevelListDrawable(ctx)?.let { d.drawable = it }
                }
            }

            injectMember {
                method { name = "onLevelChange"; param(IntType) }
                beforeHook {
                    // Only the low byte is kept before clamping, so 0x0103 gives 3 and 0x0107
                    // gives 7, clamped to 4. This runs even with the preference off.
                    val lvl = args(0).int() and 0xFF
                    currentCellularLevel = lvl.coerceIn(0, 4)
                }
            }

            injectMember {
                method { name = "setLevel"; param(IntType) }
                beforeHook {
                    // Same decoding as onLevelChange, so either entry point keeps the cached
                    // cellular level current.
                    val lvl = args(0).int() and 0xFF
                    currentCellularLevel = lvl.coerceIn(0, 4)
                }
            }

            injectMember {
                method { name = "draw"; param(CanvasClass) }
                beforeHook {
                    if (!isEnableIosIcons()) return@beforeHook
                    val d = instance as? Drawable ?: return@beforeHook
                    val canvas = args(0).any() as? Canvas ?: return@beforeHook
                    // With empty bounds the hook returns early and the original draw runs
                    // unchanged.
                    if (d.bounds.isEmpty) return@beforeHook

                    val rawLevel = d.level
                    // Lower byte of the drawable level holds the bar count; 0 falls back to the cached level
                    val level = if (rawLevel != 0) (rawLevel and 0xFF).coerceIn(0, 4) else currentCellularLevel

                    // The paint is read by reflection; if the field is missing, the primary colour
                    // falls back to white and no colour filter is copied.
                    val fgPaint = runCatching {
                        d.current().field { name = "mForegroundPaint" }.any() as? Paint
                    }.getOrNull()
                    val primaryColor = fgPaint?.color ?: Color.WHITE

                    val inner = (d as? DrawableWrapper)?.drawable

                    if (inner == null) {
                        // No wrapped drawable: draw a standalone iOS-style icon for this level
                        val ctx = (d.callback as? View)?.context ?: return@beforeHook
                        val drawable = getCellularDrawable(ctx, level) ?: return@beforeHook
                        // Copying the bounds makes the replacement fill exactly the area the
                        // original would have drawn.
                        drawable.bounds = d.bounds

                        // mutate() keeps the tint and filter from changing other drawables loaded
                        // from the same resource.
                        drawable.mutate().apply {
                            setTint(primaryColor)
                            fgPaint?.colorFilter?.let { colorFilter = it }
                        }
                        drawable.draw(canvas)
                    } else {

                        inner.bounds = d.bounds
                        // The inner drawable is normally the level list swapped in by the
                        // constructor hook, which picks its child from this level.
                        inner.setLevel(level)

                        inner.mutate().apply {
                            setTint(primaryColor)
                            fgPaint?.colorFilter?.let { colorFilter = it }
                        }.draw(canvas)
                    }
                    // Skipping the original draw leaves only the replacement on the canvas; both
                    // branches reach this line.
                    resultNull()
                }
            }
        }
    }

    private fun hookCellularSeparatedSignal() {

        findClass("com.android.systemui.statusbar.pipeline.mobile.domain.model.SignalIconModel\$Cellular").hook {
            injectMember {
                method { name = "isShowSeparatedSignal"; emptyParam() }
                beforeHook {
                    // With the preference on, the original method never runs and callers always
                    // see false.
                    if (isEnableIosIcons()) resultFalse()
                }
            }
            injectMember {
                method { name = "toSignalDrawableState" }
                // Runs after the original method; if the level field cannot be read, the cache
                // keeps its previous value.
                afterHook {
                    val obj = instance ?: return@afterHook
                    val lvl = runCatching {
                        obj.current().field { name = "level" }.int()
                    }.getOrNull()
                    if (lvl != null) {
                        currentCellularLevel = lvl.coerceIn(0, 4)
                    }
                }
            }
        }
    }

    private fun hookWifiViewModel() {
        // Only models whose class name ends in "Active" carry a level here; any other state, or a
        // failed field read, leaves the Wi-Fi cache untouched.
        findClass("com.android.systemui.statusbar.pipeline.wifi.ui.viewmodel.WifiViewModel\$wifiIcon\$1").hook {
            injectMember {
                method { name = "invokeSuspend" }
                afterHook {
                    val obj = instance ?: return@afterHook
                    val wifiModel = runCatching {
                        obj.current().field { name = "L\$0" }.any()
                    }.getOrNull() ?: return@afterHook

                    if (wifiModel.javaClass.name.endsWith("Active")) {
                        val lvl = runCatching {
                            wifiModel.current().field { name = "level" }.int()
                        }.getOrNull() ?: return@afterHook
                        currentWifiLevel = lvl.coerceIn(0, 4)
                    }
                }
            }
        }
    }

    private fun hookIconViewBinder() {
        findClass("com.android.systemui.common.ui.binder.IconViewBinder").hook {
            injectMember {
                method {
                    name = "bind"
                    param("com.android.systemui.common.shared.model.Icon", ImageViewClass)
                }
                // Runs after the original bind has set its drawable, so the replacement below
                // overrides it.
                afterHook {
                    if (!isEnableIosIcons()) return@afterHook
                    val iv = args(1).any() as? ImageView ?: return@afterHook

                    // Target Wi-Fi icon id
                    val viewId = runCatching { iv.resources.getResourceEntryName(iv.id) }.getOrNull() ?: return@afterHook
                    if (viewId == "wifi_signal") {
                        val icon = args(0).any()
                        // Fast cache from flow
                        var level = when (currentWifiLevel) {
                            1 -> 1
                            2 -> 2
                            3, 4 -> 3
                            else -> 0
                        }

                        // Prefer the level encoded in the icon resource name
                        if (icon != null) {
                            // Icons without a "res" field, or with 0, keep the cached level.
                            val resId = runCatching { icon.current().field { name = "res" }.int() }.getOrNull()
                            if (resId != null && resId != 0) {

                                val resName = runCatching { iv.resources.getResourceEntryName(resId) }.getOrNull() ?: ""
                                // An empty or digit-less name parses to -1, which keeps the level
                                // from the cache.
                                val parsedLevel = parseWifiLevel(resName)
                                if (parsedLevel >= 0) level = parsedLevel
                            }
                        }

                        // safeSetDrawable keeps the setImageDrawable hook from replacing this
                        // drawable a second time.
                        getWifiDrawable(iv.context, level)?.let { safeSetDrawable(iv, it) }
                    }

                }
            }
        }
    }

    private fun hookImageView() {
        // These hooks apply to every ImageView, so each one first filters by the view's resource
        // entry name.
        ImageViewClass.hook {
            injectMember {
                method { name = "setImageLevel"; param(IntType) }
                beforeHook {
                    val iv = instance as? ImageView ?: return@beforeHook
                    val viewId = runCatching { iv.resources.getResourceEntryName(iv.id) }.getOrNull() ?: return@beforeHook

                    when (viewId) {
                        "mobile_signal_slot1", "mobile_signal_slot2", "mobile_signal" -> {
                            // Example: an argument of 0x0203 gives 3, and 0x0009 gives 9, clamped
                            // to 4.
                            val lvl = (args(0).int() and 0xFF).coerceIn(0, 4)
                            // The cache is updated before the preference check, so it stays
                            // current while the feature is off.
                            currentCellularLevel = lvl
                            if (isEnableIosIcons()) {
                                // Force-inject our Level List if not already present
                                val d = iv.drawable
                                // An existing level list only needs its level updated. A
                                // DrawableWrapper is left in place because its own draw hook
                                // renders it. Anything else is swapped for the module's level
                                // list. The original call then gets the clamped level too, so
                                // it does not put the packed one back on the level list.
                                if (d is LevelListDrawable) {
                                    d.setLevel(lvl)
                                    args(0).set(lvl)
                                } else if (d !is DrawableWrapper) {
                                    getCellularLevelListDrawable(iv.context)?.let {
                                        it.setLevel(lvl)
                                        safeSetDrawable(iv, it)
                                        args(0).set(lvl)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            injectMember {
                method { name = "setImageResource"; param(IntType) }
                beforeHook {
                    if (!isEnableIosIcons()) return@beforeHook
                    // Set by safeSetDrawable, whose setImageDrawable call must not be intercepted
                    // again.
                    if (isReplacingDrawable.get() == true) return@beforeHook // Our own replacement is in progress

                    val iv = instance as? ImageView ?: return@beforeHook
                    val viewId = runCatching { iv.resources.getResourceEntryName(iv.id) }.getOrNull() ?: return@beforeHook

                    val resId = args(0).int()
                    // Resource id 0 is passed straight through to the original method.
                    if (resId == 0) return@beforeHook
                    val resName = runCatching { iv.resources.getResourceEntryName(resId) }.getOrNull() ?: ""

                    when (viewId) {
                        "wifi_signal" -> {
                            val parsedLevel = parseWifiLevel(resName)
                            // A parsed level from the resource name wins; otherwise the cached
                            // Wi-Fi level is mapped, with 4 folded into 3.
                            val level = parsedLevel.takeIf { it >= 0 } ?: when (currentWifiLevel) {
                                1 -> 1
                                2 -> 2
                                3, 4 -> 3
                                else -> 0
                            }
                            getWifiDrawable(iv.context, level)?.let {
                                safeSetDrawable(iv, it)
                                // The original call is skipped only when a replacement loaded;
                                // otherwise the requested resource is set as usual.
                                resultNull()
                            }
                        }

                        "mobile_signal_slot1", "mobile_signal_slot2", "mobile_signal" -> {
                            // Unlike the setImageLevel hook, this cache write happens only while
                            // the preference is on.
                            val lvl = parseCellularLevel(resName)
                            currentCellularLevel = lvl
                            getCellularLevelListDrawable(iv.context)?.let {
                                it.setLevel(lvl)
                                safeSetDrawable(iv, it)
                                resultNull()
                            }
                        }
                    }
                }
            }

            injectMember {
                method { name = "setImageDrawable"; param(DrawableClass) }
                beforeHook {
                    if (!isEnableIosIcons()) return@beforeHook
                    if (isReplacingDrawable.get() == true) return@beforeHook // Our own replacement is in progress

                    val iv = instance as? ImageView ?: return@beforeHook
                    val viewId = runCatching { iv.resources.getResourceEntryName(iv.id) }.getOrNull() ?: return@beforeHook

                    if (viewId == "wifi_signal") {
                        // A null argument is passed through. The level comes only from the cache,
                        // not from the incoming drawable.
                        args(0).any()?.let { origDrawable ->
                            if (origDrawable is Drawable) {
                                val level = when (currentWifiLevel) {
                                    1 -> 1
                                    2 -> 2
                                    3, 4 -> 3
                                    else -> 0
                                }
                                getWifiDrawable(iv.context, level)?.let { replacement ->
                                    // Carry the view's tint over to the replacement
                                    val d = replacement.mutate()
                                    iv.imageTintList?.let { d.setTintList(it) }
                                    iv.imageTintMode?.let { d.setTintMode(it) }
                                    iv.colorFilter?.let { d.colorFilter = it }
                                    // Swapping the argument lets the original setImageDrawable run
                                    // with the replacement instead of being skipped.
                                    args(0).set(d)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The try/finally clears the flag even when setImageDrawable throws, so later calls on this
     * thread are still hooked.
     */
    private fun safeSetDrawable(iv: ImageView, drawable: Drawable) {
        try {
            isReplacingDrawable.set(true)
            val toSet = drawable.mutate()

            // Apply the view's tint to the replacement drawable
            iv.imageTintList?.let { toSet.setTintList(it) }
            iv.imageTintMode?.let { toSet.setTintMode(it) }
            iv.colorFilter?.let { toSet.colorFilter = it }

            // This call re-enters the setImageDrawable hook, which returns early because the flag
            // is set.
            iv.setImageDrawable(toSet)
        } finally {
            isReplacingDrawable.set(false)
        }
    }

    private fun parseWifiLevel(resName: String): Int {
        // Only the last digit in the name counts: "wifi_signal_4" gives 3, "wifi_2_fully" gives 2,
        // and no digit, or 5 to 9, gives -1.
        val digit = resName.lastOrNull { it.isDigit() }?.digitToInt() ?: -1
        return when (digit) {
            0 -> 0
            1 -> 1
            2 -> 2
            3, 4 -> 3
            else -> -1
        }
    }

    private fun parseCellularLevel(resName: String): Int {
        val levelChar = resName.lastOrNull { it.isDigit() }
        // A name with no digit means 4; "cell_3" gives 3 and "cell_7" is clamped to 4.
        return (levelChar?.digitToInt() ?: 4).coerceIn(0, 4)
    }

    private fun getModuleContext(context: Context): Context? {
        if (moduleContextCache == null) {
            runCatching {
                // Exceptions here are swallowed, so callers get null and load no replacement.
                moduleContextCache = context.createPackageContext(com.altarex.mod.BuildConfig.APPLICATION_ID, Context.CONTEXT_IGNORE_SECURITY)
            }
        }
        return moduleContextCache
    }

    private fun getCellularLevelListDrawable(context: Context): LevelListDrawable? {
        val modCtx = getModuleContext(context) ?: return null
        // Resolving through the module's context makes the module's R ids refer to the module's
        // resources; a non-LevelListDrawable result yields null.
        return runCatching { modCtx.getDrawable(R.drawable.ic_ios_cellular_level_list) as? LevelListDrawable }.getOrNull()
    }

    private fun getCellularDrawable(context: Context, level: Int): Drawable? {
        // Levels outside 0..4 are clamped first, so -1 loads the 0-bar icon and 9 loads the 4-bar
        // icon.
        val resId = when (level.coerceIn(0, 4)) {
            0 -> R.drawable.ic_ios_cellular_0
            1 -> R.drawable.ic_ios_cellular_1
            2 -> R.drawable.ic_ios_cellular_2
            3 -> R.drawable.ic_ios_cellular_3
            else -> R.drawable.ic_ios_cellular_4
        }
        val modCtx = getModuleContext(context) ?: return null
        return runCatching { modCtx.getDrawable(resId) }.getOrNull()
    }

    private fun getWifiDrawable(context: Context, level: Int): Drawable? {
        // Clamped to 0..3 because only four Wi-Fi icons exist; 4 loads the same icon as 3.
        val resId = when (level.coerceIn(0, 3)) {
            0 -> R.drawable.ic_ios_wifi_0
            1 -> R.drawable.ic_ios_wifi_1
            2 -> R.drawable.ic_ios_wifi_2
            else -> R.drawable.ic_ios_wifi_3
        }
        val modCtx = getModuleContext(context) ?: return null
        return runCatching { modCtx.getDrawable(resId) }.getOrNull()
    }
}
