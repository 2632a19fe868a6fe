/*
 * Restyles the launcher's Hotseat as a narrower, vertically centred dock whenever it sits on a
 * cover-sized screen, and undoes that styling on a large screen. Hooks on visibility,
 * construction, attach, insets, measure, layout, draw, configuration, scale and touch all run
 * under a per-thread guard. Each hook asks resolveEffectiveState to classify the view as COVER,
 * INNER or UNINITIALIZED. COVER leads to applyDockBackgroundAndPadding and unclipParentHierarchy;
 * INNER leads to restoreOriginalState; UNINITIALIZED changes nothing. Values the module overwrites
 * are first saved in weak maps keyed by view or profile, and restoreOriginalState puts them back
 * from there. CenteredDockGradientDrawable receives the hotseat's full bounds but paints a
 * narrowed rounded panel, and the touch hooks trim the side strips outside that panel.
 */
package com.altarex.mod.hooks

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import com.torsazo.yukihookapi.hook.core.annotation.LegacyHookApi
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.type.java.FloatType
import com.torsazo.yukihookapi.hook.type.java.IntType
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Singleton hooker. Every per-view record below lives in a WeakHashMap, so an entry goes away once
 * its view or profile is no longer referenced elsewhere; each access to those maps that needs a
 * consistent read-then-write is wrapped in synchronized on the map itself.
 */
@OptIn(LegacyHookApi::class)
internal object CoverDockHook : YukiBaseHooker() {

    /**
     * A width of 1500 px or more from any source checked in resolveScreenState classifies the
     * screen as INNER; widths from 1 up to 1499 count as cover-sized.
     */
    private const val INNER_SCREEN_MIN_WIDTH_PX = 1500
    /**
     * Compared with the configuration's smallestScreenWidthDp and screenWidthDp; 600 or more means
     * INNER.
     */
    private const val INNER_SCREEN_MIN_WIDTH_DP = 600

    /**
     * Corner radii are given in dp and multiplied by the display density before use; the island
     * radius applies when the floating-island option is on.
     */
    private const val DOCK_CORNER_RADIUS_DP = 24f
    private const val ISLAND_CORNER_RADIUS_DP = 28f
    /**
     * Solid translucent fill used when the frost appearance is off.
     */
    private val DOCK_BACKGROUND_COLOR = Color.argb(153, 30, 30, 34)
    /**
     * Extra horizontal padding added inside the dock, chosen by icon count: the 6 value for 6 or
     * more icons, the 5 value for exactly 5, the 4 value for anything fewer.
     */
    private const val CONTENT_SIDE_PADDING_4_COL_DP = 8f
    private const val CONTENT_SIDE_PADDING_5_COL_DP = 4f
    private const val CONTENT_SIDE_PADDING_6_COL_DP = 2f
    /**
     * Minimum side inset of the floating island in dp, picked by icon count the same way as the
     * padding above; it only applies with the floating-island option.
     */
    private const val ISLAND_SIDE_INSET_4_COL_DP = 18f
    private const val ISLAND_SIDE_INSET_5_COL_DP = 12f
    private const val ISLAND_SIDE_INSET_6_COL_DP = 8f

    /**
     * Launcher classes are matched by their fully qualified name through reflection, so subclasses
     * only match where the code walks superclasses.
     */
    private const val CLASS_DEVICE_PROFILE =
        "com.android.launcher3.DeviceProfile"
    private const val CLASS_HOTSEAT =
        "com.android.launcher3.Hotseat"
    private const val CLASS_SHORTCUT_AND_WIDGET_CONTAINER =
        "com.android.launcher3.ShortcutAndWidgetContainer"
    /**
     * Upper limit for the horizontal cell border space, picked by icon count; larger launcher
     * values are lowered to it in COVER.
     */
    private const val MAX_BORDER_SPACE_4_COL_DP = 10f
    private const val MAX_BORDER_SPACE_5_COL_DP = 4f
    private const val MAX_BORDER_SPACE_6_COL_DP = 2f

    private const val TAG = "AltaRexMod"

    /**
     * Holds the isBgVisible method once invokeIsBgVisible has found it.
     */
    @Volatile
    private var cachedIsBgVisibleMethod: Method? = null

    /**
     * Set after the first search, whether or not the method was found, so later calls skip the
     * reflective walk.
     */
    @Volatile
    private var isBgVisibleMethodResolved = false

    /** Per-thread flag that keeps the hooks from re-entering while the dock is being adjusted. */
    internal val reentrantGuard = object : ThreadLocal<Boolean>() {
        override fun initialValue(): Boolean = false
    }

    /**
     * Snapshot of padding, background, outline clipping, willNotDraw and layout height, taken on
     * the first COVER styling of a view; a full restore removes it, while a preserving restore
     * keeps it.
     */
    private val originalStates = WeakHashMap<View, OriginalViewState>()

    /**
     * The drawable this hook installed on each hotseat, used to tell it apart from a launcher
     * background.
     */
    private val generatedBackgrounds = WeakHashMap<View, CenteredDockGradientDrawable>()

    /**
     * At most one attach listener per hotseat; the key check in installAttachListener uses this
     * map.
     */
    private val attachedListeners = WeakHashMap<View, View.OnAttachStateChangeListener>()

    /**
     * The first clipChildren and clipToPadding values seen for every ViewGroup whose clipping was
     * turned off; restoreOriginalState puts all of them back and clears the map in one step.
     */
    private val originalClipStates = WeakHashMap<ViewGroup, OriginalClipState>()
    /**
     * Launcher values saved before the first change made by optimizeCellLayoutInternalSpacing: the
     * hotseat's mBorderSpace point, the shortcut container's padding and the device profile's
     * hotseatBorderSpace. Each entry is removed when it is written back.
     */
    private val originalBorderSpaces = WeakHashMap<View, Point>()
    private val originalContainerPaddings = WeakHashMap<View, Rect>()
    private val originalProfileBorderSpaces = WeakHashMap<Any, Int>()

    /**
     * Scale state per hotseat; an entry exists only while a factor other than 1 is applied.
     */
    private val dockScales = WeakHashMap<View, DockScaleState>()

    /**
     * Runs the block only when this thread is not already inside it. Any Throwable from the block
     * is logged as a warning instead of being rethrown, and the flag is cleared afterwards, so a
     * failing hook leaves neither an exception nor a stuck flag. View calls made inside the block
     * that hit other hooks on the same thread are skipped by those hooks.
     */
    private fun withReentrantGuard(block: () -> Unit) {
        if (reentrantGuard.get() == true) return
        reentrantGuard.set(true)
        runCatching { block() }
            .onFailure { throwable ->
                runCatching {
                    Log.w(TAG, "CoverDockHook suppressed error", throwable)
                }
            }
        reentrantGuard.set(false)
    }

    /**
     * Each installer runs in its own runCatching, so if one hook cannot be installed the others
     * are still tried; only the scale installer reports its failure through ErrorLogger here,
     * while the others log inside themselves.
     */
    override fun onHook() {
        runCatching { hookVisibility() }
        runCatching { hookHotseatLifecycle() }
        runCatching { hookMeasure() }
        runCatching { hookScale() }
            .onFailure { error -> ErrorLogger.log(TAG, "hook Dock scale", error) }
        runCatching { hookTouchRouting() }
    }

    /**
     * Before setVisibility runs in COVER, the requested value is replaced with VISIBLE, so the
     * launcher cannot hide the dock there. The lookup uses superClass(), so an inherited method
     * may be what gets hooked, and isHotseatInstance filters out calls on other views.
     */
    private fun hookVisibility() {
        try {
            findClass(CLASS_HOTSEAT).hook {
                injectMember {
                    method {
                        name = "setVisibility"
                        param(IntType)
                        superClass()
                    }
                    beforeHook {
                        withReentrantGuard {
                            if (!isHotseatInstance(instance)) return@withReentrantGuard
                            val view = instance as? View ?: return@withReentrantGuard
                            if (resolveEffectiveState(view) != ScreenState.COVER) return@withReentrantGuard

                            // Rewrites the argument the original method will receive.
                            args(0).set(View.VISIBLE)
                        }
                    }
                }
            }
            Log.i(TAG, "Hooked Hotseat.setVisibility")
        } catch (t: Throwable) {
            Log.w(TAG, "Could not hook Hotseat.setVisibility", t)
        }
    }

    /**
     * Installs the hooks that keep the styling in step with the launcher's own updates. Each
     * member hook sits in its own runCatching, so a method missing on this launcher version only
     * costs that one hook.
     */
    private fun hookHotseatLifecycle() {
        try {
            findClass(CLASS_HOTSEAT).hook {
                runCatching {
                    injectMember {
                        // Every constructed hotseat gets an attach listener, so re-attaching
                        // reapplies or removes the styling.
                        allConstructors()
                        afterHook {
                            withReentrantGuard {
                                val view = instance as? View ?: return@withReentrantGuard
                                installAttachListener(view)
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat constructors", throwable)
                }
                runCatching {
                    injectMember {
                        method {
                            name = "onAttachedToWindow"
                            emptyParam()
                            superClass()
                        }
                        afterHook {
                            withReentrantGuard {
                                if (!isHotseatInstance(instance)) return@withReentrantGuard
                                val view = instance as? View ?: return@withReentrantGuard
                                onHotseatAttached(view)
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat.onAttachedToWindow", throwable)
                }

                // After the launcher applies new insets, the stored snapshot takes the padding and
                // layout height the launcher just set. The first snapshot's background, clipping
                // and willNotDraw are kept, so a later full restore returns to the launcher's
                // newest layout values instead of the ones from first styling.
                runCatching {
                    injectMember {
                        method {
                            name = "setInsets"
                            param(Rect::class.java)
                            superClass()
                        }
                        afterHook {
                            withReentrantGuard {
                                if (!isHotseatInstance(instance)) return@withReentrantGuard
                                val view = instance as? View ?: return@withReentrantGuard
                                synchronized(originalStates) {
                                    originalStates[view]?.let { state ->
                                        val layoutParams = view.layoutParams
                                        originalStates[view] = state.copy(
                                            paddingStart = view.paddingStart,
                                            paddingTop = view.paddingTop,
                                            paddingEnd = view.paddingEnd,
                                            paddingBottom = view.paddingBottom,
                                            layoutHeight = layoutParams?.height ?: state.layoutHeight,
                                        )
                                    }
                                }
                                when (resolveEffectiveState(view)) {
                                    // The launcher has just set padding and height for this
                                    // screen, so the preserving restore leaves them alone.
                                    ScreenState.INNER -> restoreOriginalState(view, preserveCurrentPaddingAndHeight = true)
                                    ScreenState.COVER -> {
                                        val modulePrefs = modulePrefs
                                        val heightPercent = HookConfig.coverDockHeightPercent(modulePrefs)
                                        val widthPercent = HookConfig.coverDockWidthPercent(modulePrefs)
                                        // Takes the snapshot before any padding is changed, if
                                        // this is the first COVER pass for the view.
                                        originalState(view)
                                        applyDockBackgroundAndPadding(
                                            hotseat = view,
                                            heightPercent = heightPercent,
                                            widthPercent = widthPercent,
                                        )
                                        unclipParentHierarchy(view)
                                    }
                                    ScreenState.UNINITIALIZED -> Unit
                                }
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat.setInsets", throwable)
                }

                // Matches the five-argument onLayout(changed, left, top, right, bottom); the
                // laid-out width comes from arguments 1 and 3. Example: left 0 and right 904 give
                // 904. Missing or inverted values fall back to view.width.
                runCatching {
                    injectMember {
                        method {
                            name = "onLayout"
                            paramCount = 5
                            superClass()
                        }
                        afterHook {
                            withReentrantGuard {
                                if (!isHotseatInstance(instance)) return@withReentrantGuard
                                val view = instance as? View ?: return@withReentrantGuard

                                val left = args.getOrNull(1) as? Int
                                val right = args.getOrNull(3) as? Int
                                val width = if (
                                    left != null &&
                                    right != null &&
                                    right > left
                                ) {
                                    right - left
                                } else {
                                    view.width
                                }

                                when (resolveEffectiveState(view, width)) {
                                    ScreenState.INNER -> restoreOriginalState(view, preserveCurrentPaddingAndHeight = true)
                                    ScreenState.COVER -> {
                                        val modulePrefs = modulePrefs
                                        val heightPercent = HookConfig.coverDockHeightPercent(modulePrefs)
                                        val widthPercent = HookConfig.coverDockWidthPercent(modulePrefs)

                                        // With allowLayoutMutation false only the background is
                                        // updated. Padding, scale and spacing are not touched,
                                        // because setPaddingRelative would request another layout
                                        // from inside this layout pass.
                                        applyDockBackgroundAndPadding(
                                            hotseat = view,
                                            heightPercent = heightPercent,
                                            widthPercent = widthPercent,
                                            measuredWidth = width,
                                            allowLayoutMutation = false,
                                        )
                                        unclipParentHierarchy(view)
                                    }
                                    ScreenState.UNINITIALIZED -> Unit
                                }
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat.onLayout", throwable)
                }

                // Before each draw, an INNER result strips the generated background while keeping
                // the current padding and height, so a view that moved to the large screen does
                // not paint the cover dock.
                runCatching {
                    injectMember {
                        method {
                            name = "draw"
                            param(Canvas::class.java)
                            superClass()
                        }
                        beforeHook {
                            withReentrantGuard {
                                if (!isHotseatInstance(instance)) return@withReentrantGuard
                                val view = instance as? View ?: return@withReentrantGuard
                                if (resolveEffectiveState(view, view.width) == ScreenState.INNER) {
                                    restoreOriginalState(view, preserveCurrentPaddingAndHeight = true)
                                }
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat.draw", throwable)
                }

                runCatching {
                    injectMember {
                        method {
                            name = "onConfigurationChanged"
                            param(Configuration::class.java)
                            superClass()
                        }
                        afterHook {
                            withReentrantGuard {
                                if (!isHotseatInstance(instance)) return@withReentrantGuard
                                val view = instance as? View ?: return@withReentrantGuard

                                when (resolveEffectiveState(view)) {
                                    // A configuration change on the large screen gets a full
                                    // restore: padding, layout height, border spaces and container
                                    // padding all go back to their saved values.
                                    ScreenState.INNER -> restoreOriginalState(view)
                                    ScreenState.COVER -> {
                                        val modulePrefs = modulePrefs
                                        val heightPercent = HookConfig.coverDockHeightPercent(modulePrefs)
                                        val widthPercent = HookConfig.coverDockWidthPercent(modulePrefs)

                                        applyDockBackgroundAndPadding(
                                            hotseat = view,
                                            heightPercent = heightPercent,
                                            widthPercent = widthPercent,
                                        )
                                        unclipParentHierarchy(view)
                                    }
                                    ScreenState.UNINITIALIZED -> Unit
                                }
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat.onConfigurationChanged", throwable)
                }

                // Hooks every overload of both methods with zero to two parameters. layoutBgView
                // only refreshes the background and, in INNER, keeps padding and height;
                // resetLayout may change layout and gets a full restore in INNER.
                listOf("resetLayout", "layoutBgView").forEach { methodName ->
                    val allowLayoutMutation = methodName != "layoutBgView"
                    runCatching {
                        injectMember {
                            method {
                                name = methodName
                                paramCount(0..2)
                            }.all()
                            afterHook {
                                withReentrantGuard {
                                    if (!isHotseatInstance(instance)) return@withReentrantGuard
                                    val view = instance as? View ?: return@withReentrantGuard
                                    when (resolveEffectiveState(view)) {
                                        ScreenState.INNER -> restoreOriginalState(
                                            view,
                                            preserveCurrentPaddingAndHeight = !allowLayoutMutation,
                                        )
                                        ScreenState.COVER -> {
                                            val modulePrefs = modulePrefs
                                            val heightPercent = HookConfig.coverDockHeightPercent(modulePrefs)
                                            val widthPercent = HookConfig.coverDockWidthPercent(modulePrefs)
                                            applyDockBackgroundAndPadding(
                                                hotseat = view,
                                                heightPercent = heightPercent,
                                                widthPercent = widthPercent,
                                                allowLayoutMutation = allowLayoutMutation,
                                            )
                                            unclipParentHierarchy(view)
                                        }
                                        ScreenState.UNINITIALIZED -> Unit
                                    }
                                }
                            }
                        }
                    }.onFailure { throwable ->
                        Log.w(TAG, "Could not hook Hotseat.$methodName", throwable)
                    }
                }
            }
            Log.i(TAG, "Hooked Hotseat lifecycle (init / onAttachedToWindow / setInsets / onLayout)")
        } catch (t: Throwable) {
            Log.w(TAG, "Could not hook Hotseat lifecycle", t)
        }
    }

    /**
     * Runs before measuring, so padding set here already counts for this measure pass. The width
     * comes from the width spec unless its mode is UNSPECIFIED. Example: EXACTLY 904 gives 904;
     * UNSPECIFIED gives null, and resolveScreenState then relies on its other width sources.
     */
    private fun hookMeasure() {
        try {
            findClass(CLASS_HOTSEAT).hook {
                injectMember {
                    method {
                        name = "onMeasure"
                        param(IntType, IntType)
                        superClass()
                    }
                    beforeHook {
                        withReentrantGuard {
                            if (!isHotseatInstance(instance)) return@withReentrantGuard
                            val view = instance as? View ?: return@withReentrantGuard

                            val widthSpec = args.getOrNull(0) as? Int
                            val measuredWidth = widthSpec
                                ?.takeIf { View.MeasureSpec.getMode(it) != View.MeasureSpec.UNSPECIFIED }
                                ?.let(View.MeasureSpec::getSize)

                            when (resolveEffectiveState(view, measuredWidth)) {
                                ScreenState.INNER -> restoreOriginalState(view)
                                ScreenState.COVER -> {
                                    val modulePrefs = modulePrefs
                                    val heightPercent = HookConfig.coverDockHeightPercent(modulePrefs)
                                    val widthPercent = HookConfig.coverDockWidthPercent(modulePrefs)

                                    applyDockBackgroundAndPadding(
                                        hotseat = view,
                                        heightPercent = heightPercent,
                                        widthPercent = widthPercent,
                                        measuredWidth = measuredWidth,
                                    )
                                    unclipParentHierarchy(view)
                                }
                                ScreenState.UNINITIALIZED -> Unit
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "Hooked Hotseat.onMeasure")
        } catch (t: Throwable) {
            Log.w(TAG, "Could not hook Hotseat.onMeasure", t)
        }
    }

    /**
     * Rewrites scale values the launcher sets, for example while animating, while a dock scale is
     * active. This hook checks the guard flag itself instead of using withReentrantGuard: calls
     * made inside a guarded block, including those from updateDockScale, pass through unchanged.
     */
    private fun hookScale() {
        listOf("setScaleX", "setScaleY").forEach { methodName ->
            runCatching {
                findClass(CLASS_HOTSEAT).hook {
                    injectMember {
                        method {
                            name = methodName
                            param(FloatType)
                            superClass(false)
                        }
                        beforeHook {
                            runCatching {
                                // The empty-map check exits before any reflection or preference
                                // read when no dock is scaled.
                                if (reentrantGuard.get() == true || dockScales.isEmpty()) return@runCatching
                                val view = instance as? View ?: return@runCatching
                                val state = dockScales[view] ?: return@runCatching
                                if (!HookConfig.isCoverDockEnabled(modulePrefs)) return@runCatching
                                val stockScale = args[0] as? Float ?: return@runCatching
                                // The launcher's requested value goes through the view's scale
                                // state, and the state's result is what the view actually
                                // receives.
                                args[0] = if (methodName == "setScaleX") {
                                    state.onStockScaleX(stockScale)
                                } else {
                                    state.onStockScaleY(stockScale)
                                }
                            }.onFailure { throwable ->
                                ErrorLogger.log(TAG, "apply Dock animation scale", throwable)
                            }
                        }
                    }
                }
            }.onFailure { throwable ->
                ErrorLogger.log(TAG, "hook Hotseat.$methodName", throwable)
            }
        }
    }

    /**
     * Applies a size factor to the hotseat through its scale state. Without a state and with
     * factor 1 there is nothing to undo, so it returns. Otherwise a state is created from the
     * current scales, updated, and each axis is written only if it differs. With factor 1 the
     * state is removed afterwards, which switches off the stock-scale rewriting. Example: a size
     * setting of 90 gives factor 0.9.
     */
    private fun updateDockScale(hotseat: View, factor: Float) {
        val state = dockScales[hotseat] ?: run {
            if (factor == 1f) return
            DockScaleState(hotseat.scaleX, hotseat.scaleY).also { dockScales[hotseat] = it }
        }
        state.update(hotseat.scaleX, hotseat.scaleY, factor)
        if (hotseat.scaleX != state.appliedScaleX) hotseat.scaleX = state.appliedScaleX
        if (hotseat.scaleY != state.appliedScaleY) hotseat.scaleY = state.appliedScaleY
        if (factor == 1f) dockScales.remove(hotseat)
    }

    /**
     * Keeps touches in the side strips outside the drawn dock from reaching the hotseat in COVER,
     * both when the hotseat dispatches and when a parent tests its hit rect.
     */
    private fun hookTouchRouting() {
        try {
            findClass(CLASS_HOTSEAT).hook {
                runCatching {
                    injectMember {
                        method {
                            name = "dispatchTouchEvent"
                            param(MotionEvent::class.java)
                            superClass()
                        }
                        beforeHook {
                            withReentrantGuard {
                                if (!isHotseatInstance(instance)) return@withReentrantGuard
                                val view = instance as? View ?: return@withReentrantGuard
                                if (resolveEffectiveState(view) != ScreenState.COVER) return@withReentrantGuard

                                val width = view.width
                                // A view that has not been laid out, or a dock at full width,
                                // keeps normal dispatch.
                                if (width <= 0) return@withReentrantGuard
                                val inset = computeEffectiveHorizontalInset(view, width)
                                if (inset <= 0) return@withReentrantGuard

                                val motionEvent = args.getOrNull(0) as? MotionEvent ?: return@withReentrantGuard
                                // In COVER, a touch that goes down in either side strip outside
                                // the drawn dock returns false before the original dispatch runs,
                                // so the hotseat does not consume it. A gesture that went down
                                // inside keeps all its events, so its up or cancel still arrives.
                                // x exactly at inset or at width - inset still counts as inside.
                                // Example: width 1080 at 80% gives inset 108, so x < 108 or
                                // x > 972 is rejected.
                                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN &&
                                    (motionEvent.x < inset || motionEvent.x > width - inset)
                                ) {
                                    result = false
                                }
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat.dispatchTouchEvent", throwable)
                }

                // After getHitRect fills the rect, it is narrowed by the same inset on both sides,
                // so hit tests made through it see only the drawn dock. Example: a rect from 0 to
                // 1080 at 80% width gives an inset of 108, so the rect becomes 108 to 972.
                runCatching {
                    injectMember {
                        method {
                            name = "getHitRect"
                            param(Rect::class.java)
                            superClass()
                        }
                        afterHook {
                            withReentrantGuard {
                                if (!isHotseatInstance(instance)) return@withReentrantGuard
                                val view = instance as? View ?: return@withReentrantGuard
                                if (resolveEffectiveState(view) != ScreenState.COVER) return@withReentrantGuard

                                val outRect = args.getOrNull(0) as? Rect ?: return@withReentrantGuard
                                val totalWidth = max(outRect.right - outRect.left, 0)
                                val inset = computeEffectiveHorizontalInset(view, totalWidth)
                                if (inset <= 0) return@withReentrantGuard
                                // Skips the change when narrowing would leave an empty or inverted
                                // rect.
                                if (outRect.left + inset >= outRect.right - inset) return@withReentrantGuard

                                outRect.left += inset
                                outRect.right -= inset
                            }
                        }
                    }
                }.onFailure { throwable ->
                    Log.w(TAG, "Could not hook Hotseat.getHitRect", throwable)
                }
            }
            Log.i(TAG, "Hooked Hotseat touch routing for dock width")
        } catch (t: Throwable) {
            Log.w(TAG, "Could not hook Hotseat touch routing", t)
        }
    }

    /**
     * Registers one attach listener per hotseat; the synchronized check means repeated constructor
     * hooks for the same view add nothing.
     */
    private fun installAttachListener(hotseat: View) {
        synchronized(attachedListeners) {
            if (attachedListeners.containsKey(hotseat)) return

            // Re-applies the dock styling whenever the hotseat is attached again.
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    withReentrantGuard { onHotseatAttached(v) }
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            }
            attachedListeners[hotseat] = listener
            hotseat.addOnAttachStateChangeListener(listener)
        }
    }

    /**
     * Brings a freshly attached hotseat to the state that matches its screen: full restore for
     * INNER; snapshot, styling and unclipping for COVER; nothing for UNINITIALIZED, leaving the
     * decision to a later hook once sizes are known.
     */
    internal fun onHotseatAttached(hotseat: View) {
        when (resolveEffectiveState(hotseat)) {
            ScreenState.INNER -> {
                restoreOriginalState(hotseat)
            }
            ScreenState.COVER -> {
                val modulePrefs = modulePrefs
                val heightPercent = HookConfig.coverDockHeightPercent(modulePrefs)
                val widthPercent = HookConfig.coverDockWidthPercent(modulePrefs)

                originalState(hotseat)
                applyDockBackgroundAndPadding(
                    hotseat = hotseat,
                    heightPercent = heightPercent,
                    widthPercent = widthPercent,
                )
                unclipParentHierarchy(hotseat)
            }
            ScreenState.UNINITIALIZED -> Unit
        }
    }

    /**
     * With the cover dock option off, every view reads as INNER, so all hooks restore the stock
     * look. Any exception turns into UNINITIALIZED, which makes the calling hook do nothing.
     */
    private fun resolveEffectiveState(
        hotseat: View,
        candidateWidthPx: Int? = null,
    ): ScreenState {
        return runCatching {
            if (!HookConfig.isCoverDockEnabled(modulePrefs)) {
                ScreenState.INNER
            } else {
                resolveScreenState(hotseat, candidateWidthPx)
            }
        }.getOrDefault(ScreenState.UNINITIALIZED)
    }

    /**
     * Classifies the screen in a fixed order of checks. Any size source at or above the thresholds
     * returns INNER: view and ancestor widths, window bounds, display size, the device profile,
     * then the configuration and display metrics. If none of these sources gives a positive
     * cover-sized width, the result is UNINITIALIZED. Otherwise, a visible stock background means
     * INNER, an unknown background on a detached view means UNINITIALIZED, and anything else is
     * COVER.
     */
    private fun resolveScreenState(
        hotseat: View,
        candidateWidthPx: Int? = null,
    ): ScreenState {
        return runCatching {
            val context = hotseat.context ?: return@runCatching ScreenState.UNINITIALIZED
            // A missing parent or root contributes 0, which neither check counts.
            val parentWidth = (hotseat.parent as? View)?.width ?: 0
            val rootWidth = hotseat.rootView?.width ?: 0
            val candidateWidths = intArrayOf(
                candidateWidthPx ?: 0,
                hotseat.width,
                hotseat.measuredWidth,
                parentWidth,
                rootWidth,
            )

            // Example: candidate 0, width 904, measured 904, parent 904, root 904 do not reach
            // 1500, so the checks continue; a root width of 1812 alone would return INNER.
            if (candidateWidths.any { it >= INNER_SCREEN_MIN_WIDTH_PX }) {
                return@runCatching ScreenState.INNER
            }

            // Tries the class-based system service lookup first and falls back to the name-based
            // one.
            val windowManager = context.getSystemService(WindowManager::class.java)
                as? WindowManager
                ?: context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            // A failing metrics call becomes null, which leaves the window width and shortest side
            // at 0.
            val metrics = runCatching { windowManager?.currentWindowMetrics }.getOrNull()
            val bounds = metrics?.bounds
            // The shortest-side test below only counts when both sides are positive.
            val windowWidthPx = bounds?.width() ?: 0
            val windowShortestSide = if (bounds == null) {
                0
            } else {
                minOf(bounds.width(), bounds.height())
            }

            if (windowWidthPx >= INNER_SCREEN_MIN_WIDTH_PX ||
                (windowWidthPx > 0 &&
                    bounds!!.height() > 0 &&
                    windowShortestSide >= INNER_SCREEN_MIN_WIDTH_PX)
            ) {
                return@runCatching ScreenState.INNER
            }

            // Prefers the view's own display over the default display; reads the real size and
            // falls back to getSize if that throws. With no display, this check is skipped.
            val display = runCatching { hotseat.display ?: windowManager?.defaultDisplay }.getOrNull()
            val displaySizePx = display?.let { activeDisplay ->
                Point().also { displaySize ->
                    runCatching { activeDisplay.getRealSize(displaySize) }
                        .onFailure { runCatching { activeDisplay.getSize(displaySize) } }
                }
            }
            val displaySizeWidthPx = displaySizePx?.x ?: 0
            if (displaySizePx != null &&
                (displaySizePx.x >= INNER_SCREEN_MIN_WIDTH_PX ||
                    (displaySizePx.x > 0 &&
                        displaySizePx.y > 0 &&
                        minOf(displaySizePx.x, displaySizePx.y) >= INNER_SCREEN_MIN_WIDTH_PX))
            ) {
                return@runCatching ScreenState.INNER
            }

            // The device profile is read reflectively; a missing field counts as 0 or false, so a
            // profile without these fields cannot force INNER. A tablet or two-panel profile
            // returns INNER whatever its widths are.
            val deviceProfile = findDeviceProfile(hotseat)
            var profileWidthPx = 0
            if (deviceProfile != null) {
                profileWidthPx = getIntField(deviceProfile, "widthPx") ?: 0
                val availableWidthPx = getIntField(deviceProfile, "availableWidthPx") ?: 0
                val profileHeightPx = getIntField(deviceProfile, "heightPx") ?: 0
                val isTablet = getBooleanField(deviceProfile, "isTablet") ?: false
                val isTwoPanels = getBooleanField(deviceProfile, "isTwoPanels") ?: false

                if (isTablet ||
                    isTwoPanels ||
                    profileWidthPx >= INNER_SCREEN_MIN_WIDTH_PX ||
                    availableWidthPx >= INNER_SCREEN_MIN_WIDTH_PX ||
                    (profileWidthPx > 0 &&
                        profileHeightPx > 0 &&
                        minOf(profileWidthPx, profileHeightPx) >= INNER_SCREEN_MIN_WIDTH_PX)
                ) {
                    return@runCatching ScreenState.INNER
                }
            }

            // Without resources, configuration or display metrics the screen cannot be classified
            // yet.
            val resources = context.resources ?: return@runCatching ScreenState.UNINITIALIZED
            val configuration = resources.configuration ?: return@runCatching ScreenState.UNINITIALIZED
            val displayMetricsSnapshot = resources.displayMetrics ?: return@runCatching ScreenState.UNINITIALIZED

            val smallestWidthDp = configuration.smallestScreenWidthDp
            val screenWidthDp = configuration.screenWidthDp
            val displayWidthPx = displayMetricsSnapshot.widthPixels
            val displayShortestSidePx = minOf(
                displayMetricsSnapshot.widthPixels,
                displayMetricsSnapshot.heightPixels,
            )

            // Example: smallestScreenWidthDp 600, or display metrics of 1812 by 2176 px, return
            // INNER.
            if (smallestWidthDp >= INNER_SCREEN_MIN_WIDTH_DP ||
                screenWidthDp >= INNER_SCREEN_MIN_WIDTH_DP ||
                displayWidthPx >= INNER_SCREEN_MIN_WIDTH_PX ||
                displayShortestSidePx >= INNER_SCREEN_MIN_WIDTH_PX
            ) {
                return@runCatching ScreenState.INNER
            }

            // Requires positive evidence of a cover-sized width. The display-metrics width counts
            // only when smallestScreenWidthDp is also between 1 and 599. Example: before the first
            // layout, with no window metrics, display or profile, every width is 0 and the result
            // is UNINITIALIZED.
            val hasValidCoverWidth = candidateWidths.any { it in 1 until INNER_SCREEN_MIN_WIDTH_PX } ||
                windowWidthPx in 1 until INNER_SCREEN_MIN_WIDTH_PX ||
                displaySizeWidthPx in 1 until INNER_SCREEN_MIN_WIDTH_PX ||
                profileWidthPx in 1 until INNER_SCREEN_MIN_WIDTH_PX ||
                (displayWidthPx in 1 until INNER_SCREEN_MIN_WIDTH_PX &&
                    smallestWidthDp in 1 until INNER_SCREEN_MIN_WIDTH_DP)
            if (!hasValidCoverWidth) {
                return@runCatching ScreenState.UNINITIALIZED
            }

            // true returns INNER even on a narrow screen; null means the method is missing or the
            // call failed.
            val stockBgVisible = invokeIsBgVisible(hotseat)
            if (stockBgVisible == true) {
                return@runCatching ScreenState.INNER
            }
            if (stockBgVisible == null && !hotseat.isAttachedToWindow) {
                return@runCatching ScreenState.UNINITIALIZED
            }

            ScreenState.COVER
        }.getOrDefault(ScreenState.UNINITIALIZED)
    }

    /**
     * Uses resolveScreenState directly, so the result does not depend on whether the cover dock
     * option is enabled.
     */
    internal fun isMainDisplay(hotseat: View): Boolean =
        resolveScreenState(hotseat) == ScreenState.INNER

    /** Asks the launcher whether it currently shows its own hotseat background. */
    private fun invokeIsBgVisible(hotseat: View): Boolean? {
        // On first use, walks the hotseat's class chain up to, but not including, View, looking
        // for a declared isBgVisible. It caches the first match and marks the search as done even
        // when nothing is found, so from then on a missing method costs nothing and gives null. A
        // result that is not a Boolean also gives null.
        return try {
            var method = cachedIsBgVisibleMethod
            if (method == null && !isBgVisibleMethodResolved) {
                var type: Class<*>? = hotseat.javaClass
                while (type != null && type != View::class.java) {
                    val found = try {
                        type.getDeclaredMethod("isBgVisible").also { it.isAccessible = true }
                    } catch (t: Throwable) {
                        null
                    }
                    if (found != null) {
                        method = found
                        cachedIsBgVisibleMethod = found
                        break
                    }
                    type = type.superclass
                }
                isBgVisibleMethodResolved = true
            }
            method?.invoke(hotseat) as? Boolean
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Applies the COVER styling. It computes the side inset and padding from the width and icon
     * count. It installs or updates the generated background when the view's background is the
     * generated one or is unset or transparent. With allowLayoutMutation true, it also applies the
     * size factor, tightens cell spacing and sets padding. A width of 1500 px or more restores
     * instead.
     */
    private fun applyDockBackgroundAndPadding(
        hotseat: View,
        heightPercent: Int,
        widthPercent: Int,
        measuredWidth: Int? = null,
        allowLayoutMutation: Boolean = true,
    ) {
        val resources = hotseat.resources ?: return
        val displayMetrics = resources.displayMetrics ?: return
        val original = originalState(hotseat)
        // The density is floored at 1, so dp values never shrink below their pixel count.
        val density = displayMetrics.density.coerceAtLeast(1f)
        val modulePrefs = modulePrefs
        val floatingIsland = HookConfig.isCoverDockFloatingIslandEnabled(modulePrefs)
        val frost = HookConfig.isCoverDockFrostEnabled(modulePrefs)
        val liquid = HookConfig.isCoverDockLiquidGlassEnabled(modulePrefs)
        val cornerRadiusPx = (if (floatingIsland) ISLAND_CORNER_RADIUS_DP else DOCK_CORNER_RADIUS_DP) * density
        // Width preference order: the caller's measured width, then the laid-out width, then the
        // measured width, then the display width. Example: null, 0 and 904 give 904.
        val screenWidthPx = when {
            measuredWidth != null && measuredWidth > 0 -> measuredWidth
            hotseat.width > 0 -> hotseat.width
            hotseat.measuredWidth > 0 -> hotseat.measuredWidth
            else -> displayMetrics.widthPixels
        }

        if (screenWidthPx >= INNER_SCREEN_MIN_WIDTH_PX) {
            restoreOriginalState(hotseat, preserveCurrentPaddingAndHeight = !allowLayoutMutation)
            return
        }

        val iconCount = resolveDockIconCount(hotseat)
        val islandSideInsetPx = if (floatingIsland) {
            (resolveIslandSideInsetDp(iconCount) * density).roundToInt()
        } else {
            0
        }
        // Example: width 904 at 80% gives a centred width of 723 and an inset of 91. A
        // floating-island minimum of 21 px leaves 91. With 6 icons at density 2.625 the content
        // padding is 5, so the start and end padding are both 96.
        val horizontalInset = computeHorizontalInset(screenWidthPx, widthPercent)
            .coerceAtLeast(islandSideInsetPx)
            .coerceAtMost(screenWidthPx / 2)
        val contentSidePaddingPx = (resolveContentSidePaddingDp(iconCount) * density).roundToInt().coerceAtLeast(0)
        val startPadding = (horizontalInset + contentSidePaddingPx).coerceAtLeast(0)
        val endPadding = (horizontalInset + contentSidePaddingPx).coerceAtLeast(0)
        // Vertical padding comes from the snapshot, so the launcher's own top and bottom padding
        // survive every COVER pass.
        val topPadding = original.paddingTop
        val bottomPadding = original.paddingBottom
        val (contentTopInset, contentBottomInset) = resolveVerticalContentInsets(
            hotseat = hotseat,
            fallbackTopInset = topPadding,
            fallbackBottomInset = bottomPadding,
        )

        // The dock is forced visible here as well as in the setVisibility hook.
        if (hotseat.visibility != View.VISIBLE) {
            hotseat.visibility = View.VISIBLE
        }

        val existingGeneratedBackground = synchronized(generatedBackgrounds) {
            generatedBackgrounds[hotseat]
        }
        // A launcher background that is visible and not the generated one is left in place; in
        // that case only the layout changes below apply.
        if (hotseat.background === existingGeneratedBackground || isBackgroundUnsetOrTransparent(hotseat.background)) {
            // A drawable created on this pass always triggers an invalidate, even if its
            // appearance and size report no change.
            val shouldInvalidate = existingGeneratedBackground == null
            val centeredBackground = existingGeneratedBackground ?: CenteredDockGradientDrawable(hotseat).also { drawable ->
                drawable.shape = GradientDrawable.RECTANGLE
                drawable.setColor(DOCK_BACKGROUND_COLOR)
                synchronized(generatedBackgrounds) {
                    generatedBackgrounds[hotseat] = drawable
                }
            }
            val appearanceChanged = centeredBackground.updateAppearance(
                frost = frost,
                liquid = liquid,
                density = density,
            )
            val geometryChanged = centeredBackground.updateDimensions(
                newWidthPercent = widthPercent,
                newHeightPercent = heightPercent,
                topInset = contentTopInset,
                bottomInset = contentBottomInset,
                cornerRadiusPx = cornerRadiusPx,
                sideInsetPx = islandSideInsetPx,
            )
            var needsInvalidate = shouldInvalidate || appearanceChanged || geometryChanged

            if (hotseat.background !== centeredBackground) {
                hotseat.background = centeredBackground
                needsInvalidate = true
            }
            // Sets the bounds right away when the view has a size; otherwise the view sets them
            // the next time it draws its background.
            if (hotseat.width > 0 && hotseat.height > 0) {
                centeredBackground.setBounds(0, 0, hotseat.width, hotseat.height)
            }
            // The clip outline comes from the drawable's getOutline, so outline clipping is on
            // exactly when the floating island is enabled.
            if (hotseat.clipToOutline != floatingIsland) {
                hotseat.clipToOutline = floatingIsland
                needsInvalidate = true
            }
            if (floatingIsland) hotseat.invalidateOutline()
            // The view's draw pass, and with it the background, must run for the dock to be
            // painted.
            if (hotseat.willNotDraw()) {
                hotseat.setWillNotDraw(false)
            }
            if (needsInvalidate) {
                hotseat.invalidate()
            }
        }
        if (allowLayoutMutation) {
            val sizePercent = HookConfig.coverDockSizePercent(modulePrefs)
            updateDockScale(hotseat, sizePercent / 100f)
            optimizeCellLayoutInternalSpacing(hotseat, iconCount, density)

            // Padding is written only when it differs, because setPaddingRelative requests a new
            // layout and unconditional writes would cause repeated layout passes.
            if (
                hotseat.paddingStart != startPadding ||
                hotseat.paddingTop != topPadding ||
                hotseat.paddingEnd != endPadding ||
                hotseat.paddingBottom != bottomPadding
            ) {
                hotseat.setPaddingRelative(
                    startPadding,
                    topPadding,
                    endPadding,
                    bottomPadding,
                )
            }
        }
    }

    /**
     * The icon count is the largest of the configured dock icons (default 6), the hotseat's
     * mCountX and the container's child count, clamped to the grid range. Example: configured 4,
     * mCountX 5 and 3 children give 5.
     */
    private fun resolveDockIconCount(hotseat: View): Int {
        val configuredColumns = HookConfig.coerceGridValue(
            HookConfig.safeGetInt(modulePrefs, "dock_icons", 6),
            6,
        )
        return maxOf(
            configuredColumns,
            getIntField(hotseat, "mCountX") ?: 0,
            findShortcutAndWidgetContainer(hotseat)?.let { (it as? ViewGroup)?.childCount } ?: 0,
        ).coerceIn(HookConfig.GRID_MIN, HookConfig.GRID_MAX)
    }

    /**
     * Icon count 6 or more, exactly 5, or anything less pick the respective floating-island inset.
     */
    private fun resolveIslandSideInsetDp(iconCount: Int): Float = when {
        iconCount >= 6 -> ISLAND_SIDE_INSET_6_COL_DP
        iconCount == 5 -> ISLAND_SIDE_INSET_5_COL_DP
        else -> ISLAND_SIDE_INSET_4_COL_DP
    }

    /**
     * Same three-way choice by icon count, for the padding added inside the dock.
     */
    private fun resolveContentSidePaddingDp(iconCount: Int): Float = when {
        iconCount >= 6 -> CONTENT_SIDE_PADDING_6_COL_DP
        iconCount == 5 -> CONTENT_SIDE_PADDING_5_COL_DP
        else -> CONTENT_SIDE_PADDING_4_COL_DP
    }

    /**
     * Same three-way choice by icon count, for the border space limit.
     */
    private fun resolveMaxBorderSpaceDp(iconCount: Int): Float = when {
        iconCount >= 6 -> MAX_BORDER_SPACE_6_COL_DP
        iconCount == 5 -> MAX_BORDER_SPACE_5_COL_DP
        else -> MAX_BORDER_SPACE_4_COL_DP
    }

    /**
     * Prefers the mShortcutsAndWidgets field. Otherwise it scans direct children for an exact
     * class name match; subclasses are not found that way. Returns null if neither finds a view.
     */
    private fun findShortcutAndWidgetContainer(hotseat: View): View? {
        runCatching {
            (findField(hotseat.javaClass, "mShortcutsAndWidgets")?.get(hotseat) as? View)
                ?.let { return it }
        }
        val group = hotseat as? ViewGroup ?: return null
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            if (child.javaClass.name == CLASS_SHORTCUT_AND_WIDGET_CONTAINER) return child
        }
        return null
    }

    /**
     * Saves each launcher value before its first change, then lowers spacing in place. Example: 6
     * icons at density 2.625 cap the border space at 5 px, so an mBorderSpace x of 16 becomes 5
     * while y is only floored at 0.
     */
    private fun optimizeCellLayoutInternalSpacing(
        hotseat: View,
        iconCount: Int,
        density: Float,
    ) {
        val maxBorderSpacePx = (resolveMaxBorderSpaceDp(iconCount) * density).roundToInt().coerceAtLeast(0)

        runCatching {
            // The Point from the field is changed in place, so the hotseat sees the new values
            // without the field being reassigned.
            val borderSpace = findField(hotseat.javaClass, "mBorderSpace")?.get(hotseat) as? Point
            if (borderSpace != null) {
                synchronized(originalBorderSpaces) {
                    originalBorderSpaces.getOrPut(hotseat) { Point(borderSpace.x, borderSpace.y) }
                }
                val targetX = borderSpace.x.coerceIn(0, maxBorderSpacePx)
                val targetY = borderSpace.y.coerceAtLeast(0)
                if (borderSpace.x != targetX || borderSpace.y != targetY) {
                    borderSpace.set(targetX, targetY)
                }
            }
        }

        // The device profile's hotseatBorderSpace is capped the same way; getOrPut keeps the first
        // value seen per profile.
        runCatching {
            findDeviceProfile(hotseat)?.let { deviceProfile ->
                getIntField(deviceProfile, "hotseatBorderSpace")?.let { currentBorder ->
                    synchronized(originalProfileBorderSpaces) { originalProfileBorderSpaces.getOrPut(deviceProfile) { currentBorder } }
                    val targetBorder = currentBorder.coerceIn(0, maxBorderSpacePx)
                    if (currentBorder != targetBorder) {
                        findField(deviceProfile.javaClass, "hotseatBorderSpace")?.setInt(deviceProfile, targetBorder)
                    }
                }
            }
        }

        // Only the container's start and end padding are zeroed; its top and bottom padding stay
        // as they are.
        runCatching {
            val container = findShortcutAndWidgetContainer(hotseat) ?: return@runCatching
            synchronized(originalContainerPaddings) {
                originalContainerPaddings.getOrPut(container) {
                    Rect(container.paddingStart, container.paddingTop, container.paddingEnd, container.paddingBottom)
                }
            }
            if (container.paddingStart != 0 || container.paddingEnd != 0) {
                container.setPaddingRelative(0, container.paddingTop, 0, container.paddingBottom)
            }
        }
    }

    /**
     * Recomputes the side inset from the current preferences for the touch and hit-rect hooks,
     * matching the calculation in applyDockBackgroundAndPadding. Without resources it uses a fixed
     * fallback density. The floating-island minimum applies only when that option is on, and the
     * result never exceeds half the width.
     */
    private fun computeEffectiveHorizontalInset(hotseat: View, totalWidth: Int): Int {
        if (totalWidth <= 0) return 0
        val modulePrefs = modulePrefs
        val widthPercent = HookConfig.coverDockWidthPercent(modulePrefs)
        val configuredInset = computeHorizontalInset(totalWidth, widthPercent)
        if (!HookConfig.isCoverDockFloatingIslandEnabled(modulePrefs)) return configuredInset

        val density = hotseat.resources?.displayMetrics?.density?.coerceAtLeast(1f) ?: 2.625f
        val iconCount = resolveDockIconCount(hotseat)
        val islandSideInsetPx = (resolveIslandSideInsetDp(iconCount) * density).roundToInt()
        return configuredInset.coerceAtLeast(islandSideInsetPx).coerceAtMost(totalWidth / 2)
    }

    /**
     * Measures how far the shortcut container sits from the top and bottom of the hotseat. These
     * distances are used only when they leave some height between them; otherwise the fallback
     * padding is used. Example: height 200 with the container from 20 to 180 gives 20 and 20.
     */
    private fun resolveVerticalContentInsets(
        hotseat: View,
        fallbackTopInset: Int,
        fallbackBottomInset: Int,
    ): Pair<Int, Int> {
        val hotseatHeight = hotseat.height
        if (hotseatHeight > 0 && hotseat is ViewGroup && hotseat.childCount > 0) {
            val container = (0 until hotseat.childCount)
                .map(hotseat::getChildAt)
                .firstOrNull { it.javaClass.name == CLASS_SHORTCUT_AND_WIDGET_CONTAINER }
            if (container != null && container.height > 0) {
                val topInset = container.top.coerceAtLeast(0)
                val bottomInset = (hotseatHeight - container.bottom).coerceAtLeast(0)
                if (topInset + bottomInset < hotseatHeight) return topInset to bottomInset
            }
        }
        return fallbackTopInset.coerceAtLeast(0) to fallbackBottomInset.coerceAtLeast(0)
    }

    /**
     * Returns the inset on each side that centres a strip of widthPercent of totalWidth, after
     * coercing the percent through HookConfig. It returns 0 for a non-positive width or a percent
     * of 100 or more. Example: 1080 at 80% gives a centred width of 864 and an inset of 108.
     */
    private fun computeHorizontalInset(totalWidth: Int, widthPercent: Int): Int {
        if (totalWidth <= 0) return 0

        val effectivePercent = HookConfig.coerceCoverDockWidthPercent(widthPercent)
        if (effectivePercent >= 100) return 0

        val centeredWidth = (totalWidth * effectivePercent / 100f)
            .roundToInt()
            .coerceIn(0, totalWidth)
        return ((totalWidth - centeredWidth) / 2f).roundToInt().coerceAtLeast(0)
    }

    /**
     * Counts a background as replaceable when it is null, has alpha 0, is a ColorDrawable whose
     * colour has alpha 0, or reports TRANSPARENT opacity.
     */
    private fun isBackgroundUnsetOrTransparent(drawable: Drawable?): Boolean {
        if (drawable == null) return true
        if (drawable.alpha == 0) return true
        if (drawable is ColorDrawable && Color.alpha(drawable.color) == 0) return true
        return drawable.opacity == PixelFormat.TRANSPARENT
    }

    /**
     * Turns off clipping on the hotseat, on each of its direct ViewGroup children and on every
     * ancestor ViewGroup up to the root, so children are allowed to draw beyond their own bounds
     * and padding along that chain.
     */
    private fun unclipParentHierarchy(hotseat: View) {
        if (hotseat is ViewGroup) {
            disableClipping(hotseat)

            for (index in 0 until hotseat.childCount) {
                val child = hotseat.getChildAt(index)
                if (child is ViewGroup) {
                    disableClipping(child)
                }
            }
        }

        var parent: ViewParent? = hotseat.parent
        while (parent is ViewGroup) {
            disableClipping(parent)
            parent = parent.parent
        }
    }

    /**
     * getOrPut keeps the first values seen, so repeated calls on an already unclipped group do not
     * record false as the original.
     */
    private fun disableClipping(viewGroup: ViewGroup) {
        synchronized(originalClipStates) {
            originalClipStates.getOrPut(viewGroup) {
                OriginalClipState(
                    clipChildren = viewGroup.clipChildren,
                    clipToPadding = viewGroup.clipToPadding,
                )
            }
        }

        if (viewGroup.clipChildren) {
            viewGroup.clipChildren = false
        }

        if (viewGroup.clipToPadding) {
            viewGroup.clipToPadding = false
        }
    }

    /**
     * Scans every declared field of the hotseat's classes below View. It returns the first value
     * that is a DeviceProfile, or whose own class yields a non-null profile through
     * invokeGetDeviceProfile. After that it asks each context in the ContextWrapper chain. The
     * return inside forEach exits the whole function.
     */
    private fun findDeviceProfile(hotseat: View): Any? {
        runCatching {
            var type: Class<*>? = hotseat.javaClass
            while (type != null && type != View::class.java) {
                type.declaredFields.forEach { field ->
                    field.isAccessible = true
                    val value = field.get(hotseat) ?: return@forEach
                    if (value.javaClass.name == CLASS_DEVICE_PROFILE) return value
                    invokeGetDeviceProfile(value)?.let { return it }
                }
                type = type.superclass
            }
        }

        var context = hotseat.context
        while (context != null) {
            invokeGetDeviceProfile(context)?.let { return it }
            context = (context as? ContextWrapper)?.baseContext
        }

        return null
    }

    /**
     * Walks the target's classes up to Any. In each class it first tries a declared no-argument
     * getDeviceProfile, then a field named mDeviceProfile or typed as DeviceProfile. The first
     * class that has either decides the result, even when the value is null.
     */
    private fun invokeGetDeviceProfile(target: Any): Any? {
        return runCatching {
            var type: Class<*>? = target.javaClass
            while (type != null && type != Any::class.java) {
                val method = type.declaredMethods.firstOrNull {
                    it.name == "getDeviceProfile" && it.parameterCount == 0
                }
                if (method != null) {
                    method.isAccessible = true
                    return method.invoke(target)
                }

                val stockField = type.declaredFields.firstOrNull {
                    it.name == "mDeviceProfile" || it.type.name == CLASS_DEVICE_PROFILE
                }
                if (stockField != null) {
                    stockField.isAccessible = true
                    return stockField.get(target)
                }

                type = type.superclass
            }
            null
        }.getOrNull()
    }

    /**
     * Gives null when the field is missing or cannot be read as an int.
     */
    private fun getIntField(target: Any, name: String): Int? {
        return runCatching {
            findField(target.javaClass, name)?.getInt(target)
        }.getOrNull()
    }

    /**
     * Gives null when the field is missing or cannot be read as a boolean.
     */
    private fun getBooleanField(target: Any, name: String): Boolean? {
        return runCatching {
            findField(target.javaClass, name)?.getBoolean(target)
        }.getOrNull()
    }

    /**
     * Returns the first declared field with this name, searching from the given class upward, made
     * accessible; stops before Any.
     */
    private fun findField(type: Class<*>, name: String): Field? {
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            current.runCatching { getDeclaredField(name) }.getOrNull()?.let {
                it.isAccessible = true
                return it
            }
            current = current.superclass
        }
        return null
    }

    /**
     * A class whose superclass chain includes Hotseat counts, so launcher subclasses are handled
     * too.
     */
    private fun isHotseatInstance(target: Any?): Boolean {
        if (target == null) return false

        var type: Class<*>? = target.javaClass
        while (type != null && type != Any::class.java) {
            if (type.name == CLASS_HOTSEAT) return true
            type = type.superclass
        }
        return false
    }

    /**
     * Returns the existing snapshot or takes one. The generated drawable is never recorded as the
     * original background, so a restore cannot put it back. A view without layout params records
     * WRAP_CONTENT as its height.
     */
    private fun originalState(view: View): OriginalViewState {
        return synchronized(originalStates) {
            originalStates.getOrPut(view) {
                OriginalViewState(
                    paddingStart = view.paddingStart,
                    paddingTop = view.paddingTop,
                    paddingEnd = view.paddingEnd,
                    paddingBottom = view.paddingBottom,
                    background = view.background.takeUnless {
                        it is CenteredDockGradientDrawable
                    },
                    clipToOutline = view.clipToOutline,
                    willNotDraw = view.willNotDraw(),
                    layoutHeight = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
        }
    }

    /**
     * Undoes the COVER styling. With preserveCurrentPaddingAndHeight true, the snapshot is kept
     * and padding, layout height, border spaces and container padding stay as they are. Scale,
     * background, willNotDraw, outline clipping and clip flags are still reset. Otherwise the
     * snapshot is consumed and everything is written back.
     */
    private fun restoreOriginalState(
        view: View,
        preserveCurrentPaddingAndHeight: Boolean = false,
    ) {
        // Resets the scale first and drops its state, which ends the rewriting in the scale hooks.
        updateDockScale(view, 1f)

        val original = synchronized(originalStates) {
            if (preserveCurrentPaddingAndHeight) {
                originalStates[view]
            } else {
                originalStates.remove(view)
            }
        }
        // The generated drawable is always dropped from the map, so the next COVER pass builds a
        // new one.
        val generatedBackground = synchronized(generatedBackgrounds) {
            generatedBackgrounds.remove(view)
        }

        // Without a snapshot, only the generated background and its outline clipping are removed.
        if (original == null) {
            if (view.background is CenteredDockGradientDrawable) {
                view.background = null
                if (view.clipToOutline) view.clipToOutline = false
                view.invalidate()
            }
            return
        }

        if (!preserveCurrentPaddingAndHeight) {
            if (
                view.paddingStart != original.paddingStart ||
                view.paddingTop != original.paddingTop ||
                view.paddingEnd != original.paddingEnd ||
                view.paddingBottom != original.paddingBottom
            ) {
                view.setPaddingRelative(
                    original.paddingStart,
                    original.paddingTop,
                    original.paddingEnd,
                    original.paddingBottom,
                )
            }

            val layoutParams = view.layoutParams
            if (
                layoutParams != null &&
                original.layoutHeight > 0 &&
                layoutParams.height != original.layoutHeight
            ) {
                layoutParams.height = original.layoutHeight
            }
        }

        if (
            (generatedBackground != null && view.background === generatedBackground) ||
            view.background is CenteredDockGradientDrawable
        ) {
            view.background = original.background
            if (view.willNotDraw() != original.willNotDraw) {
                view.setWillNotDraw(original.willNotDraw)
            }
            view.invalidate()
        }

        if (view.clipToOutline != original.clipToOutline) {
            view.clipToOutline = original.clipToOutline
        }

        if (!preserveCurrentPaddingAndHeight) {
            runCatching {
                val original = synchronized(originalBorderSpaces) { originalBorderSpaces.remove(view) }
                if (original != null) {
                    val current = findField(view.javaClass, "mBorderSpace")?.get(view) as? Point
                    if (current != null && (current.x != original.x || current.y != original.y)) {
                        current.set(original.x, original.y)
                    }
                }
            }
            runCatching {
                val container = findShortcutAndWidgetContainer(view) ?: return@runCatching
                val original = synchronized(originalContainerPaddings) {
                    originalContainerPaddings.remove(container)
                } ?: return@runCatching
                if (container.paddingStart != original.left || container.paddingEnd != original.right) {
                    container.setPaddingRelative(original.left, original.top, original.right, original.bottom)
                }
            }
            runCatching {
                val profile = findDeviceProfile(view) ?: return@runCatching
                val original = synchronized(originalProfileBorderSpaces) { originalProfileBorderSpaces.remove(profile) }
                original?.let { findField(profile.javaClass, "hotseatBorderSpace")?.setInt(profile, it) }
            }
        }

        // Restores every group recorded in the map, not just this hotseat's ancestors, and empties
        // it under the lock. The writes then happen outside the lock.
        val clipSnapshots = synchronized(originalClipStates) {
            if (originalClipStates.isEmpty()) {
                emptyList()
            } else {
                originalClipStates.map { it.toPair() }.also { originalClipStates.clear() }
            }
        }
        clipSnapshots.forEach { (viewGroup, clipState) ->
            runCatching {
                if (viewGroup.clipChildren != clipState.clipChildren) {
                    viewGroup.clipChildren = clipState.clipChildren
                }
                if (viewGroup.clipToPadding != clipState.clipToPadding) {
                    viewGroup.clipToPadding = clipState.clipToPadding
                }
            }
        }
    }

    /**
     * GradientDrawable that is given the hotseat's full bounds but paints only a centred panel.
     * setBounds records the raw rectangle, and applyCenteredBounds hands the narrowed, vertically
     * centred rectangle to the parent class. The host is held through a WeakReference; when it is
     * gone, draw skips the screen check.
     */
    private class CenteredDockGradientDrawable(
        hostView: View,
    ) : GradientDrawable() {
        private val hostRef = WeakReference(hostView)

        /**
         * The full rectangle last passed to setBounds; hasRawBounds stays false until the first
         * call.
         */
        private var rawLeft = 0
        private var rawTop = 0
        private var rawRight = 0
        private var rawBottom = 0
        private var hasRawBounds = false

        /**
         * Both start at 100 and are replaced by coerced values in updateDimensions.
         */
        var widthPercent = 100
            private set
        var heightPercent = 100
            private set
        private var contentTopInset = 0
        private var contentBottomInset = 0
        private var baseCornerRadiusPx = 0f
        private var minimumHorizontalInset = 0
        /**
         * Starts as null, so the first updateAppearance call always applies and reports a change.
         */
        private var frostAppearance: Boolean? = null
        private var borderWidth = 0
        private var liquidAppearance = false
        /**
         * Cached liquid surface, rebuilt when the corner radius or the night result changes;
         * cleared when liquid is switched off.
         */
        private var liquidSurface: Drawable? = null
        private var liquidRadius = -1f
        private var liquidNight: Boolean? = null

        /**
         * Returns false when frost, border width and liquid are unchanged. Otherwise it switches
         * between the vertical gradient with a light stroke and the solid fill with a zero-width
         * stroke. Example: density 2.625 gives a 3 px border with frost.
         */
        fun updateAppearance(frost: Boolean, liquid: Boolean, density: Float): Boolean {
            val desiredBorderWidth = if (frost) max(density.roundToInt(), 1) else 0
            if (
                frostAppearance == frost &&
                borderWidth == desiredBorderWidth &&
                liquidAppearance == liquid
            ) return false
            liquidAppearance = liquid
            if (!liquid) liquidSurface = null
            frostAppearance = frost
            borderWidth = desiredBorderWidth
            if (frost) {
                orientation = Orientation.TOP_BOTTOM
                colors = intArrayOf(Color.argb(150, 235, 240, 248), Color.argb(115, 100, 110, 125))
            } else {
                colors = null
                setColor(DOCK_BACKGROUND_COLOR)
            }
            setStroke(desiredBorderWidth, if (frost) Color.argb(85, 255, 255, 255) else 0)
            invalidateSelf()
            return true
        }

        /**
         * Stores the normalised percentages, insets, radius and side inset, and reports whether
         * any of them changed. When something changed and raw bounds are known, the centred bounds
         * are recomputed at once instead of waiting for the next setBounds.
         */
        fun updateDimensions(
            newWidthPercent: Int,
            newHeightPercent: Int,
            topInset: Int,
            bottomInset: Int,
            cornerRadiusPx: Float,
            sideInsetPx: Int = 0,
        ): Boolean {
            val normalizedWidthPercent = HookConfig.coerceCoverDockWidthPercent(newWidthPercent)
            val normalizedHeightPercent = HookConfig.coerceCoverDockHeightPercent(newHeightPercent)
            val normalizedTopInset = topInset.coerceAtLeast(0)
            val normalizedBottomInset = bottomInset.coerceAtLeast(0)
            val changed = widthPercent != normalizedWidthPercent ||
                heightPercent != normalizedHeightPercent ||
                contentTopInset != normalizedTopInset ||
                contentBottomInset != normalizedBottomInset ||
                minimumHorizontalInset != sideInsetPx ||
                baseCornerRadiusPx != cornerRadiusPx

            widthPercent = normalizedWidthPercent
            heightPercent = normalizedHeightPercent
            contentTopInset = normalizedTopInset
            contentBottomInset = normalizedBottomInset
            baseCornerRadiusPx = cornerRadiusPx
            minimumHorizontalInset = sideInsetPx.coerceAtLeast(0)

            if (changed && hasRawBounds) {
                applyCenteredBounds(rawLeft, rawTop, rawRight, rawBottom)
                invalidateSelf()
            }

            return changed
        }

        /**
         * Records the raw rectangle and recomputes the centred one only when it changed. The
         * parent class therefore holds the narrowed bounds, and the bounds property returns those.
         */
        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            val changed = !hasRawBounds ||
                rawLeft != left ||
                rawTop != top ||
                rawRight != right ||
                rawBottom != bottom

            rawLeft = left
            rawTop = top
            rawRight = right
            rawBottom = bottom
            hasRawBounds = true

            if (changed) applyCenteredBounds(left, top, right, bottom)
        }

        /**
         * Horizontal extent comes from the narrowed bounds; vertical extent is the union of the
         * raw and narrowed rectangles. With clipToOutline this cuts the view's sides to the panel
         * while keeping at least its full height. An empty bounds gives an empty outline.
         */
        override fun getOutline(outline: Outline) {
            val bounds = bounds
            if (bounds.isEmpty) {
                outline.setRect(0, 0, 0, 0)
                return
            }
            val top = minOf(rawTop, bounds.top)
            val bottom = max(rawBottom, bounds.bottom)
            outline.setRoundRect(bounds.left, top, bounds.right, bottom, cornerRadius)
        }

        /**
         * Paints nothing when the raw width is 1500 px or more, or when the host no longer
         * resolves to COVER. In liquid mode it draws a LauncherGlassSurface drawable with this
         * drawable's bounds and alpha, and falls back to the gradient if that throws.
         */
        override fun draw(canvas: Canvas) {
            val rawWidth = rawRight - rawLeft
            if (rawWidth >= INNER_SCREEN_MIN_WIDTH_PX) return
            val host = hostRef.get()
            if (host != null && resolveEffectiveState(host, rawWidth) != ScreenState.COVER) return
            if (liquidAppearance && host != null) {
                try {
                    val night = LauncherGlassSurface.isNight(host)
                    if (liquidSurface == null || liquidRadius != cornerRadius || liquidNight != night) {
                        liquidSurface = LauncherGlassSurface.create(host, cornerRadius, true)
                        liquidRadius = cornerRadius
                        liquidNight = night
                    }
                    liquidSurface?.apply {
                        setBounds(this@CenteredDockGradientDrawable.bounds)
                        alpha = this@CenteredDockGradientDrawable.alpha
                        draw(canvas)
                    }
                } catch (t: Throwable) {
                    ErrorLogger.log(TAG, "draw cover Dock glass", t)
                    super.draw(canvas)
                }
            } else {
                super.draw(canvas)
            }
        }

        /**
         * Example: raw bounds 0,0,904,200 at 80% width give an inset of 91, so the panel spans 91
         * to 813. Insets of 20 and 20 leave 160 px of content; 70% height makes 112, centred on
         * 100, so the panel runs from 44 to 156. A 63 px radius is capped at 56, half the panel
         * height.
         */
        private fun applyCenteredBounds(left: Int, top: Int, right: Int, bottom: Int) {
            val rawWidth = max(right - left, 0)
            // Too wide for a cover screen: empty bounds, so nothing is drawn.
            if (rawWidth >= INNER_SCREEN_MIN_WIDTH_PX) {
                super.setBounds(0, 0, 0, 0)
                return
            }

            val horizontalInset = computeHorizontalInset(rawWidth, widthPercent)
                .coerceAtLeast(minimumHorizontalInset)
                .coerceAtMost(rawWidth / 2)
            val effectiveLeft = (left + horizontalInset).coerceAtMost(right)
            val effectiveRight = (right - horizontalInset).coerceAtLeast(effectiveLeft)

            val totalHeight = max(bottom - top, 0)
            // The content insets count only when they leave some height; otherwise the full height
            // is used as the content area.
            val contentHeight = if (contentTopInset + contentBottomInset < totalHeight) {
                totalHeight - contentTopInset - contentBottomInset
            } else {
                totalHeight
            }
            val effectiveHeight = max((contentHeight * heightPercent / 100f).roundToInt(), 0)
            val contentTop = if (contentTopInset + contentBottomInset < totalHeight) {
                top + contentTopInset
            } else {
                top
            }
            val contentBottom = if (contentTopInset + contentBottomInset < totalHeight) {
                bottom - contentBottomInset
            } else {
                bottom
            }
            val contentCenterY = (contentTop + contentBottom) / 2f
            val effectiveTop = (contentCenterY - effectiveHeight / 2f).roundToInt()
            val effectiveBottom = effectiveTop + effectiveHeight

            // A positive base radius is capped at half the panel height; a zero-height panel keeps
            // the base radius.
            if (baseCornerRadiusPx > 0f) {
                val maxRadius = max(effectiveHeight / 2f, 0f)
                val effectiveRadius = if (maxRadius > 0f) {
                    baseCornerRadiusPx.coerceAtMost(maxRadius)
                } else {
                    baseCornerRadiusPx
                }
                if (cornerRadius != effectiveRadius) {
                    cornerRadius = effectiveRadius
                }
            }

            super.setBounds(effectiveLeft, effectiveTop, effectiveRight, effectiveBottom)
        }
    }

    /**
     * Values from before the first COVER styling; setInsets refreshes the padding and height
     * fields through copy.
     */
    private data class OriginalViewState(
        val paddingStart: Int,
        val paddingTop: Int,
        val paddingEnd: Int,
        val paddingBottom: Int,
        val background: Drawable?,
        val clipToOutline: Boolean,
        val willNotDraw: Boolean,
        val layoutHeight: Int,
    )

    private data class OriginalClipState(
        val clipChildren: Boolean,
        val clipToPadding: Boolean,
    )

    /**
     * UNINITIALIZED means the screen cannot be classified yet; the hooks then leave the view
     * untouched until a later call.
     */
    private enum class ScreenState {
        UNINITIALIZED,
        COVER,
        INNER,
    }
}
