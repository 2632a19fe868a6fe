/*
 * Rearranges a native quick settings panel into a compact layout through Xposed hooks, and puts
 * the native layout back when the compact one no longer applies. In portrait or table mode,
 * prepare builds a State with the panel's key views, their original sizes and an overlay
 * FrameLayout, and stores it on the panel under the STATE key. applyDimensions then works out the
 * tile square and gap, and layout uses them to place the views, move the media host into the
 * overlay and fill a grid with three TileButtons. Calls must come in that order, because layout
 * returns early while the square is still 0. restore and restoreMediaActions use the saved
 * originals to undo every change.
 */
package com.altarex.mod.hooks

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.Condition
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

internal object CompactControlCenterLayout {
    /**
     * Used both as the logging tag and as the prefix for every extra-field key that this object
     * sets on panels and media views.
     */
    private const val TAG = "MotoControlCenterHooks"
    private const val PANEL = "com.android.systemui.qs.QSModernPanel"
    private const val STATE = "motorolaTweak.compactControlCenter"

    /**
     * Set by install; reading it before install has run throws
     * UninitializedPropertyAccessException, and that includes TileButton clicks.
     */
    internal lateinit var enabled: () -> Boolean
    /**
     * Called by applyDimensions with the panel and the square size, but only when the slider
     * geometry key changes.
     */
    private lateinit var updateSliders: (ViewGroup, Int) -> Unit
    /**
     * Because this is a singleton object, the missing-media message is logged at most once per
     * process.
     */
    private var reportedMissingMedia = false

    fun install(
        loader: ClassLoader,
        isEnabled: () -> Boolean,
        sliders: (ViewGroup, Int) -> Unit,
    ) {
        // Both callbacks are assigned before any hook is registered, so a hook that fires right
        // away can already read them.
        enabled = isEnabled
        updateSliders = sliders
        runCatching {
            val panel = XposedHelpers.findClass(PANEL, loader)
            // All four names are hooked inside one runCatching, so a failure on one name stops the
            // names after it from being hooked.
            listOf("onMeasure", "onLayout", "updateResources", "updateDimens").forEach { name ->
                XposedBridge.hookAllMethods(panel, name, CompactLayoutHook(name, this))
            }
        }.onFailure { report("Installing compact layout hooks", it) }
        // Each class gets its own runCatching, so a missing class does not block the hook on the
        // other class.
        listOf(
            "androidx.constraintlayout.widget.ConstraintLayout",
            "com.motorola.systemui.prc.media.MediaPanelModernQS",
        ).forEach { className ->
            runCatching {
                val type = XposedHelpers.findClass(className, loader)
                XposedBridge.hookAllMethods(type, "onLayout", object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            // The ConstraintLayout hook fires for every ConstraintLayout in the
                            // process, so these checks keep work to views that are inside a marked
                            // media host.
                            if (enabled()) {
                                (param.thisObject as? ViewGroup)?.let(::activeMediaHost)?.let {
                                    // The card frames are reset to the host size first, so
                                    // arrangeMediaContent then reads the final widths and heights.
                                    fitMediaFrame(it)
                                    arrangeMediaContent(it)
                                }
                            }
                        }.onFailure { report("Laying out compact media content", it) }
                    }
                })
            }.onFailure { report("Installing compact media layout hook: $className", it) }
        }
    }

    /**
     * A reflective field read that throws when the field does not exist, so callers depend on a
     * surrounding runCatching or on the field being there.
     */
    private fun field(value: Any, name: String): Any? =
        XposedHelpers.getObjectField(value, name)

    /**
     * Logs the failure, then puts back the native layout if the target carries a State. A failure
     * during that restore is logged on its own and not rethrown.
     */
    fun recover(target: Any, message: String, throwable: Throwable) {
        report(message, throwable)
        runCatching {
            (target as? ViewGroup)?.let { group ->
                (XposedHelpers.getAdditionalInstanceField(group, STATE) as? State)?.let { restore(group, it) }
            }
        }.onFailure { report("Restoring native control-center layout", it) }
    }

    /**
     * False when the panel has no State yet, or when its State has not been applied by
     * applyDimensions or was reset by restore.
     */
    fun isActive(panel: Any): Boolean =
        (XposedHelpers.getAdditionalInstanceField(panel, STATE) as? State)?.active == true

    /**
     * Returns the State to use, or null when the native layout must stay. A panel that leaves
     * portrait and table mode is restored here.
     */
    fun prepare(panel: ViewGroup): State? {
        // The compact layout only applies in portrait or in table mode.
        val active =
            XposedHelpers.getIntField(panel, "mOrientation") == android.content.res.Configuration.ORIENTATION_PORTRAIT ||
            XposedHelpers.getBooleanField(panel, "mIsMotoTableMode")
        val current = XposedHelpers.getAdditionalInstanceField(panel, STATE) as? State
        if (!active) {
            current?.let { restore(panel, it) }
            return null
        }
        // The same State is reused after a restore, so its originals are those captured at its
        // first creation. restore hides the overlay with GONE, so it is shown again here.
        current?.let {
            it.overlay.visibility = View.VISIBLE
            return it
        }
        // A null or wrongly typed field value gives up without changes, because nothing has been
        // added to the panel before this point.
        val top = field(panel, "mFixedTileAndSeekBarPanel") as? ViewGroup ?: return null
        val fixed = field(panel, "mFixedPanel") as? ViewGroup ?: return null
        val sliders = field(panel, "mSeekBarContainer") as? ViewGroup ?: return null
        val scroll = field(panel, "mScrollView") as? ViewGroup ?: return null
        // The scroll view is searched first, and the whole panel only if nothing matches there.
        val media = findMediaHost(scroll) ?: findMediaHost(panel) ?: run {
            if (!reportedMissingMedia) {
                reportedMissingMedia = true
                ErrorLogger.log(TAG, "Compact layout skipped: native media host not found; keeping the original layout")
            }
            return null
        }
        // The parent and layout params are needed later, so restore can put the media host back
        // where it was.
        val mediaParent = media.parent as? ViewGroup ?: return null
        val mediaParams = media.layoutParams ?: return null
        // The 1x1 layout params are placeholders. layout() sizes these views later with explicit
        // measure and layout calls.
        val overlay = FrameLayout(panel.context)
        val shortcutGrid = FrameLayout(panel.context)
        // associateWith keeps insertion order, so the buttons are always bound and iterated as
        // rotation, silent, bedtime.
        val buttons = listOf("rotation", "silent", "bedtime").associateWith {
            TileButton(panel.context, it)
        }
        buttons.values.forEach {
            shortcutGrid.addView(it, FrameLayout.LayoutParams(1, 1))
        }
        overlay.addView(shortcutGrid, FrameLayout.LayoutParams(1, 1))
        // The overlay is appended as the panel's last child, so by default it draws above the
        // native children.
        panel.addView(overlay, ViewGroup.LayoutParams(1, 1))
        // Every original is read here, before applyDimensions changes anything, so restore can
        // bring each value back.
        val state = State(
            fixed = fixed,
            sliders = sliders,
            top = top,
            scroll = scroll,
            media = media,
            overlay = overlay,
            shortcutGrid = shortcutGrid,
            buttons = buttons,
            mediaParent = mediaParent,
            mediaIndex = mediaParent.indexOfChild(media),
            mediaParams = mediaParams,
            originalHeights = listOf(top, fixed, sliders).associateWith { it.layoutParams.height },
            originalWidths = listOf(fixed, sliders).associateWith { it.layoutParams.width },
            originalGravities = listOf(fixed, sliders).mapNotNull {
                (it.layoutParams as? LinearLayout.LayoutParams)?.let { params -> it to params.gravity }
            }.toMap(),
            originalContainerHeight = XposedHelpers.getIntField(panel, "mFixedTileAndSliderContainerHeight"),
            originalScrollTop = XposedHelpers.getIntField(panel, "mUnfixedTileScrollViewTopMarin"),
        )
        XposedHelpers.setAdditionalInstanceField(panel, STATE, state)
        return state
    }

    /**
     * Depth-first, pre-order search. The first child that matches by simple class name or by
     * resource entry name wins, before its own children are looked at.
     */
    private fun findMediaHost(root: ViewGroup): View? {
        for (index in 0 until root.childCount) {
            val child = root.getChildAt(index)
            // Views with no id get an empty name, which is never in the set below.
            val resourceName = if (child.id != View.NO_ID) resourceName(child) else ""
            if (child.javaClass.simpleName == "UniqueObjectHostView" ||
                resourceName in setOf(
                    "media_player_container",
                    "media_host",
                    "qs_media_host",
                    "media_carousel",
                    "media_player",
                    "modern_media_container",
                    "modern_media_player_container",
                    "modern_qs_media_container",
                )
            ) return child
            if (child is ViewGroup) findMediaHost(child)?.let { return it }
        }
        return null
    }

    /**
     * Tries getTiles first; a failure or a non-collection result quietly falls through to the
     * interactor path. Reads on that path are outside runCatching, so a missing field throws. A
     * null at any step gives an empty list.
     */
    fun currentTiles(host: Any): List<Any> {
        runCatching {
            (XposedHelpers.callMethod(host, "getTiles") as? Collection<*>)?.let { tiles ->
                return tiles.filterNotNull()
            }
        }
        val interactor = field(host, "interactor") ?: return emptyList()
        val flow = field(interactor, "currentTiles") ?: return emptyList()
        val models = XposedHelpers.callMethod(flow, "getValue") as? List<*> ?: return emptyList()
        // Each model is unwrapped to its tile field, and models whose tile is null are dropped.
        return models.filterNotNull().mapNotNull { field(it, "tile") }
    }

    /**
     * Works out the square side and the gap, stores both in the State, and resizes the native
     * containers so they stack two squares in height.
     */
    fun applyDimensions(panel: ViewGroup, state: State) {
        val width = XposedHelpers.getIntField(panel, "mScreenWidth")
        val margin = XposedHelpers.getIntField(panel, "mUnfixedTileMargin")
        val verticalMarginId = panel.resources.getIdentifier(
            "zz_moto_qs_tile_margin_vertical",
            "dimen",
            "com.android.systemui",
        )
        // When the vertical margin dimen is missing, a gap of 16dp is used, which is 44px at
        // density 2.75.
        val gap = if (verticalMarginId != 0) {
            panel.resources.getDimensionPixelSize(verticalMarginId)
        } else {
            panel.context.dp(16)
        }
        val measuredTile = state.fixed.measuredWidth
        // Prefers the fixed panel's measured width. Otherwise, with width 1080 and margin 24:
        // (1080 - 96) / 2 = 492. With a gap of 44, the stackHeight below is 2 * 492 + 44 = 1028.
        val square = if (measuredTile > 0) measuredTile else (width - margin * 4) / 2
        // A square of zero or less leaves the State unchanged, so a State that is not yet active
        // stays inactive and layout() keeps skipping.
        if (square <= 0) return
        state.square = square
        state.gap = gap
        val stackHeight = square * 2 + gap
        // The buttons are bound only the first time after creation or restore. Each button's
        // failure is logged on its own, so the others still bind.
        if (!state.active) {
            state.buttons.values.forEach {
                runCatching { it.bindControl() }.onFailure { error -> report("Initializing compact shortcut", error) }
            }
            state.active = true
        }
        // Once the media host sits in the overlay, its FrameLayout params are kept at the current
        // square size.
        if (state.media.parent == state.overlay) {
            val params = state.media.layoutParams as FrameLayout.LayoutParams
            if (params.width != square || params.height != square) {
                params.width = square
                params.height = square
                state.media.layoutParams = params
            }
        }
        XposedHelpers.setIntField(panel, "mFixedTileAndSliderContainerHeight", square)
        height(state.top, stackHeight)
        height(state.fixed, square)
        height(state.sliders, square)
        // Assigning layoutParams requests another layout pass, so params are assigned again only
        // when the gravity really differs.
        listOf(state.fixed, state.sliders).forEach {
            (it.layoutParams as? LinearLayout.LayoutParams)?.takeIf {
                params -> params.gravity != Gravity.TOP
            }?.apply {
                gravity = Gravity.TOP
                it.layoutParams = this
            }
        }
        val topMargin = XposedHelpers.getIntField(panel, "mFixedTileAndSliderContainerTopMargin")
        // The scrollable tiles begin one gap below the stack: with a top margin of 100, this is
        // 100 + 1028 + 44 = 1172.
        val unfixedTop = topMargin + stackHeight + gap
        XposedHelpers.setIntField(panel, "mUnfixedTileScrollViewTopMarin", unfixedTop)
        (state.scroll.layoutParams as? ViewGroup.MarginLayoutParams)?.takeIf {
            it.topMargin != unfixedTop
        }?.apply {
            this.topMargin = unfixedTop
            state.scroll.layoutParams = this
        }
        // Sliders are rebuilt only when size, density or the slider views themselves change.
        val geometry = listOf(square, gap, panel.resources.configuration.densityDpi) +
            (0 until state.sliders.childCount).map { System.identityHashCode(state.sliders.getChildAt(it)) }
        // restore empties geometry, so the first apply after a restore always calls updateSliders.
        if (state.geometry != geometry) {
            state.geometry = geometry
            updateSliders(panel, square)
        }
    }

    /**
     * Places the views using the square and gap that applyDimensions stored. The fixed tiles go in
     * the top row and the sliders in the bottom row, each keeping its current left edge.
     */
    fun layout(panel: ViewGroup, state: State) {
        val square = state.square
        if (square <= 0) return
        val gap = state.gap
        val stackHeight = square * 2 + gap
        val fixedLeft = state.fixed.left
        val slidersLeft = state.sliders.left
        val slidersWidth = state.sliders.measuredWidth
        place(state.fixed, fixedLeft, 0, square, square)
        place(state.sliders, slidersLeft, square + gap, slidersWidth, square)
        // top cuts off children drawn past its bounds, so the resized containers do not spill out
        // of the stack.
        state.top.clipChildren = true
        state.top.clipToPadding = true
        val topInWindow = IntArray(2)
        val panelInWindow = IntArray(2)
        state.top.getLocationInWindow(topInWindow)
        panel.getLocationInWindow(panelInWindow)
        // The difference in window positions converts top's origin into panel coordinates for the
        // overlay, a direct panel child. Example: top at window (40, 300) and panel at (0, 120)
        // put the overlay at (40, 180).
        val overlayLeft = topInWindow[0] - panelInWindow[0]
        val overlayTop = topInWindow[1] - panelInWindow[1]
        state.overlay.measure(exactly(state.top.width), exactly(stackHeight))
        state.overlay.layout(overlayLeft, overlayTop, overlayLeft + state.top.width, overlayTop + stackHeight)
        // The shortcut grid fills the bottom-row square at the fixed tiles' left edge, in overlay
        // coordinates.
        place(state.shortcutGrid, fixedLeft, square + gap, square, square)
        // With square 492 and gap 44, cell is 224. Rotation sits at (0,0) and silent at (268,0);
        // bedtime spans the full 492 at y 268 and ends at 492.
        val cell = (square - gap) / 2
        place(state.buttons.getValue("rotation"), 0, 0, cell, cell)
        place(state.buttons.getValue("silent"), cell + gap, 0, cell, cell)
        place(state.buttons.getValue("bedtime"), 0, cell + gap, square, cell)
        syncTileBackgrounds(state)
        // overlay.width was set by the layout call above. With width 1000 and square 492 the
        // maximum is 508, so a sliders left edge of 540 is clamped to 508.
        val mediaLeft = slidersLeft.coerceIn(0, (state.overlay.width - square).coerceAtLeast(0))
        moveMediaToOverlay(state, mediaLeft, square)
        // This flag is what activeMediaHost looks for, so the onLayout hooks and the actions
        // listener act only while it is true. restore sets it back to false.
        XposedHelpers.setAdditionalInstanceField(state.media, "$STATE.mediaActive", true)
        // The order matters: frames are reset first, then the transport controls are aligned, then
        // the text and device chip are placed against the aligned controls.
        fitMediaFrame(state.media)
        positionMediaActions(state.media)
        arrangeMediaContent(state.media)
    }

    /**
     * Walks from the view up through its View parents. It stops at the first parent that is not a
     * View, such as the view root.
     */
    private fun activeMediaHost(view: View?): View? {
        var current = view
        while (current != null) {
            if (XposedHelpers.getAdditionalInstanceField(current, "$STATE.mediaActive") == true) return current
            current = current.parent as? View
        }
        return null
    }

    /**
     * getResourceEntryName throws for ids it cannot resolve; that case and NO_ID both give an
     * empty string.
     */
    private fun resourceName(view: View): String =
        runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")

    /**
     * Stretches every view on the path from the host down to the card's root_view so it fills the
     * host, and clears the clipping, scaling and padding that would shrink the card.
     */
    private fun fitMediaFrame(host: View) {
        if (host.width <= 0 || host.height <= 0) return
        val key = "$STATE.fittingMedia"
        // place() below lays out card views, which can run the onLayout hooks again for this same
        // host. The flag stops that nested call.
        if (XposedHelpers.getAdditionalInstanceField(host, key) == true) return
        val card = cardPath(host) ?: return
        XposedHelpers.setAdditionalInstanceField(host, key, true)
        try {
            // The original frame and layout of each view are saved only once, so a repeat call
            // does not save values this method has already changed.
            card.forEach { view ->
                val originalKey = "$STATE.originalMediaFrame"
                if (XposedHelpers.getAdditionalInstanceField(view, originalKey) == null) {
                    rememberMediaLayout(view)
                    XposedHelpers.setAdditionalInstanceField(view, originalKey, MediaFrame(
                        view.paddingLeft,
                        view.paddingTop,
                        view.paddingRight,
                        view.paddingBottom,
                        view.clipBounds?.let(::Rect),
                        view.clipToOutline,
                        view.scaleX,
                        view.scaleY,
                        (view as? ViewGroup)?.clipToPadding,
                    ))
                }
                view.clipBounds = null
                // The card root keeps its outline clipping and padding; only the wrappers above it
                // lose them.
                if (view != card.last()) view.clipToOutline = false
                (view as? ViewGroup)?.let { group ->
                    group.clipToPadding = false
                }
                view.scaleX = 1f
                view.scaleY = 1f
                if (view != card.last() &&
                    (view.paddingLeft != 0 || view.paddingTop != 0 ||
                        view.paddingRight != 0 || view.paddingBottom != 0)
                ) {
                    view.setPadding(0, 0, 0, 0)
                }
                // The host is not re-placed here, because moveMediaToOverlay positions it.
                if (view == host) return@forEach
                view.translationX = 0f
                view.translationY = 0f
                // Views that already fill the host at (0,0) are skipped, which avoids an extra
                // measure and layout.
                if (view.measuredWidth == host.width && view.measuredHeight == host.height &&
                    view.left == 0 && view.top == 0 && view.width == host.width && view.height == host.height
                ) return@forEach
                place(view, 0, 0, host.width, host.height)
            }
        } finally {
            // The guard is cleared even when a view throws, so later layouts can fit the card
            // again.
            XposedHelpers.setAdditionalInstanceField(host, key, false)
        }
    }

    /**
     * Returns the chain [view, ..., root_view] for the first visible root_view in depth-first
     * order. GONE branches are skipped, and null means there is none.
     */
    private fun cardPath(view: View): List<View>? {
        if (view.visibility == View.GONE) return null
        if (resourceName(view) == "root_view") return listOf(view)
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) {
            cardPath(view.getChildAt(index))?.let { return listOf(view) + it }
        }
        return null
    }

    /**
     * Walks the whole subtree. At each root_view it moves the device chip, title, artist and
     * background children, and then keeps going into their children.
     */
    private fun arrangeMediaContent(view: View) {
        if (view !is ViewGroup) return
        if (view.width <= 0 || view.height <= 0) return
        if (resourceName(view) == "root_view") {
            val padding = view.context.dp(12)
            val children = (0 until view.childCount).map(view::getChildAt)
            // The actions are aligned first, because freeBottom below reads the translationY that
            // alignMediaActions sets.
            children.firstOrNull { resourceName(it) == "actions" }?.let { alignMediaActions(view, it) }
            val deviceTarget = children.firstOrNull { resourceName(it) == "media_seamless" }
            deviceTarget?.let { device ->
                rememberMediaLayout(device)
                // The device chip is placed at the top-right inside the padding and capped to the
                // inner width. With width 492 and padding 33, that cap is 426.
                val deviceWidth = device.measuredWidth.coerceAtMost(view.width - padding * 2)
                device.translationX = 0f
                device.translationY = 0f
                device.layout(
                    view.width - padding - deviceWidth,
                    padding,
                    view.width - padding,
                    padding + device.measuredHeight,
                )
            }
            val title = children.firstOrNull { resourceName(it) == "icon_songname" || resourceName(it) == "song_name" }
            val artist = children.firstOrNull { resourceName(it) == "artist" }
            val artistHeight = if (artist != null && artist.visibility != View.GONE) artist.measuredHeight else 0
            // The artist adds 6dp of spacing plus its height only when it is visible with a
            // non-zero measured height.
            val infoHeight = (title?.measuredHeight ?: 0) +
                if (artistHeight > 0) {
                    view.context.dp(6) + artistHeight
                } else {
                    0
                }
            val freeTop = (deviceTarget?.bottom ?: padding) + view.context.dp(6)
            // Text stays between the output switcher and the transport controls.
            val freeBottom = children.firstOrNull { resourceName(it) == "actions" }?.let { actions ->
                actions.bottom + actions.translationY.toInt() - actions.height - view.context.dp(6)
            } ?: (view.height - padding)
            // The upper bound is raised to at least freeTop so coerceIn never gets a max below its
            // min. Example: height 492 and infoHeight 120 give 186, which stays inside [100, 260].
            val infoTop = ((view.height - infoHeight) / 2).coerceIn(
                freeTop,
                (freeBottom - infoHeight).coerceAtLeast(freeTop),
            )
            title?.let { centerText(view, padding, it, infoTop) }
            artist?.let {
                centerText(view, padding, it, infoTop + (title?.measuredHeight ?: 0) + view.context.dp(6))
            }
            // The album art and the touch ripple are stretched over the whole card, behind the
            // repositioned text.
            children.forEach { child ->
                if (resourceName(child) == "album_art_container" || resourceName(child) == "touch_ripple_view") {
                    rememberMediaLayout(child)
                    child.translationX = 0f
                    child.translationY = 0f
                    place(child, 0, 0, view.width, view.height)
                }
            }
        }
        for (index in 0 until view.childCount) {
            arrangeMediaContent(view.getChildAt(index))
        }
    }

    /**
     * Lays out one text row across the card inside the padding, keeping its measured height, and
     * centers its text. Text in a LinearLayout is limited to one ellipsized line.
     */
    private fun centerText(root: View, padding: Int, child: View, top: Int) {
        rememberMediaLayout(child)
        child.translationX = 0f
        child.translationY = 0f
        child.measure(exactly(root.width - padding * 2), exactly(child.measuredHeight))
        child.layout(padding, top, root.width - padding, top + child.measuredHeight)
        (child as? TextView)?.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        (child as? LinearLayout)?.let { layout ->
            layout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            for (index in 0 until layout.childCount) {
                (layout.getChildAt(index) as? TextView)?.let {
                    rememberMediaLayout(it)
                    it.gravity = Gravity.CENTER
                    // Values are set only when they differ, to avoid extra text relayouts.
                    if (it.maxLines != 1) it.maxLines = 1
                    if (it.ellipsize != TextUtils.TruncateAt.END) it.ellipsize = TextUtils.TruncateAt.END
                }
            }
        }
    }

    /**
     * Only the first call for a view saves anything, so restoreMediaActions always returns the
     * view to its state before this object changed it.
     */
    private fun rememberMediaLayout(view: View) {
        val key = "$STATE.originalMediaLayout"
        if (XposedHelpers.getAdditionalInstanceField(view, key) != null) return
        XposedHelpers.setAdditionalInstanceField(view, key, MediaLayout(
            view.left,
            view.top,
            view.right,
            view.bottom,
            view.translationX,
            view.translationY,
            (view as? TextView)?.gravity ?: (view as? LinearLayout)?.gravity,
            (view as? TextView)?.maxLines,
            (view as? TextView)?.ellipsize,
        ))
    }

    /**
     * Returns the first view, depth-first, whose class name contains QSTileView but not Fixed. Its
     * fields supply the button colors.
     */
    private fun findTile(view: View): View? {
        val name = view.javaClass.name
        if (name.contains("QSTileView") && !view.javaClass.name.contains("Fixed")) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                findTile(view.getChildAt(index))?.let { return it }
            }
        }
        return null
    }

    private fun syncTileBackgrounds(state: State) {
        // If no such tile is found, the buttons keep their current colors.
        val source = findTile(state.scroll) ?: return
        state.buttons.values.forEach { it.syncBackground(source) }
    }

    /**
     * Searches the subtree for children with the actions id, aligns them, and adds a layout-change
     * listener once per parent. It does not search inside a matched actions view.
     */
    private fun positionMediaActions(view: View) {
        if (view !is ViewGroup) return
        // getIdentifier returns 0 when the id is missing. In that case nothing matches and the
        // method only recurses.
        val actionsId = view.resources.getIdentifier("actions", "id", "com.android.systemui")
        for (index in 0 until view.childCount) {
            val child = view.getChildAt(index)
            if (actionsId != 0 && child.id == actionsId) {
                alignMediaActions(view, child)
                val key = "$STATE.actionsListener"
                if (XposedHelpers.getAdditionalInstanceField(view, key) == null) {
                    XposedHelpers.setAdditionalInstanceField(view, key, true)
                    // The listener is never removed; after restore the mediaActive check turns it
                    // into a no-op.
                    view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        runCatching {
                            if (enabled() && activeMediaHost(view) != null) alignMediaActions(view, child)
                        }.onFailure { report("Positioning media transport controls", it) }
                    }
                }
            } else {
                positionMediaActions(child)
            }
        }
    }

    /**
     * Sets translationY so the controls' bottom sits 24dp above the parent's bottom padding. It
     * uses the untranslated bottom, so repeating the call gives the same value.
     */
    private fun alignMediaActions(parent: ViewGroup, actions: View) {
        if (parent.height <= 0 || actions.height <= 0) return
        // The native translation is saved before the first alignment overwrites it, whichever
        // caller aligns first: the onLayout hooks can run before positionMediaActions.
        if (XposedHelpers.getAdditionalInstanceField(actions, "$STATE.originalTranslationY") == null) {
            XposedHelpers.setAdditionalInstanceField(actions, "$STATE.originalTranslationY", actions.translationY)
        }
        val bottomPadding = parent.context.dp(24)
        // Example: height 492, no padding, 24dp = 66 and actions.bottom 300 give a shift of 492 -
        // 66 - 300 = 126.
        actions.translationY = (parent.height - parent.paddingBottom - bottomPadding - actions.bottom).toFloat()
    }

    /**
     * Moves the media host into the overlay with square params, or just re-places it if it is
     * already there. Translations are cleared so the host lands exactly on its slot.
     */
    private fun moveMediaToOverlay(state: State, left: Int, square: Int) {
        state.media.translationX = 0f
        state.media.translationY = 0f
        if (state.media.parent == state.overlay) {
            place(state.media, left, 0, square, square)
            return
        }
        val parent = state.media.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(state.media)
        val params = state.media.layoutParams
        try {
            parent.removeView(state.media)
            state.overlay.addView(state.media, FrameLayout.LayoutParams(square, square))
        } catch (error: Throwable) {
            // If the move fails halfway, a detached host is put back at its old index with its old
            // params before the error is rethrown.
            if (state.media.parent == null) parent.addView(state.media, index, params)
            throw error
        }
        place(state.media, left, 0, square, square)
    }

    /**
     * Does nothing unless applyDimensions has activated the State, so the overlay is not hidden
     * before then.
     */
    fun restore(panel: ViewGroup, state: State) {
        if (!state.active) return
        XposedHelpers.setAdditionalInstanceField(state.media, "$STATE.mediaActive", false)
        // The saved media values are restored while the host is still in the overlay; the host
        // then goes back to its old parent.
        restoreMediaActions(state.media)
        if (state.media.parent == state.overlay) {
            state.overlay.removeView(state.media)
            state.mediaParent.addView(
                state.media,
                state.mediaIndex.coerceAtMost(state.mediaParent.childCount),
                state.mediaParams,
            )
        }
        state.overlay.visibility = View.GONE
        // pause logs its own failures and returns a Result that is ignored here.
        state.buttons.values.forEach(TileButton::pause)
        state.originalHeights.forEach { (view, value) -> height(view, value) }
        state.originalWidths.forEach { (view, width) ->
            view.layoutParams.apply {
                this.width = width
                view.layoutParams = this
            }
        }
        state.originalGravities.forEach { (view, gravity) ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.apply {
                this.gravity = gravity
                view.layoutParams = this
            }
        }
        XposedHelpers.setIntField(panel, "mFixedTileAndSliderContainerHeight", state.originalContainerHeight)
        XposedHelpers.setIntField(panel, "mUnfixedTileScrollViewTopMarin", state.originalScrollTop)
        (state.scroll.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = state.originalScrollTop
            state.scroll.layoutParams = this
        }
        state.active = false
        // Clearing geometry forces the next applyDimensions to rebuild the sliders.
        state.geometry = emptyList()
    }

    /**
     * Walks the whole subtree and applies each saved frame, layout or translation. Each record is
     * then removed, so the next activation saves fresh originals.
     */
    private fun restoreMediaActions(view: View) {
        (XposedHelpers.getAdditionalInstanceField(view, "$STATE.originalMediaFrame") as? MediaFrame)?.let {
            view.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom)
            view.clipBounds = it.clip
            view.clipToOutline = it.clipToOutline
            view.scaleX = it.scaleX
            view.scaleY = it.scaleY
            (view as? ViewGroup)?.let { group ->
                it.clipToPadding?.let { clip -> group.clipToPadding = clip }
            }
            XposedHelpers.removeAdditionalInstanceField(view, "$STATE.originalMediaFrame")
        }
        (XposedHelpers.getAdditionalInstanceField(view, "$STATE.originalMediaLayout") as? MediaLayout)?.let {
            view.translationX = it.x
            view.translationY = it.y
            // The saved bounds are applied with layout directly, without a new measure.
            view.layout(it.left, it.top, it.right, it.bottom)
            when (view) {
                is TextView -> {
                    it.gravity?.let(view::setGravity)
                    it.maxLines?.let(view::setMaxLines)
                    view.ellipsize = it.ellipsize
                }
                is LinearLayout -> it.gravity?.let(view::setGravity)
            }
            XposedHelpers.removeAdditionalInstanceField(view, "$STATE.originalMediaLayout")
        }
        (XposedHelpers.getAdditionalInstanceField(view, "$STATE.originalTranslationY") as? Float)?.let {
            view.translationY = it
            XposedHelpers.removeAdditionalInstanceField(view, "$STATE.originalTranslationY")
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) restoreMediaActions(view.getChildAt(index))
        }
    }

    /**
     * Returns the specs whose buttons bound without throwing, in the order rotation, silent,
     * bedtime. The set is empty when a field is missing or prepare keeps the native layout.
     */
    fun bindTiles(controller: Any): Set<String> {
        val view = field(controller, "mView") ?: return emptySet()
        val panel = field(view, "mQSModernPanel") as? ViewGroup ?: return emptySet()
        val state = prepare(panel) ?: return emptySet()
        val bound = LinkedHashSet<String>()
        state.buttons.forEach { (spec, button) ->
            runCatching {
                button.bindControl(); bound += spec
            }.onFailure { error -> report("Binding $spec control-center tile", error) }
        }
        return bound
    }

    /**
     * Null layout params are ignored, and params are assigned again only on a real change.
     */
    private fun height(view: View, value: Int) {
        view.layoutParams?.let {
            if (it.height != value) {
                it.height = value
                view.layoutParams = it
            }
        }
    }

    /**
     * A negative width or height is clamped to 0 in the measure spec, but the raw value still goes
     * to layout.
     */
    private fun place(view: View, left: Int, top: Int, width: Int, height: Int) {
        view.measure(exactly(width), exactly(height))
        view.layout(left, top, left + width, top + height)
    }

    private fun exactly(size: Int): Int =
        View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

    /**
     * The result is truncated toward zero: 12dp at density 2.75 is 33px.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun report(message: String, throwable: Throwable) {
        ErrorLogger.log(TAG, message, throwable)
    }

    /**
     * Draws a fallback icon in a 24-unit coordinate space scaled to the bounds. The silent spec
     * draws a bell, slashed when selected; any other spec draws the rotation glyph.
     */
    private class ShortcutDrawable(
        private val spec: String,
        private val selected: Boolean,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeWidth = 2f
            // Because the canvas is scaled, the stroke scales too: 48px bounds turn the 2-unit
            // stroke into 4px.
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        override fun draw(canvas: Canvas) {
            val saved = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
            if (spec == "silent") {
                val bell = Path().apply {
                    moveTo(5f, 17f); lineTo(7f, 14f); lineTo(7f, 9f)
                    cubicTo(7f, 2f, 17f, 2f, 17f, 9f); lineTo(17f, 14f); lineTo(19f, 17f); close()
                }
                canvas.drawPath(bell, paint)
                canvas.drawArc(10f, 17f, 14f, 21f, 0f, 180f, false, paint)
                if (selected) canvas.drawLine(3f, 3f, 21f, 21f, paint)
            } else {
                // This inner save and restore keep the -35 degree rotation to the rounded body
                // only.
                canvas.save()
                canvas.rotate(-35f, 12f, 12f)
                canvas.drawRoundRect(8f, 5f, 16f, 19f, 1.5f, 1.5f, paint)
                canvas.restore()
                canvas.drawArc(2f, 2f, 22f, 22f, 195f, 125f, false, paint)
                canvas.drawArc(2f, 2f, 22f, 22f, 15f, 125f, false, paint)
                canvas.drawLine(20f, 3f, 20f, 7f, paint); canvas.drawLine(20f, 7f, 16f, 7f, paint)
                canvas.drawLine(4f, 21f, 4f, 17f, paint); canvas.drawLine(4f, 17f, 8f, 17f, paint)
            }
            // Undoes the translate and the scale, so later drawing on the canvas is not affected.
            canvas.restoreToCount(saved)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Suppress("DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Fills a crescent made by subtracting an offset circle from a centered one. bindBedtime uses
     * it only when the icon has no drawable yet.
     */
    private class MoonDrawable : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        override fun draw(canvas: Canvas) {
            val saved = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
            val moon = Path().apply { addCircle(12f, 12f, 9f, Path.Direction.CW) }
            val cut = Path().apply { addCircle(16f, 8f, 8f, Path.Direction.CW) }
            moon.op(cut, Path.Op.DIFFERENCE)
            canvas.drawPath(moon, paint)
            canvas.restoreToCount(saved)
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Suppress("DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * A shortcut button whose behavior depends on spec. Listeners are registered only while it is
     * attached, flags prevent registering twice, and stopListening removes them.
     */
    internal class TileButton(context: Context, private val spec: String) : LinearLayout(context) {
        private val icon = ImageView(context)
        private val label = TextView(context)
        private val mainHandler = Handler(Looper.getMainLooper())
        private val shape = GradientDrawable().apply {
            cornerRadius = context.dp(24).toFloat()
        }
        /**
         * The native tile whose fields supply the colors. Changing it resets the one-time failure
         * report.
         */
        private var nativeSource: View? = null
        private var reportedStyleFailure = false
        private var rotationObserverRegistered = false
        private var ringerReceiverRegistered = false
        private var bedtimeObserverRegistered = false
        private var bedtimeReceiverRegistered = false
        /**
         * The ringer mode to return to when leaving silent; it starts as normal.
         */
        private var previousRingerMode = AudioManager.RINGER_MODE_NORMAL

        /**
         * The receivers and observers re-render this button. Each is registered by bindControl or
         * bindBedtime and removed by stopListening.
         */
        private val ringerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                runCatching { renderSilent() }
                    .onFailure { report("Updating silent switch", it) }
            }
        }

        private val rotationObserver = object : android.database.ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean) {
                runCatching { renderRotation() }
                    .onFailure { report("Updating automatic rotation", it) }
            }
        }

        private val bedtimeObserver = object : android.database.ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean) {
                runCatching { bindBedtime() }.onFailure { report("Updating bedtime mode", it) }
            }
        }

        private val bedtimeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                runCatching { bindBedtime() }.onFailure { report("Updating bedtime mode", it) }
            }
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            val mask = GradientDrawable().apply {
                cornerRadius = context.dp(24).toFloat()
                setColor(Color.WHITE)
            }
            // The white mask limits the ripple to the rounded shape, while the first argument sets
            // the ripple color.
            background = RippleDrawable(ColorStateList.valueOf(0x26FFFFFF), shape, mask)
            isClickable = true
            isFocusable = true
            addView(icon, LayoutParams(context.dp(30), context.dp(30)))
            label.setTextColor(Color.WHITE)
            label.textSize = 14f
            // Only bedtime shows a visible label; the other specs still set the label text so it
            // can serve as the content description.
            if (spec == "bedtime") {
                addView(label, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = context.dp(10)
                })
            }
            setPadding(context.dp(12), 0, context.dp(12), 0)
            shape.setColor(0x40303030)
            // The button stays disabled until a render or bindBedtime call decides whether it can
            // act.
            isEnabled = false
            setOnClickListener {
                runCatching {
                    // Clicks are ignored while the compact layout is turned off.
                    if (!enabled()) return@runCatching
                    when (spec) {
                        "bedtime" -> toggleBedtime()
                        "silent" -> {
                            val audio = context.getSystemService(AudioManager::class.java)
                            val current = XposedHelpers.callMethod(audio, "getRingerModeInternal") as Int
                            // Example: from vibrate, the click remembers vibrate and goes silent;
                            // the next click goes back to vibrate.
                            val next = if (current == AudioManager.RINGER_MODE_SILENT) {
                                previousRingerMode
                            } else {
                                previousRingerMode = current
                                AudioManager.RINGER_MODE_SILENT
                            }
                            XposedHelpers.callMethod(audio, "setRingerModeInternal", next)
                            renderSilent()
                        }
                        "rotation" -> {
                            val resolver = context.contentResolver
                            val automatic = Settings.System.getInt(
                                resolver,
                                Settings.System.ACCELEROMETER_ROTATION,
                                0,
                            ) != 0
                            // Locking keeps the current orientation.
                            if (automatic) {
                                // The current display rotation, or 0 when there is no display, is
                                // written before auto-rotate is turned off. check throws if the
                                // write returns false, and that error is logged.
                                check(Settings.System.putInt(
                                    resolver,
                                    "user_rotation",
                                    display?.rotation ?: 0,
                                ))
                            }
                            check(Settings.System.putInt(
                                resolver,
                                Settings.System.ACCELEROMETER_ROTATION,
                                if (automatic) 0 else 1,
                            ))
                            renderRotation()
                        }
                    }
                }.onFailure { report("Clicking $spec", it) }
            }
        }

        /**
         * Renders the spec's current state and, once attached, registers its listener. It runs
         * from onAttachedToWindow and from the first applyDimensions or bindTiles call.
         */
        fun bindControl() {
            when (spec) {
                "rotation" -> {
                    renderRotation()
                    if (isAttachedToWindow && !rotationObserverRegistered) {
                        context.contentResolver.registerContentObserver(
                            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                            false,
                            rotationObserver,
                        )
                        rotationObserverRegistered = true
                    }
                }
                "silent" -> {
                    if (isAttachedToWindow && !ringerReceiverRegistered) {
                        val filter = IntentFilter().apply {
                            addAction("android.media.INTERNAL_RINGER_MODE_CHANGED_ACTION")
                            addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
                        }
                        // The receiver runs on the main handler and listens for both the internal
                        // and the public ringer mode change actions.
                        context.registerReceiver(ringerReceiver, filter, null, mainHandler, Context.RECEIVER_EXPORTED)
                        ringerReceiverRegistered = true
                    }
                    renderSilent()
                }
                "bedtime" -> bindBedtime()
            }
        }

        private fun renderRotation() {
            val automatic = Settings.System.getInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0,
            ) != 0
            // Rotation is always enabled; selected means auto-rotate is on.
            isEnabled = true
            isSelected = automatic
            alpha = 1f
            // The label comes from a SystemUI string resource when one exists, and from the
            // literal fallback otherwise.
            setControlLabel("quick_settings_rotation_unlocked_label", "自動回転")
            setControlIcon(listOf(
                "ic_qs_auto_rotate",
                "ic_qs_rotation_unlocked",
                "ic_qs_auto_rotate_animation",
            ))
            updateBackground()
        }

        private fun renderSilent() {
            val audio = context.getSystemService(AudioManager::class.java)
            val mode = XposedHelpers.callMethod(audio, "getRingerModeInternal") as Int
            isEnabled = !audio.isVolumeFixed
            isSelected = mode == AudioManager.RINGER_MODE_SILENT
            // A mode that is not silent is remembered, so toggling out of silent returns to it.
            if (!isSelected) previousRingerMode = mode
            alpha = if (isEnabled) 1f else 0.4f
            label.text = if (resources.configuration.locales[0].language == "ja") {
                "サイレントスイッチ"
            } else {
                "Silent switch"
            }
            contentDescription = label.text
            stateDescription = if (isSelected) "ON" else "OFF"
            setControlIcon(if (isSelected) {
                listOf("ic_qs_silent_on", "ic_volume_ringer_mute")
            } else {
                listOf("ic_qs_silent_off", "ic_volume_ringer")
            })
            updateBackground()
        }

        /**
         * Sets the label, then copies it into the content description, and sets the ON/OFF state
         * from isSelected.
         */
        private fun setControlLabel(resourceName: String, fallback: String) {
            val labelId = resources.getIdentifier(resourceName, "string", "com.android.systemui")
            label.text = if (labelId != 0) resources.getString(labelId) else fallback
            contentDescription = label.text
            stateDescription = if (isSelected) "ON" else "OFF"
        }

        /**
         * The first drawable name that resolves wins. The drawable is mutated so the color filter
         * does not change other users of the same drawable.
         */
        private fun setControlIcon(resourceNames: List<String>) {
            val drawableId = resourceNames.firstNotNullOfOrNull { name ->
                resources.getIdentifier(name, "drawable", "com.android.systemui").takeIf { it != 0 }
            }
            icon.setImageDrawable(
                if (drawableId != null) {
                    context.getDrawable(drawableId)?.mutate()
                } else {
                    // The fallback reads isSelected now, so callers set the selection before
                    // calling this.
                    ShortcutDrawable(spec, isSelected)
                },
            )
        }

        /**
         * Returns the first automatic zen rule whose condition id equals the fixed URI, or null
         * when there is none.
         */
        private fun findBedtime(manager: NotificationManager): Map.Entry<String, AutomaticZenRule>? =
            manager.automaticZenRules.entries.firstOrNull {
                it.value.conditionId?.toString() ==
                    "condition://com.google.android.apps.wellbeing.azr/winddown"
            }

        /**
         * Reads the zen config through reflection and looks up the rule by id. A missing or
         * disabled rule counts as inactive.
         */
        private fun bedtimeActive(manager: NotificationManager, id: String): Boolean {
            val config = XposedHelpers.callMethod(manager, "getZenModeConfig") ?: return false
            @Suppress("UNCHECKED_CAST")
            val rules = field(config, "automaticRules") as? Map<String, Any?> ?: return false
            val rule = rules[id] ?: return false
            if (!XposedHelpers.getBooleanField(rule, "enabled")) return false
            // A manual override (1 = activate, 2 = deactivate) wins over the rule's condition.
            return when (XposedHelpers.getIntField(rule, "conditionOverride")) {
                2 -> false
                1 -> true
                else -> (field(rule, "condition") as? Condition)?.state == Condition.STATE_TRUE
            }
        }

        /**
         * Requests the opposite state for the rule as a user action, then posts a refresh so it
         * runs after this click handler returns.
         */
        private fun toggleBedtime() {
            val manager = context.getSystemService(NotificationManager::class.java)
            val mode = findBedtime(manager) ?: return
            val active = bedtimeActive(manager, mode.key)
            manager.setAutomaticZenRuleState(
                mode.key,
                Condition(
                    mode.value.conditionId,
                    "",
                    if (active) Condition.STATE_FALSE else Condition.STATE_TRUE,
                    Condition.SOURCE_USER_ACTION,
                ),
            )
            post { runCatching { bindBedtime() }.onFailure { report("Refreshing bedtime mode", it) } }
        }

        /**
         * The button is disabled when no matching rule exists. The observer and receiver are
         * registered once, and only while the button is attached.
         */
        fun bindBedtime() {
            val manager = context.getSystemService(NotificationManager::class.java)
            val mode = findBedtime(manager)
            isEnabled = mode != null
            isSelected = mode != null && bedtimeActive(manager, mode.key)
            alpha = if (isEnabled) 1f else 0.4f
            label.text = if (resources.configuration.locales[0].language == "ja") {
                "おやすみ時間"
            } else {
                "Bedtime"
            }
            contentDescription = if (resources.configuration.locales[0].language == "ja") {
                "おやすみ時間モード"
            } else {
                "Bedtime mode"
            }
            stateDescription = if (isSelected) "ON" else "OFF"
            // The moon is set only when the icon is empty, so refreshes do not replace it.
            if (icon.drawable == null) icon.setImageDrawable(MoonDrawable())
            updateBackground()
            if (isAttachedToWindow && !bedtimeObserverRegistered) {
                context.contentResolver.registerContentObserver(
                    Settings.Global.getUriFor("zen_mode_config_etag"),
                    false,
                    bedtimeObserver,
                )
                bedtimeObserverRegistered = true
            }
            if (isAttachedToWindow && !bedtimeReceiverRegistered) {
                context.registerReceiver(
                    bedtimeReceiver,
                    IntentFilter().apply {
                        addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED)
                        addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
                        addAction(NotificationManager.ACTION_AUTOMATIC_ZEN_RULE_STATUS_CHANGED)
                    },
                    Context.RECEIVER_EXPORTED,
                )
                bedtimeReceiverRegistered = true
            }
        }

        /**
         * Remembers the source tile and repaints the background and the text and icon colors.
         */
        fun syncBackground(source: View) {
            if (nativeSource !== source) {
                nativeSource = source
                reportedStyleFailure = false
            }
            updateBackground()
        }

        /**
         * The field names are chosen by enabled and selected state; unavailable wins over active.
         */
        private fun updateBackground() {
            // Borrow the colors of a native unfixed tile when one is available.
            val colors = nativeSource?.let { source ->
                runCatching {
                    val backgroundField = when {
                        !isEnabled -> "colorUnavailableUnfixed"
                        isSelected -> "colorActiveUnfixed"
                        else -> "colorInactiveUnfixed"
                    }
                    val labelField = when {
                        !isEnabled -> "colorLabelUnavailableUnFixed"
                        isSelected -> "colorLabelActiveUnFixed"
                        else -> "colorLabelInactiveUnFixed"
                    }
                    XposedHelpers.getIntField(source, backgroundField) to
                        XposedHelpers.getIntField(source, labelField)
                }.onFailure { error ->
                    if (!reportedStyleFailure) {
                        reportedStyleFailure = true
                        report("Reading native control-center tile colors", error)
                    }
                }.getOrNull()
            }
            // The fallback colors are used when there is no source tile or reading its fields
            // failed.
            val background =
                colors?.first ?: if (isSelected) 0xFF167AFF.toInt() else 0xD0303030.toInt()
            val color = colors?.second ?: Color.WHITE
            shape.setColor(background)
            icon.setColorFilter(color)
            label.setTextColor(color)
        }

        /**
         * Returns a Result so callers can check for failure; the error has already been logged.
         */
        fun pause(): Result<Unit> =
            runCatching { stopListening() }.onFailure { report("Pausing $spec", it) }

        /**
         * Each step checks its flag, so pause and detach can both run without unregistering the
         * same listener twice.
         */
        private fun stopListening() {
            if (ringerReceiverRegistered) {
                context.unregisterReceiver(ringerReceiver)
                ringerReceiverRegistered = false
            }
            if (rotationObserverRegistered) {
                context.contentResolver.unregisterContentObserver(rotationObserver)
                rotationObserverRegistered = false
            }
            if (bedtimeObserverRegistered) {
                context.contentResolver.unregisterContentObserver(bedtimeObserver)
                bedtimeObserverRegistered = false
            }
            if (bedtimeReceiverRegistered) {
                context.unregisterReceiver(bedtimeReceiver)
                bedtimeReceiverRegistered = false
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Binding again here registers the listeners, now that isAttachedToWindow is true.
            runCatching { bindControl() }.onFailure { report("Attaching $spec", it) }
        }

        override fun onDetachedFromWindow() {
            // Listeners are removed before the superclass detaches the view.
            runCatching { stopListening() }.onFailure { report("Detaching $spec", it) }
            super.onDetachedFromWindow()
        }
    }

    /**
     * Snapshot of the values fitMediaFrame changes on one card view. clipToPadding is null for a
     * view that is not a ViewGroup.
     */
    private data class MediaFrame(
        val paddingLeft: Int,
        val paddingTop: Int,
        val paddingRight: Int,
        val paddingBottom: Int,
        val clip: Rect?,
        val clipToOutline: Boolean,
        val scaleX: Float,
        val scaleY: Float,
        val clipToPadding: Boolean?,
    )

    /**
     * Per-panel record set by prepare. The views and originals stay fixed for the panel's life;
     * the fields below change with each apply and restore.
     */
    internal class State(
        val fixed: ViewGroup,
        val sliders: ViewGroup,
        val top: ViewGroup,
        val scroll: View,
        val media: View,
        val overlay: FrameLayout,
        val shortcutGrid: FrameLayout,
        val buttons: Map<String, TileButton>,
        val mediaParent: ViewGroup,
        val mediaIndex: Int,
        val mediaParams: ViewGroup.LayoutParams,
        val originalHeights: Map<View, Int>,
        val originalWidths: Map<View, Int>,
        val originalGravities: Map<View, Int>,
        val originalContainerHeight: Int,
        val originalScrollTop: Int,
    ) {
        /**
         * True from the first successful applyDimensions until restore.
         */
        var active = false
        /**
         * Stays 0 until applyDimensions succeeds, and layout returns early while it is 0.
         */
        var square = 0
        var gap = 0
        /**
         * Key of square, gap, density and slider child identities from the last slider rebuild.
         */
        var geometry: List<Int> = emptyList()
    }

    /**
     * Saved bounds and translation of a media view, along with the gravity and text settings that
     * centerText may change.
     */
    private data class MediaLayout(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val x: Float,
        val y: Float,
        val gravity: Int?,
        val maxLines: Int?,
        val ellipsize: TextUtils.TruncateAt?,
    )
}
