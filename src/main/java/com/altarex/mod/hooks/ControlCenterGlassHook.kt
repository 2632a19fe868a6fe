/*
 * Uses Xposed hooks to give the SystemUI quick-settings panel a glass look: the backgrounds and
 * tile images of matching views inside each panel are swapped for GlassDrawable wrappers, and the
 * originals are put back when the feature is switched off. The panel constructor hook tags each
 * panel with OBSERVED and attaches an attach/pre-draw listener. Layout, dispatchDraw, tile-update
 * and drawable-setter hooks all funnel into visit, which walks the view subtree and keeps one
 * State per view as an additional instance field. The shared values are a cross-window blur flag,
 * cached for a second, and the set of error stages already logged. install must run first, because
 * glassEnabled stays false until it does.
 */
package com.altarex.mod.hooks

import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference

internal object ControlCenterGlassHook {
    /**
     * Key for the State object that visit attaches to every view it touches; restore removes it,
     * so the next enabled visit classifies the view again.
     */
    internal const val STATE = "motorolaTweak.controlCenterGlass"
    /**
     * Key for a Boolean that handleStateChanged stores on a tile view; tileActive reads the
     * nearest one before falling back to the selected/activated flags.
     */
    internal const val TILE_ACTIVE = "motorolaTweak.controlCenterGlass.tileActive"

    /**
     * Marks panels that already have an attach listener. insidePanel and the dispatchDraw hook
     * also use it to tell panel views from any other view.
     */
    private const val OBSERVED = "motorolaTweak.controlCenterGlass.observed"
    /**
     * Stage names already logged; report writes only the first failure for each stage, so a
     * per-frame error is logged once.
     */
    private val reported = mutableSetOf<String>()
    private val nativeBlur = ControlCenterNativeBlur()

    /**
     * Read by prepareAirplaneButton, which has no enabled lambda of its own.
     */
    private var glassEnabled = {false}
    private var blurAvailable = false
    /**
     * A value of -1 means blur availability has never been queried, which forces the first query.
     */
    private var blurCheckedAt = -1L

    /**
     * Each later installer has its own runCatching, so tile, setter and draw hooks are still
     * installed when the panel class cannot be found.
     */
    fun install(loader: ClassLoader, backgroundBlurPercent: () -> Int, enabled: () -> Boolean) {
        glassEnabled = enabled
        nativeBlur.install(loader, backgroundBlurPercent)
        runCatching {
            val panelClass = XposedHelpers.findClass("com.android.systemui.qs.QSModernPanel", loader)
            XposedBridge.hookAllConstructors(panelClass, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        val panel = param.thisObject as? ViewGroup ?: return
                        // Keeps a panel from getting a second listener, for example when one
                        // hooked constructor delegates to another and both hooks fire.
                        if (XposedHelpers.getAdditionalInstanceField(panel, OBSERVED) == true) return
                        XposedHelpers.setAdditionalInstanceField(panel, OBSERVED, true)
                        observe(panel, enabled)
                    }.onFailure { report("observe control center", it) }
                }
            })
            // Re-runs visit after layout and inflation so that children added after construction
            // are wrapped, but only while the panel is attached.
            listOf("onLayout", "onFinishInflate").forEach { method ->
                XposedBridge.hookAllMethods(panelClass, method, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            // Skips panels whose original method threw. When disabled this hook
                            // does nothing; undoing the glass is left to the pre-draw listener.
                            if (param.hasThrowable() || !enabled()) return
                            val panel = param.thisObject as? ViewGroup ?: return
                            if (panel.isAttachedToWindow) visit(panel, true, panel.blurAvailable())
                        }.onFailure { report("prepare panel glass", it) }
                    }
                })
            }
        }.onFailure { report("install control-center glass", it) }
        installTileUpdates(loader, enabled)
        installDrawableWriters(enabled)
        installPanelDrawBoundary(enabled)
    }

    private fun installPanelDrawBoundary(enabled: () -> Boolean) {
        runCatching {
            // This hooks dispatchDraw for every ViewGroup in the process; the OBSERVED check
            // limits the work to panels. Running before the children draw puts fresh wrappers in
            // place for the current frame.
            XposedHelpers.findAndHookMethod(ViewGroup::class.java, "dispatchDraw", Canvas::class.java, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    runCatching {
                        val panel = param.thisObject as? ViewGroup ?: return
                        if (XposedHelpers.getAdditionalInstanceField(panel, OBSERVED) == true && enabled()) {
                            visit(panel, true, panel.blurAvailable())
                        }
                    }.onFailure { report("prepare panel glass before child drawing", it) }
                }
            })
        }.onFailure { report("install panel draw boundary", it) }
    }

    /**
     * Catches SystemUI replacing a background or image on a view that already has a State, so the
     * new drawable is wrapped instead of dropping the glass.
     */
    private fun installDrawableWriters(enabled: () -> Boolean) {
        listOf(
            View::class.java to "setBackgroundDrawable",
            ImageView::class.java to "setImageDrawable"
        ).forEach { (owner, method) ->
            runCatching {
                XposedHelpers.findAndHookMethod(owner, method, Drawable::class.java, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                        val view = param.thisObject as? View ?: return
                        val state = XposedHelpers.getAdditionalInstanceField(view, STATE) as? State ?: return
                        val original = param.args[0] as? Drawable ?: return
                        // An incoming GlassDrawable passes through unchanged, which also covers
                        // visit's own setter calls and prevents wrapping a wrapper.
                        if (original is GlassDrawable || !enabled()) return
                        // The previous wrapper is taken only when the State is classified for that
                        // kind of drawable; other views keep the drawable they were given.
                        val previous = when (method) {
                            "setBackgroundDrawable" -> if (state.backdrop) state.background else return@runCatching
                            "setImageDrawable" -> if (state.tileImage) state.image else return@runCatching
                            else -> return@runCatching
                        }
                        // Here original is a new drawable and never the previous wrapper, so wrap
                        // builds a new GlassDrawable and releases the previous one.
                        val wrapped = wrap(view, original, previous, view.blurAvailable())
                        when (method) {
                            "setBackgroundDrawable" -> state.background = wrapped
                            "setImageDrawable" -> state.image = wrapped
                        }
                        // Replacing the argument makes the platform store the wrapper instead of
                        // the raw drawable.
                        param.args[0] = wrapped
                        }.onFailure { report("wrap native drawable writer: $method", it) }
                    }

                    // Done after the setter because the view detaches the callback of the drawable
                    // it replaces; the original's invalidations are routed through the wrapper
                    // afterwards.
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                        (param.args[0] as? GlassDrawable)?.attachOriginal()
                        }.onFailure { report("attach native drawable writer: $method", it) }
                    }
                })
            }.onFailure { report("install native drawable writer: $method", it) }
        }
    }

    /**
     * Only methods declared directly on each tile class are hooked; tile classes missing from this
     * build are skipped.
     */
    private fun installTileUpdates(loader: ClassLoader, enabled: () -> Boolean) {
        val methods = setOf(
            "handleStateChanged", "updateResources", "onConfigurationChanged",
            "updateBackground", "updateBackgroundColors", "onLayout"
        )
        listOf("QSTileViewImpl", "QSTileViewModernImpl", "QSTileViewModernFixedImpl")
            .forEach { className ->
                runCatching {
                    val type = XposedHelpers.findClassIfExists("com.android.systemui.qs.tileimpl.$className", loader) ?: return@runCatching
                    type.declaredMethods.filter { it.name in methods }.forEach { method ->
                        XposedBridge.hookMethod(method, object : XC_MethodHook() {
                            override fun afterHookedMethod(param: MethodHookParam) {
                                runCatching {
                                    if (param.hasThrowable() || !enabled()) return
                                    val view = param.thisObject as? View ?: return
                                    if (method.name == "handleStateChanged") {
                                        // A tile state value of 2 marks the tile as active.
                                        param.args.firstOrNull()?.let {
                                            // The flag is stored on the tile view itself.
                                            // getIntField throws if the argument has no int field
                                            // named state; runCatching catches it and it is
                                            // reported once.
                                            XposedHelpers.setAdditionalInstanceField(
                                                view,
                                                TILE_ACTIVE,
                                                XposedHelpers.getIntField(it, "state") == 2
                                            )
                                        }
                                    }
                                    // A tile is visited only when an observed panel is among its
                                    // ancestors, and visit then also covers the tile's children.
                                    if (view.isAttachedToWindow && view.insidePanel()) {
                                        visit(view, true, view.blurAvailable())
                                    }
                                }.onFailure { report("native tile glass update", it) }
                            }
                        })
                    }
                }.onFailure { report("install tile updates: $className", it) }
            }
    }

    /**
     * The search starts at the parent, so a panel is not inside itself and returns false.
     */
    private fun View.insidePanel(): Boolean {
        var parent = parent as? View
        while (parent != null) {
            if (XposedHelpers.getAdditionalInstanceField(parent, OBSERVED) == true) return true
            parent = parent.parent as? View
        }
        return false
    }

    /**
     * The listener keeps per-panel state. applied remembers whether glass was on at the last
     * frame, so switching it off is undone once. Example: enabled goes true→false, active=false
     * and applied=true, so visit restores and applied becomes false; on the next frame both are
     * false and nothing runs.
     */
    private fun observe(panel: ViewGroup, enabled: () -> Boolean) {
        val listener = object : View.OnAttachStateChangeListener {
            private var applied = false
            private var observer: ViewTreeObserver? = null
            private var drawListener: ViewTreeObserver.OnPreDrawListener? = null

            override fun onViewAttachedToWindow(view: View) {
                runCatching {
                    nativeBlur.attach(panel)
                    if (enabled()) {
                        applied = true
                        visit(panel, true, panel.blurAvailable())
                    }
                    // Runs before each frame, refreshing the native blur and reapplying visit; it
                    // returns true so the frame is never cancelled.
                    val preDraw = ViewTreeObserver.OnPreDrawListener {
                        runCatching {
                            val active = enabled()
                            nativeBlur.update(panel)
                            if (active || applied) {
                                applied = active
                                visit(panel, active, active && panel.blurAvailable())
                            }
                        }.onFailure {
                            // If applying fails, it tries to strip all glass from the panel; a
                            // failed rollback is reported under its own stage.
                            runCatching { visit(panel, false, false) }.onFailure { rollback ->
                                report("rollback glass", rollback)
                            }
                            report("apply control-center glass", it)
                        }
                        true
                    }
                    drawListener = preDraw
                    // The observer used for registration is kept because the view's tree observer
                    // may be replaced, and removal is tried only while it is still alive.
                    observer = view.viewTreeObserver
                    observer?.addOnPreDrawListener(preDraw)
                }.onFailure { report("attach control-center glass", it) }
            }

            override fun onViewDetachedFromWindow(view: View) {
                runCatching {
                    val activeListener = drawListener
                    if (activeListener != null && observer?.isAlive == true) {
                        observer?.removeOnPreDrawListener(activeListener)
                    }
                    observer = null
                    drawListener = null
                    nativeBlur.detach(panel)
                    // On detach all wrappers are restored, so a panel that attaches again starts
                    // from original drawables.
                    visit(panel, false, false)
                    applied = false
                }.onFailure { report("detach control-center glass", it) }
            }
        }
        panel.addOnAttachStateChangeListener(listener)
        // The attach callback does not fire for an attach that has already happened, so it is
        // called directly here.
        if (panel.isAttachedToWindow) listener.onViewAttachedToWindow(panel)
    }

    internal fun prepareAirplaneButton(view: ControlCenterHooks.AirplaneModeButtonView) {
        runCatching {
            if (!view.isAttachedToWindow || !view.insidePanel()) return
            val active = glassEnabled()
            // When disabled, only a button that still has a State is visited; restore then removes
            // it, so later calls return early.
            if (!active && XposedHelpers.getAdditionalInstanceField(view, STATE) == null) return
            visit(view, active, active && view.blurAvailable())
        }.onFailure { report("prepare airplane glass before drawing", it) }
    }

    /**
     * A false enabled restores the view but still recurses, so a whole subtree is stripped. If
     * enabled, the State is created lazily and classified only once per State.
     */
    internal fun visit(view: View, enabled: Boolean, blur: Boolean) {
        val state = XposedHelpers.getAdditionalInstanceField(view, STATE) as? State
        if (!enabled) {
            state?.let { restore(view, it) }
        } else {
            val viewState = state ?: State().also { XposedHelpers.setAdditionalInstanceField(view, STATE, it) }
            if (!viewState.classified) {
                val name = view.javaClass.name
                // A backdrop is any tile view by class name, a compact layout TileButton, or one
                // of the two panel classes named in full.
                viewState.backdrop = name.contains("QSTileView") || name.endsWith("CompactControlCenterLayout\$TileButton") || name == "com.android.systemui.qs.QSModernFixedPanel" || name == "com.motorola.systemui.prc.media.MediaPanelModernQS"
                viewState.tileImage = view is ImageView && view.isTileBackdrop()
                viewState.classified = true
            }
            // Views that are neither backdrops, tile images nor SeekBars get no wrapper, but their
            // children are still visited.
            if (viewState.backdrop || viewState.tileImage || view is SeekBar) {
                if (viewState.backdrop) view.background?.let {
                    val wrapped = wrap(view, it, viewState.background, blur)
                    viewState.background = wrapped
                    // The setter is called only when the view is not already showing this wrapper,
                    // which avoids resetting padding and re-firing the setter hook each frame.
                    if (view.background != wrapped) setBackground(view, wrapped)
                    // A fresh wrapper can copy empty bounds from the original before layout; it
                    // then spans the view, for example (0,0,200,100) for a 200×100 view.
                    if (wrapped.bounds.isEmpty) wrapped.setBounds(0, 0, view.width, view.height)
                    wrapped.attachOriginal()
                }
                if (viewState.tileImage && view is ImageView) view.drawable?.let {
                    val wrapped = wrap(view, it, viewState.image, blur)
                    viewState.image = wrapped
                    if (view.drawable != wrapped) view.setImageDrawable(wrapped)
                    // Image bounds cover the content box inside the padding, for example 0,0,80,80
                    // for a 96×96 view with 8px on each side; this happens only once the view has
                    // a size.
                    if (wrapped.bounds.isEmpty && view.width > 0 && view.height > 0) wrapped.setBounds(0, 0, view.width - view.paddingLeft - view.paddingRight, view.height - view.paddingTop - view.paddingBottom)
                    wrapped.attachOriginal()
                }
                if (view is SeekBar) view.styleSliderOverlay(viewState)
                // Builds the glass surfaces ahead of drawing so the first draw already has the
                // right radius and bounds.
                viewState.background?.prepareSurface()
                viewState.image?.prepareSurface()
            }
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) visit(view.getChildAt(index), enabled, blur)
    }

    /**
     * Looks at up to three ancestors. An airplane button decides for itself; a fixed modern tile
     * matches on resource entry name or on identity with its mBg field; otherwise the search moves
     * up.
     */
    private fun ImageView.isTileBackdrop(): Boolean {
        var candidate = parent as? View
        repeat(3) {
            val current = candidate ?: return false
            if (current is ControlCenterHooks.AirplaneModeButtonView) return current.isBackgroundView(this)
            val type = current.javaClass.name
            if (type.contains("QSTileViewModernFixed")) {
                val name = resourceName()
                return name in setOf("background", "tile_background", "bg") || runCatching {
                    XposedHelpers.getObjectField(current, "mBg") === this
                }.onFailure { report("locate fixed-tile background", it) }.getOrDefault(false)
            }
            candidate = current.parent as? View
        }
        return false
    }

    /**
     * Places the glass in the SeekBar's ViewOverlay over the progress drawable. Without a progress
     * drawable any earlier overlay is removed.
     */
    private fun SeekBar.styleSliderOverlay(state: State) {
        val progress = progressDrawable ?: run {
            state.sliderOverlay?.let(overlay::remove)
            state.sliderOverlay = null
            return
        }
        state.sliderBounds.set(progress.bounds)
        // With empty progress bounds it returns early and leaves any earlier overlay where it was.
        if (state.sliderBounds.isEmpty) return
        state.sliderOutline.setEmpty()
        progress.getOutline(state.sliderOutline)
        // A negative outline radius means none was reported, so half the shorter side is used: a
        // 600×40 track gives 20.
        val radiusValue = if (state.sliderOutline.radius >= 0f) state.sliderOutline.radius
            else minOf(state.sliderBounds.width(), state.sliderBounds.height()) / 2f
        // Progress bounds are relative to the padded content area, while the overlay uses view
        // coordinates.
        state.sliderBounds.offset(paddingLeft, paddingTop)
        // The overlay is rebuilt only when it is missing or the radius changed; otherwise only its
        // bounds are updated.
        if (state.sliderOverlay == null || state.sliderRadius != radiusValue) {
            state.sliderOverlay?.let(overlay::remove)
            state.sliderOverlay = LiquidGlassSurface.create(
                this,
                radiusValue,
                keyguard = false,
                night = true,
                material = LiquidGlassSurface.Material.CONTROL_CENTER,
                blurAvailable = true,
                report = { report("slider glass overlay", it) }
            ).also {
                // Fixed alpha of 110 out of 255 for the slider glass.
                it.alpha = 110
                overlay.add(it)
            }
            state.sliderRadius = radiusValue
        }
        state.sliderOverlay?.let { if (it.bounds != state.sliderBounds) it.bounds = state.sliderBounds }
    }

    /**
     * If original is the previous wrapper and blur is unchanged, only the active flag is
     * refreshed. If blur changed, the wrapper is rebuilt around previous.original so wrappers
     * never nest. In both rebuild cases the previous wrapper is released.
     */
    internal fun wrap(view: View, original: Drawable, previous: GlassDrawable?, blur: Boolean): GlassDrawable {
        val active = tileActive(view)
        if (previous != null && original === previous && previous.blur == blur) {
            previous.active = active
            return previous
        }
        val source = if (previous != null && original === previous) previous.original else original
        previous?.release()
        return GlassDrawable(view, source, blur).also { it.active = active }
    }

    /**
     * The first pass checks the view and up to three ancestors for an airplane button, whose
     * airplane state wins. The second pass returns the nearest stored TILE_ACTIVE flag, or true at
     * the first selected or activated view.
     */
    private fun tileActive(view: View): Boolean {
        var owner: View? = view
        repeat(4) {
            when (val current = owner) {
                is ControlCenterHooks.AirplaneModeButtonView -> return current.airplaneModeEnabled
                null -> return@repeat
                else -> owner = current.parent as? View
            }
        }
        var current: View? = view
        repeat(4) {
            val candidate = current ?: return false
            val state = XposedHelpers.getAdditionalInstanceField(candidate, TILE_ACTIVE) as? Boolean
            if (state != null) return state
            if (candidate.isSelected || candidate.isActivated) return true
            current = candidate.parent as? View
        }
        return false
    }

    /**
     * Originals are put back only if the view still shows the wrapper, so a drawable set elsewhere
     * in the meantime is left alone.
     */
    private fun restore(view: View, state: State) {
        XposedHelpers.removeAdditionalInstanceField(view, STATE)
        state.background?.let { if (view.background === it) setBackground(view, it.original) }
        state.image?.let { if (view is ImageView && view.drawable === it) view.setImageDrawable(it.original) }
        state.sliderOverlay?.let(view.overlay::remove)
        state.sliderOverlay = null
        // release clears an original's callback only if it still points at the wrapper, so an
        // original the view took back keeps the view as its callback.
        state.background?.release()
        state.image?.release()
        XposedHelpers.removeAdditionalInstanceField(view, STATE)
    }

    // Setting a background can replace the view's padding, so the previous padding is put back.
    private fun setBackground(view: View, drawable: Drawable) {
        val padding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        view.background = drawable
        view.setPadding(padding[0], padding[1], padding[2], padding[3])
    }

    // The cross-window blur setting is rechecked at most once per second.
    internal fun View.blurAvailable(): Boolean {
        // The cache lives in the object and is shared by all views; whichever view queries after
        // the interval supplies the context. A missing WindowManager counts as no blur.
        val now = SystemClock.uptimeMillis()
        if (blurCheckedAt < 0L || now - blurCheckedAt >= 1_000L) {
            blurAvailable = context.getSystemService(WindowManager::class.java)?.isCrossWindowBlurEnabled == true
            blurCheckedAt = now
        }
        return blurAvailable
    }
    /**
     * IDs whose top byte is zero carry no package part, as with View.generateViewId values, so
     * they are not looked up; a failed lookup also yields an empty name.
     */
    private fun View.resourceName(): String = if (id == View.NO_ID || id == 0 || id ushr 24 == 0) ""
        else runCatching { resources.getResourceEntryName(id) }.getOrDefault("")

    internal fun report(stage: String, error: Throwable) {
        // The first error for a stage is logged; later errors for the same stage are dropped.
        if (reported.add(stage)) ErrorLogger.log("MotoControlCenterGlass", stage, error)
    }

    /**
     * Passes almost all Drawable state to the original. It draws the original faded in a layer
     * with a glass surface on top, and acts as callback for both so their invalidations reach the
     * host view. The view is held weakly, so a wrapper never keeps it alive.
     */
    internal class GlassDrawable(view: View, val original: Drawable, val blur: Boolean) : Drawable(), Drawable.Callback {
        private val density = view.resources.displayMetrics.density
        /**
         * A 24dp default corner radius, for example 66px at density 2.75.
         */
        private val fallbackRadius = 24f * density
        private val target = WeakReference(view)
        private var surface: Drawable? = null
        private val outline = android.graphics.Outline()
        private val rect = Rect()
        private var radius = -1f
        private var surfaceActive = false
        /**
         * Once drawing throws, the wrapper draws only the original from then on.
         */
        private var failed = false

        /**
         * A change redraws, and because surfaceActive then differs, the next prepareSurface
         * rebuilds the surface with the new body alpha.
         */
        var active = false
            set(value) { if (field != value) { field = value; invalidateSelf() } }

        /**
         * Going through the wrapper's setters also pushes these values back to the original
         * through the forwarding overrides below.
         */
        init {
            bounds = original.bounds
            state = original.state
            level = original.level
        }

        override fun draw(canvas: Canvas) {
            // Empty bounds draw nothing at all, not even the original.
            if (bounds.isEmpty) return
            if (failed) return original.draw(canvas)
            runCatching { drawGlass(canvas) }.onFailure {
                failed = true
                report("draw control-center glass", it)
                original.draw(canvas)
            }
        }

        private fun drawGlass(canvas: Canvas) {
            prepareSurface()
            val alpha = SystemUiGlassPalette.nativeControlAlpha(active)
            // The original is drawn into an offscreen layer and composited at the palette alpha,
            // so it fades as one image.
            val save = canvas.saveLayerAlpha(
                bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), alpha
            )
            try {
                original.draw(canvas)
            } finally {
                // Restoring in finally keeps the canvas save stack balanced when the original
                // throws; the exception then reaches draw, which marks the wrapper failed.
                canvas.restoreToCount(save)
            }
            // The surface goes on top of the faded original and follows the original's alpha.
            surface?.let {
                if (it.bounds != rect) it.bounds = rect
                if (it.alpha != original.alpha) it.alpha = original.alpha
                it.draw(canvas)
            }
        }

        /**
         * The outline's rectangle is used when there is one, otherwise the bounds. Radius example
         * with no outline radius: 300×120 bounds at density 3 give min(72, 60) = 60.
         */
        fun prepareSurface() {
            if (failed || bounds.isEmpty) return
            original.getOutline(outline)
            val outlined = outline.getRect(rect)
            if (!outlined || rect.isEmpty) rect.set(bounds)
            val outlineRadius = if (outlined && outline.radius >= 0f) outline.radius else minOf(fallbackRadius, minOf(rect.width() / 2f, rect.height() / 2f))
            if (surface == null || radius != outlineRadius || surfaceActive != active) {
                // If the view is gone, no surface is built and any existing one is left as it was.
                val view = target.get() ?: return
                // Detaches the old surface so its invalidations stop reaching this wrapper.
                surface?.callback = null
                radius = outlineRadius
                surfaceActive = active
                surface = LiquidGlassSurface.create(
                    view,
                    outlineRadius,
                    keyguard = false,
                    night = true,
                    material = LiquidGlassSurface.Material.CONTROL_CENTER,
                    blurAvailable = blur,
                    bodyAlpha = SystemUiGlassPalette.controlBodyAlpha(active),
                    report = { report("control-center backdrop blur (using translucent fallback)", it) }
                ).also { it.callback = this }
            }
            surface?.let { if (it.bounds != rect) it.bounds = rect }
        }

        fun attachOriginal() { original.callback = this }
        /**
         * The original's callback is cleared only while it still points here, so a view that has
         * taken the original back is not cut off.
         */
        fun release() {
            if (original.callback === this) original.callback = null
            surface?.callback = null
        }

        /**
         * Bounds, state and level pushed to the wrapper reach the original, so it lays out and
         * animates as if the view held it directly.
         */
        override fun onBoundsChange(bounds: Rect) { original.bounds = bounds }
        override fun onStateChange(state: IntArray): Boolean = original.setState(state)
        override fun isStateful(): Boolean = original.isStateful
        override fun onLevelChange(level: Int): Boolean = original.setLevel(level)
        override fun getOutline(outline: android.graphics.Outline) = original.getOutline(outline)
        override fun getPadding(padding: Rect): Boolean = original.getPadding(padding)
        override fun getIntrinsicWidth(): Int = original.intrinsicWidth
        override fun getIntrinsicHeight(): Int = original.intrinsicHeight
        override fun getMinimumWidth(): Int = original.minimumWidth
        override fun getMinimumHeight(): Int = original.minimumHeight
        override fun setAlpha(alpha: Int) { original.alpha = alpha }
        override fun getAlpha(): Int = original.alpha
        override fun setColorFilter(colorFilter: ColorFilter?) { original.colorFilter = colorFilter }
        override fun setTintList(tint: ColorStateList?) = original.setTintList(tint)
        override fun setTintMode(tintMode: PorterDuff.Mode?) = original.setTintMode(tintMode)
        override fun setTintBlendMode(blendMode: BlendMode?) = original.setTintBlendMode(blendMode)
        override fun onLayoutDirectionChanged(layoutDirection: Int): Boolean = original.setLayoutDirection(layoutDirection)
        override fun setHotspot(x: Float, y: Float) = original.setHotspot(x, y)
        override fun setHotspotBounds(left: Int, top: Int, right: Int, bottom: Int) = original.setHotspotBounds(left, top, right, bottom)
        override fun jumpToCurrentState() = original.jumpToCurrentState()
        /**
         * The non-short-circuit or updates both drawables and reports a change from either.
         */
        override fun setVisible(visible: Boolean, restart: Boolean): Boolean = super.setVisible(visible, restart) or original.setVisible(visible, restart)
        /**
         * Always translucent, because the original is drawn at reduced alpha and the surface is
         * blended over it.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        /**
         * Invalidation and scheduling from the original or the surface are relayed through the
         * wrapper to the view.
         */
        override fun invalidateDrawable(who: Drawable) = invalidateSelf()
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)
        override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
    }

    /**
     * Per-view record kept under STATE. classified caches the class checks, sliderRadius -1 means
     * no slider overlay has been built yet, and the Rect and Outline are reused on every call.
     */
    internal class State {
        var backdrop = false
        var tileImage = false
        var classified = false
        var background: GlassDrawable? = null
        var image: GlassDrawable? = null
        var sliderOverlay: Drawable? = null
        var sliderRadius = -1f
        val sliderBounds = Rect()
        val sliderOutline = android.graphics.Outline()
    }
}
