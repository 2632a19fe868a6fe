package com.altarex.mod.hooks

import android.content.Context
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.altarex.mod.BuildConfig
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import com.altarex.mod.R
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import kotlin.math.roundToInt

/**
 * Control-center hooker: swapped sliders, the iOS-style connectivity block and the compact layout
 * and glass installs.
 */
object ControlCenterHooks : YukiBaseHooker() {
    private const val TAG = "MotoControlCenterHooks"
    private const val QS = "com.android.systemui.qs"

    /**
     * The gap the native layout put before its second slider, captured once per slider container.
     */
    private const val SLIDER_GAP = "motorolaTweak.controlCenterSliderGap"
    private val reported = mutableSetOf<String>()

    /**
     * Every hook is registered unconditionally. The hook classes and the install lambdas read their
     * preference on each call, so switches take effect live.
     */
    override fun onHook() {
        val loader = appClassLoader ?: return
        ControlCenterGlassHook.install(
            loader,
            {
                HookConfig.coerceCcBackgroundBlur(
                    HookConfig.safeGetInt(modulePrefs, "cc_background_blur_percent", 100)
                )
            },
            { HookConfig.safeGetBoolean(modulePrefs, "cc_liquid_glass", false) },
        )
        CompactControlCenterLayout.install(loader, CompactLayoutEnabledCheck(this), ::fitCompactSliders)

        // Both setTiles hooks call the two-argument overload themselves, so only the overload
        // without parameters is hooked. Hooking every setTiles would re-enter them.
        val containerController = type(loader, "$QS.QSModernPanelContainerController")
        listOf(
            containerController to ModernPanelContainerSetTilesHook(),
            type(loader, "$QS.QSModernFixedPanelController") to QsModernFixedPanelControllerSetTilesHook(),
        ).forEach { (controller, hook) ->
            controller ?: return@forEach
            runCatching {
                XposedHelpers.findAndHookMethod(controller, "setTiles", hook)
            }.onFailure { ErrorLogger.log(TAG, "Hooking ${controller.name}.setTiles", it) }
        }

        hookDeclared(containerController, "onViewAttached", ModernPanelContainerAfterHook())
        hookDeclared(type(loader, "$QS.QSModernPanelContainer"), "onFinishInflate", QsModernPanelContainerInflateHook())
        hookDeclared(type(loader, "$QS.QSModernFixedPanel"), "updateResources", QsModernFixedPanelResourcesHook())

        val panel = type(loader, "$QS.QSModernPanel")
        hookDeclared(panel, "setBrightnessView", QsModernPanelBrightnessViewHook())
        hookDeclared(panel, "setVolumeView", QsModernPanelVolumeViewHook())
        hookDeclared(panel, "updateDimens", QsModernPanelDimensHook())
        hookDeclared(panel, "updateResources", QsModernPanelResourcesHook())
        hookDeclared(panel, "onMeasure", QsModernPanelMeasureHook())
        hookDeclared(panel, "reAttachMediaHost", QsModernPanelMediaHostHook())
        // This hook adds listeners on every call, so it goes on a method that runs once per panel.
        hookDeclared(panel, "onFinishInflate", QsModernPanelLayoutListenerHook())

        // The tile layout's name is not certain, so both spellings are tried.
        val tileLayout = listOf("$QS.ModernFixedTileLayout", "$QS.QSModernFixedTileLayout")
            .firstNotNullOfOrNull { XposedHelpers.findClassIfExists(it, loader) }
        if (tileLayout == null) ErrorLogger.log(TAG, "Control-center class not found: ModernFixedTileLayout")
        hookDeclared(tileLayout, "updateResources", ModernFixedTileLayoutResourcesHook())
        hookDeclared(tileLayout, "updateMaxRows", ModernFixedTileLayoutMaxRowsHook())
        hookDeclared(tileLayout, "onMeasure", ModernFixedTileLayoutMeasureHook())
        // onLayout is hooked on the nearest class that declares it, which may be a superclass
        // shared with other layouts. The hook checks the instance's class itself.
        tileLayout?.let { layout ->
            val owner = generateSequence<Class<*>>(layout) { it.superclass }
                .takeWhile { it != ViewGroup::class.java }
                .firstOrNull { type -> type.declaredMethods.any { it.name == "onLayout" } }
            hookDeclared(owner ?: layout, "onLayout", ModernFixedTileLayoutConnectivityHook(layout, this))
        }

        val tileView = type(loader, "$QS.tileimpl.QSTileViewModernFixedImpl")
        hookDeclared(tileView, "handleStateChanged", TileViewFixedStateHook())
        hookDeclared(tileView, "updateResources", TileViewFixedResourcesHook())
        hookDeclared(tileView, "onConfigurationChanged", TileViewFixedConfigurationHook())
        hookDeclared(tileView, "onLayout", TileViewFixedLayoutHook())
    }

    private fun type(loader: ClassLoader, name: String): Class<*>? =
        XposedHelpers.findClassIfExists(name, loader).also {
            if (it == null) ErrorLogger.log(TAG, "Control-center class not found: $name")
        }

    /**
     * Hooks every method of that name the class declares, each on its own, so a wrong guess or a
     * failing overload only logs.
     */
    private fun hookDeclared(type: Class<*>?, name: String, hook: XC_MethodHook) {
        type ?: return
        val methods = type.declaredMethods.filter { it.name == name }
        if (methods.isEmpty()) ErrorLogger.log(TAG, "${type.name} declares no $name; ${hook.javaClass.simpleName} not installed")
        methods.forEach { method ->
            runCatching { XposedBridge.hookMethod(method, hook) }
                .onFailure { ErrorLogger.log(TAG, "Hooking ${type.name}.$name", it) }
        }
    }

    internal fun compactLayoutEnabled(): Boolean =
        HookConfig.safeGetBoolean(modulePrefs, "cc_compact_layout", false)

    /**
     * The spec of a QS tile object, or null when it has none.
     */
    internal fun safeTileSpec(spec: Any?): String? =
        runCatching { XposedHelpers.callMethod(spec, "getTileSpec") as? String }.getOrNull()

    /**
     * Whole-name match, ignoring case, so "bt" does not match an unrelated tile containing it.
     */
    internal fun isTileSpec(spec: Any?, vararg names: String): Boolean {
        val value = safeTileSpec(spec) ?: return false
        return names.any { it.equals(value, ignoreCase = true) }
    }

    /**
     * Rounded to the nearest pixel. For example, 8dp at density 2.75 gives 22.
     */
    internal fun dpToPx(res: Resources, dp: Float): Int = (dp * res.displayMetrics.density).roundToInt()

    internal fun getSeekBarContainer(panel: Any): View? =
        runCatching { XposedHelpers.getObjectField(panel, "mSeekBarContainer") as? View }.getOrNull()

    /**
     * Swapped order puts the volume slider before the brightness slider. Nothing moves when it is
     * already first or when either slider is not found.
     */
    internal fun reorderSliders(panel: Any) {
        val container = getSeekBarContainer(panel) as? ViewGroup ?: return
        val brightness = sliderChild(container, "brightness") ?: return
        val volume = sliderChild(container, "volume") ?: return
        val target = container.indexOfChild(brightness)
        if (container.indexOfChild(volume) <= target) return
        container.removeView(volume)
        container.addView(volume, target)
    }

    /**
     * Brightness becomes the second slider, so it takes the gap before it.
     */
    internal fun fixBrightnessMargin(panel: Any) = fixSliderMargin(panel, "brightness")

    /**
     * Volume becomes the first slider, so it loses the gap before it.
     */
    internal fun fixVolumeMargin(panel: Any) = fixSliderMargin(panel, "volume")

    private fun fixSliderMargin(panel: Any, kind: String) {
        val container = getSeekBarContainer(panel) as? ViewGroup ?: return
        val brightness = sliderChild(container, "brightness") ?: return
        val volume = sliderChild(container, "volume") ?: return
        // Captured before either margin is changed, so later calls keep the native gap.
        val gap = XposedHelpers.getAdditionalInstanceField(container, SLIDER_GAP) as? Int
            ?: maxOf(leadingMargin(container, brightness), leadingMargin(container, volume)).also {
                XposedHelpers.setAdditionalInstanceField(container, SLIDER_GAP, it)
            }
        if (kind == "brightness") setLeadingMargin(container, brightness, gap) else setLeadingMargin(container, volume, 0)
    }

    /**
     * Also runs from View.post and layout listeners, so it catches its own failures.
     */
    internal fun reorderAndFixMargins(panel: Any) {
        runCatching {
            fixBrightnessMargin(panel)
            fixVolumeMargin(panel)
            reorderSliders(panel)
        }.onFailure { report("Reordering control-center sliders", it) }
    }

    /**
     * The top row holds the fixed tiles and the sliders beside them, one square high. The unfixed
     * tiles start one gap below it. Left to the compact layout while that is active.
     */
    internal fun updateSquareDimensAndScrollMargin(panel: Any) {
        val view = panel as? View ?: return
        if (CompactControlCenterLayout.isActive(panel)) return
        val square = squareSize(panel)
        if (square <= 0) return
        val res = view.resources
        val gapId = res.getIdentifier("zz_moto_qs_tile_margin_vertical", "dimen", "com.android.systemui")
        val gap = if (gapId != 0) res.getDimensionPixelSize(gapId) else dpToPx(res, 16f)
        if (XposedHelpers.getIntField(panel, "mFixedTileAndSliderContainerHeight") != square) {
            XposedHelpers.setIntField(panel, "mFixedTileAndSliderContainerHeight", square)
        }
        val scrollTop = XposedHelpers.getIntField(panel, "mFixedTileAndSliderContainerTopMargin") + square + gap
        if (XposedHelpers.getIntField(panel, "mUnfixedTileScrollViewTopMarin") != scrollTop) {
            XposedHelpers.setIntField(panel, "mUnfixedTileScrollViewTopMarin", scrollTop)
        }
        val scroll = XposedHelpers.getObjectField(panel, "mScrollView") as? View ?: return
        (scroll.layoutParams as? ViewGroup.MarginLayoutParams)?.takeIf { it.topMargin != scrollTop }?.let {
            it.topMargin = scrollTop
            scroll.layoutParams = it
        }
    }

    /**
     * Also runs from View.post and layout listeners, so it catches its own failures and writes only
     * changed heights, which keeps the listeners from re-triggering layout.
     */
    internal fun enforceSquareAndSliderHeights(panel: Any) {
        runCatching {
            if (CompactControlCenterLayout.isActive(panel)) return
            val square = squareSize(panel)
            if (square <= 0) return
            (XposedHelpers.getObjectField(panel, "mFixedPanel") as? View)?.let { height(it, square) }
            (getSeekBarContainer(panel) as? ViewGroup)?.let {
                height(it, square)
                fitSliders(it, square)
            }
        }.onFailure { report("Enforcing control-center square heights", it) }
    }

    /**
     * The fixed panel's measured width, or two tiles across before it has been measured, as the
     * compact layout computes it.
     */
    private fun squareSize(panel: Any): Int {
        val measured = (XposedHelpers.getObjectField(panel, "mFixedPanel") as? View)?.measuredWidth ?: 0
        if (measured > 0) return measured
        return (XposedHelpers.getIntField(panel, "mScreenWidth") - XposedHelpers.getIntField(panel, "mUnfixedTileMargin") * 4) / 2
    }

    /**
     * Slider callback of the compact layout. The slider box is already one square high.
     */
    private fun fitCompactSliders(panel: ViewGroup, square: Int) {
        (getSeekBarContainer(panel) as? ViewGroup)?.let { fitSliders(it, square) }
    }

    /**
     * Each visible slider child fills the square height, less its own margins. A vertical container
     * shares the height out evenly.
     */
    private fun fitSliders(container: ViewGroup, square: Int) {
        val children = (0 until container.childCount).map(container::getChildAt).filter { it.visibility != View.GONE }
        if (children.isEmpty()) return
        val share = if (isVertical(container)) square / children.size else square
        children.forEach { child ->
            val params = child.layoutParams as? ViewGroup.MarginLayoutParams ?: return@forEach
            height(child, (share - params.topMargin - params.bottomMargin).coerceAtLeast(0))
        }
    }

    /**
     * Moves the media host's branch after the sliders' branch under their closest common parent.
     * Left to the compact layout while that is active, since it moves the media host itself.
     */
    internal fun ensureMediaPlayerBelowSliders(panel: ViewGroup) {
        if (CompactControlCenterLayout.isActive(panel)) return
        val sliders = getSeekBarContainer(panel) ?: return
        var mediaBranch = findMediaHost(panel) ?: return
        while (true) {
            val parent = mediaBranch.parent as? ViewGroup ?: return
            val sliderBranch = branchUnder(parent, sliders)
            if (sliderBranch != null) {
                if (sliderBranch === mediaBranch || parent.indexOfChild(mediaBranch) > parent.indexOfChild(sliderBranch)) return
                parent.removeView(mediaBranch)
                parent.addView(mediaBranch, parent.indexOfChild(sliderBranch) + 1)
                return
            }
            if (parent === panel) return
            mediaBranch = parent
        }
    }

    private fun branchUnder(parent: ViewGroup, view: View): View? {
        var current: View? = view
        while (current != null) {
            if (current.parent === parent) return current
            current = current.parent as? View
        }
        return null
    }

    /**
     * Depth-first, first match wins, so an outer host is found before anything inside it.
     */
    private fun findMediaHost(root: ViewGroup): View? {
        for (index in 0 until root.childCount) {
            val child = root.getChildAt(index)
            if (child.javaClass.simpleName == "UniqueObjectHostView" || resourceName(child).contains("media")) return child
            if (child is ViewGroup) findMediaHost(child)?.let { return it }
        }
        return null
    }

    /**
     * Connectivity tiles show their icon only, like the airplane button beside them.
     */
    internal fun styleModernFixedTileView(view: View) {
        if (view is TextView) {
            if (view.visibility != View.GONE) view.visibility = View.GONE
        } else if (view is ViewGroup) {
            for (index in 0 until view.childCount) styleModernFixedTileView(view.getChildAt(index))
        }
    }

    /**
     * Three native connectivity tiles plus the airplane button make a 2×2 grid.
     */
    internal fun enforceConnectivityGrid(tileLayout: Any) {
        listOf("mColumns", "mRows").forEach { name ->
            runCatching {
                if (XposedHelpers.getIntField(tileLayout, name) != 2) XposedHelpers.setIntField(tileLayout, name, 2)
            }.onFailure { report("Enforcing connectivity grid: $name", it) }
        }
    }

    /**
     * Runs on every measure pass, so an existing button is reused.
     */
    internal fun getOrCreateAirplaneButton(tileLayout: ViewGroup): AirplaneModeButtonView {
        for (index in 0 until tileLayout.childCount) {
            (tileLayout.getChildAt(index) as? AirplaneModeButtonView)?.let { return it }
        }
        return AirplaneModeButtonView(tileLayout.context).also { tileLayout.addView(it) }
    }

    /**
     * The button takes the free fourth cell: the column of the second tile and the row of the
     * third, which also holds in right-to-left layouts. It keeps the size it was measured to.
     */
    internal fun layoutAirplaneButton(tileLayout: ViewGroup) {
        val children = (0 until tileLayout.childCount).map(tileLayout::getChildAt)
        val button = children.firstOrNull { it is AirplaneModeButtonView } ?: return
        val tiles = children.filter { it !is AirplaneModeButtonView && it.visibility != View.GONE }
        if (tiles.size < 3 || button.measuredWidth <= 0 || button.measuredHeight <= 0) return
        val left = tiles[1].left
        val top = tiles[2].top
        button.layout(left, top, left + button.measuredWidth, top + button.measuredHeight)
    }

    private fun sliderChild(container: ViewGroup, kind: String): View? =
        (0 until container.childCount).map(container::getChildAt).firstOrNull { it.mentions(kind) }

    /**
     * True when the view or a descendant names the kind in its class or resource name.
     */
    private fun View.mentions(kind: String): Boolean =
        javaClass.name.contains(kind, ignoreCase = true) || resourceName(this).contains(kind, ignoreCase = true) ||
            (this is ViewGroup && (0 until childCount).any { getChildAt(it).mentions(kind) })

    private fun resourceName(view: View): String = if (view.id == View.NO_ID) ""
        else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")

    private fun isVertical(container: ViewGroup) =
        (container as? LinearLayout)?.orientation == LinearLayout.VERTICAL

    private fun leadingMargin(container: ViewGroup, view: View): Int {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return 0
        return if (isVertical(container)) params.topMargin else params.marginStart
    }

    private fun setLeadingMargin(container: ViewGroup, view: View, value: Int) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (leadingMargin(container, view) == value) return
        if (isVertical(container)) params.topMargin = value else params.marginStart = value
        view.layoutParams = params
    }

    /**
     * Skips the write when unchanged, since setting layoutParams requests a new layout.
     */
    private fun height(view: View, value: Int) {
        view.layoutParams?.let {
            if (it.height != value) {
                it.height = value
                view.layoutParams = it
            }
        }
    }

    private fun report(stage: String, error: Throwable) {
        // Each stage is logged once per process, since these run on every layout.
        if (reported.add(stage)) ErrorLogger.log(TAG, stage, error)
    }

    /**
     * The airplane-mode cell of the connectivity block. Its background is an ImageView so the glass
     * code can wrap it like a fixed tile's background.
     */
    internal class AirplaneModeButtonView(context: Context) : FrameLayout(context) {
        private val shape = GradientDrawable()
        private val backgroundView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setImageDrawable(shape)
        }
        private val icon = ImageView(context)
        private var observing = false
        private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                runCatching { updateState() }.onFailure { report("Updating airplane button", it) }
            }
        }

        /**
         * Read on every access, so the glass code always sees the current mode.
         */
        val airplaneModeEnabled: Boolean
            get() = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

        init {
            addView(backgroundView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            val size = dpToPx(resources, 28f)
            addView(icon, LayoutParams(size, size, Gravity.CENTER))
            // The icon is a module drawable, so it is loaded through the module's package context.
            runCatching {
                icon.setImageDrawable(
                    context.createPackageContext(BuildConfig.APPLICATION_ID, Context.CONTEXT_IGNORE_SECURITY)
                        .getDrawable(R.drawable.ic_ios_airplane)
                )
            }.onFailure { report("Loading airplane icon", it) }
            icon.setColorFilter(Color.WHITE)
            isClickable = true
            setOnClickListener {
                runCatching {
                    XposedHelpers.callMethod(
                        context.getSystemService(ConnectivityManager::class.java),
                        "setAirplaneMode",
                        !airplaneModeEnabled
                    )
                }.onFailure { report("Toggling airplane mode", it) }
            }
            updateState()
        }

        fun isBackgroundView(view: ImageView): Boolean = view === backgroundView

        /**
         * Active is iOS orange. The shape is recoloured in place, so a glass wrapper around it keeps
         * drawing the current colour.
         */
        private fun updateState() {
            val color = if (airplaneModeEnabled) 0xFFFF9500.toInt() else 0xD0303030.toInt()
            if (shape.color?.defaultColor != color) {
                shape.setColor(color)
                backgroundView.invalidate()
            }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            shape.cornerRadius = minOf(w, h) / 2f
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            runCatching {
                if (!observing) {
                    context.contentResolver.registerContentObserver(
                        Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON),
                        false,
                        observer,
                    )
                    observing = true
                }
                updateState()
            }.onFailure { report("Attaching airplane button", it) }
        }

        override fun onDetachedFromWindow() {
            runCatching {
                if (observing) {
                    context.contentResolver.unregisterContentObserver(observer)
                    observing = false
                }
            }.onFailure { report("Detaching airplane button", it) }
            super.onDetachedFromWindow()
        }

        /**
         * A view group without a background skips draw() and goes straight to dispatchDraw, so the
         * glass is prepared here, before the children draw.
         */
        override fun dispatchDraw(canvas: Canvas) {
            ControlCenterGlassHook.prepareAirplaneButton(this)
            super.dispatchDraw(canvas)
        }
    }
}
