/*
 * Restyles a media-player card by finding its child views by resource entry name, giving the root
 * a glass surface background and laying out the art, title, artist, seek bar, time labels, action
 * buttons, app icon and output button at fixed density-scaled frames. Before any child is changed,
 * remember stores a Snapshot of its original properties in the root's State and maps the child
 * back to its root in owners. restore replays those snapshots and puts back the root's saved
 * background, tint, padding and foreground. Most writes are guarded by comparisons, so repeat
 * calls on an unchanged card touch only what differs, and drawables cached in State are rebuilt
 * only when their inputs change.
 */
package com.altarex.mod.hooks

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.roundToInt

internal object LockMediaCardStyle {
    /**
     * One State per styled root, created only after apply's checks pass; its presence is what
     * isApplied reports, and restore removes it.
     */
    private val states = WeakHashMap<ViewGroup, State>()
    /**
     * The value is a WeakReference, so an entry here does not hold the root itself.
     */
    private val owners = WeakHashMap<View, WeakReference<ViewGroup>>()
    private val whiteTint = ColorStateList.valueOf(Color.WHITE)
    /**
     * Built once with night and liquid both true, so the seek bar's background tint does not
     * follow the current mode, unlike the per-call trackColor used for the track drawable.
     */
    private val lightProgressTrack = ColorStateList.valueOf(SystemUiGlassPalette.progressTrackColor(
        night = true,
        liquid = true
    ))

    /**
     * Reads the view's current size on every outline request, so the 6dp rounding follows later
     * resizes.
     */
    private val coverOutline = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, view.resources.displayMetrics.density * 6f)
        }
    }

    /**
     * Null for a view never touched by remember, for one already restored, or when its root has
     * been collected.
     */
    fun owner(view: View): ViewGroup? = owners[view]?.get()

    fun isApplied(root: ViewGroup): Boolean = root in states

    /**
     * Returns false without creating State or changing anything when a required child is missing,
     * is not a direct child of root, or root has no size yet; otherwise styles the card and
     * returns true.
     */
    fun apply(
        root: ViewGroup,
        liquid: Boolean,
        blurAvailable: Boolean,
        forceKeyguardAppearance: Boolean = false,
        report: (Throwable) -> Unit
    ): Boolean {
        // associateBy keeps the last view for a repeated name, and every view without a resolvable
        // name lands under the same empty key.
        val children = descendants(root).associateBy(::name)
        val art = children["album_art"] as? ImageView ?: return false
        val title = children["header_title"] as? TextView ?: return false
        val artist = children["header_artist"] as? TextView ?: return false
        val seek = children["media_progress_bar"] as? SeekBar ?: return false
        val play = children["actionPlayPause"] ?: return false
        val required = listOf(art, title, artist, seek, play)
        // Frames below are computed in root coordinates, so these views must sit directly in root.
        if (required.any { it.parent != root }) return false
        val density = root.resources.displayMetrics.density
        if (root.width <= 0 || root.height <= 0) return false
        val state = states.getOrPut(root) { State(root) }
        val keyguard = forceKeyguardAppearance || LockNotificationLayout.isKeyguard(root)
        // Forcing keyguard appearance also forces night colors, whatever the configuration says.
        val night = forceKeyguardAppearance ||
            root.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val primary = SystemUiGlassPalette.primaryContentColor(night, liquid)
        val secondary = SystemUiGlassPalette.secondaryContentColor(night, liquid)
        val trackColor = SystemUiGlassPalette.progressTrackColor(night, liquid)
        // The surface is rebuilt when none exists or any input it was built with has changed;
        // otherwise the same instance is kept, which lets the identity check below skip
        // reassignment.
        if (
            state.surface == null ||
            state.liquid != liquid ||
            state.blur != blurAvailable ||
            state.keyguard != keyguard ||
            state.night != night
        ) {
            state.surface = LiquidGlassSurface.create(
                root,
                LiquidGlassSurface.cardRadius(root, keyguard),
                blurAvailable,
                keyguard,
                night = night,
                liquid = liquid,
                report = report
            )
            state.liquid = liquid
            state.blur = blurAvailable
            state.keyguard = keyguard
            state.night = night
        }
        if (root.background !== state.surface) {
            // The padding written back is the root's original padding saved in State, not a new
            // value.
            root.background = state.surface
            root.setPadding(
                state.padding.left,
                state.padding.top,
                state.padding.right,
                state.padding.bottom
            )
        }
        // Cleared on every pass because a tint or foreground set elsewhere would draw over the
        // surface.
        if (root.backgroundTintList != null) root.backgroundTintList = null
        if (root.foreground != null) root.foreground = null
        listOf(
            "touch_ripple_view",
            "turbulence_noise_view",
            "loading_effect_view",
            "media_background",
            "media_bg",
            "media_player_background",
            "album_art_background"
        ).forEach { id ->
            children[id]?.let {
                // Snapshotted before alpha is zeroed so restore brings back the original alpha;
                // the layers stay in the hierarchy, only invisible.
                remember(state, root, it)
                if (it.alpha != 0f) it.alpha = 0f
            }
        }

        // Example at density 2: padding 24px, compact when height is under 304px, art 88px when
        // not compact, textLeft 24+88+24 = 136, textWidth = width - 160.
        val padding = dp(density, 12f)
        val compact = root.height < dp(density, 152f)
        val artSize = dp(density, if (compact) 36f else 44f)
        val textLeft = padding + artSize + dp(density, 12f)
        val actionSize = dp(density, 48f)
        val textWidth = root.width - textLeft - padding
        place(state, root, art, padding, padding, artSize, artSize)
        if (art.scaleType != ImageView.ScaleType.CENTER_CROP) art.scaleType = ImageView.ScaleType.CENTER_CROP
        if (art.imageTintList != null) art.imageTintList = null
        if (art.outlineProvider !== coverOutline) art.outlineProvider = coverOutline
        if (!art.clipToOutline) art.clipToOutline = true
        place(state, root, title, textLeft, padding, textWidth, dp(density, 22f))
        text(root, state, title, 14f, primary)
        place(state, root, artist, textLeft, padding + dp(density, 22f), textWidth, dp(density, 18f))
        text(root, state, artist, 12f, secondary)
        // The seek row sits 88dp above the bottom but never above the art's bottom edge; at
        // density 2 and height 400 that is max(24+88, 400-176) = 224.
        val seekTop = maxOf(padding + artSize, root.height - dp(density, 88f))
        val timeWidth = dp(density, 36f)
        // The bar is inset by one time-label width on each side, leaving room for the elapsed and
        // total labels beside it.
        val seekLeft = padding + timeWidth
        val seekWidth = root.width - seekLeft - padding - timeWidth
        val seekHeight = dp(density, 28f)
        var timeParent: ViewGroup = root
        place(state, root, seek, seekLeft, seekTop, seekWidth, seekHeight)
        if (seek.paddingLeft != 0 || seek.paddingRight != 0) seek.setPadding(0, 0, 0, 0)
        val progressColor = primary
        // Seek drawables are cached in State and rebuilt only when the progress color differs from
        // the one they were built with.
        if (state.seekDrawable == null || state.seekColor != progressColor) {
            val background = line(density, trackColor)
            val progress = ClipDrawable(
                line(density, progressColor),
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL
            )
            // The background and progress ids let the SeekBar find its layers; both are 3dp tall,
            // centered vertically and stretched across the bar's width.
            state.seekDrawable = LayerDrawable(arrayOf(background, progress)).apply {
                setId(0, android.R.id.background)
                setId(1, android.R.id.progress)
                repeat(2) {
                    setLayerHeight(it, dp(density, 3f))
                    setLayerGravity(it, Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL)
                }
            }
            state.seekThumb = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(progressColor)
                setSize(dp(density, 5f), dp(density, 5f))
            }
            state.seekColor = progressColor
        }
        if (seek.progressDrawable !== state.seekDrawable) seek.progressDrawable = state.seekDrawable
        if (seek.thumb !== state.seekThumb) seek.thumb = state.seekThumb
        // The shared ColorStateList instances are compared by identity, so each is assigned only
        // when some other instance is present.
        if (seek.progressTintList !== whiteTint) seek.progressTintList = whiteTint
        if (seek.progressBackgroundTintList !== lightProgressTrack) {
            seek.progressBackgroundTintList = lightProgressTrack
        }
        if (seek.thumbTintList !== whiteTint) seek.thumbTintList = whiteTint

        // Each pair gives a label id and whether it is right-aligned at the bar's right end;
        // labels that are absent or not children of timeParent are skipped.
        listOf(
            "media_elapsed_time" to false,
            "media_total_time" to true,
            "media_scrubbing_elapsed_time" to false,
            "media_scrubbing_total_time" to true
        ).forEach { (id, right) ->
            val view = children[id] as? TextView ?: return@forEach
            if (view.parent != timeParent) return@forEach
            place(
                state,
                timeParent,
                view,
                if (right) timeParent.width - padding - timeWidth else padding,
                seekTop,
                timeWidth,
                dp(density, 28f)
            )
            text(root, state, view, 9f, secondary, right)
            timeParent = root
        }

        // The action row ends 8dp above the bottom; at density 2 and height 400 it starts at 400 -
        // 96 - 16 = 288.
        val rowTop = timeParent.height - actionSize - dp(density, 8f)
        val semanticIds = setOf("actionPrev", "actionPlayPause", "actionNext")
        val actions = listOf(
            "actionPrev",
            "actionPlayPause",
            "actionNext",
            "action0",
            "action1",
            "action2",
            "action3",
            "action4"
        ).mapNotNull { children[it] }
            .filter { it.parent == timeParent }
            .distinct()
        // Prev, play/pause and next are semantic actions; custom actions are the numbered ones
        // that are visible or still hold a drawable.
        val semanticActions = actions.filter { name(it) in semanticIds }
        val customActions = actions.filter { action ->
            name(action).startsWith("action") &&
                name(action) !in semanticIds &&
                (action.visibility != View.GONE || (action as? ImageView)?.drawable != null)
        }
        val geometry = MediaControlGeometry.referenceActions(
            width = root.width,
            inset = padding,
            preferredSize = actionSize,
            semantic = semanticActions.map(::name),
            custom = customActions.map(::name)
        )
        actions.forEach { view ->
            val frame = geometry[name(view)] ?: return@forEach
            place(
                state,
                root,
                view,
                frame.left,
                rowTop + (actionSize - frame.size) / 2,
                frame.size,
                frame.size
            )
            if (view.background != null) view.background = null
            // Play/pause gets less inner padding, so its icon draws larger inside a frame of the
            // same size.
            val spacing = dp(
                density,
                if (name(view) == "actionPlayPause") 8f else 12f
            )
            if (
                view.paddingLeft != spacing ||
                view.paddingTop != spacing ||
                view.paddingRight != spacing ||
                view.paddingBottom != spacing
            ) {
                view.setPadding(spacing, spacing, spacing, spacing)
            }
            (view as? ImageView)?.let {
                if (it.imageTintList !== whiteTint) it.imageTintList = whiteTint
                if (it.scaleType != ImageView.ScaleType.FIT_CENTER) {
                    it.scaleType = ImageView.ScaleType.FIT_CENTER
                }
            }
        }
        (children["icon"] as? ImageView)
            ?.takeIf { it.parent == root }
            ?.let {
                // An 18dp badge placed over the bottom-right corner of the album art.
                place(
                    state,
                    root,
                    it,
                    padding + artSize - dp(density, 18f),
                    padding + artSize - dp(density, 18f),
                    dp(density, 18f),
                    dp(density, 18f)
                )
            }
        children["media_seamless"]?.takeIf { it.parent == root }?.let { button ->
            val frame = MediaControlGeometry.referenceOutput(
                width = root.width,
                inset = padding,
                preferredSize = actionSize,
                customCount = customActions.size
            )
            val output = frame.size
            // Measurement is left alone here, and clip is kept because clip bounds are set just
            // below.
            place(
                state,
                root,
                button,
                frame.left,
                rowTop + (actionSize - output) / 2,
                output,
                output,
                measure = false,
                clearClip = false
            )
            val clip = Rect(0, 0, output, output)
            // Rect is compared by value, so the clip is reassigned only when its bounds change.
            if (button.clipBounds != clip) button.clipBounds = clip
            val image = children["media_seamless_image"] as? ImageView
            (listOf<View>(button) + if (button is ViewGroup) descendants(button) else emptyList())
                .forEach {
                    // Every view in the button subtree is snapshotted before its background, tint
                    // and foreground are cleared and any text is hidden.
                    remember(state, root, it)
                    if (it.background != null) it.background = null
                    if (it.backgroundTintList != null) it.backgroundTintList = null
                    if (it.foreground != null) it.foreground = null
                    if (it is TextView && it.alpha != 0f) it.alpha = 0f
                }
            if (image != null) {
                // Collects the containers between the image and the button, innermost first; they
                // are reversed so outer ones are handled before inner ones.
                val cleared = mutableListOf<ViewGroup>()
                var parent = image.parent as? ViewGroup
                while (parent != null && parent !== button) {
                    cleared += parent
                    parent = parent.parent as? ViewGroup
                }
                (listOf<View>(button) + cleared.asReversed() + image).forEach {
                    remember(state, root, it)
                    if (it.paddingLeft != 0 || it.paddingTop != 0 || it.paddingRight != 0 || it.paddingBottom != 0) it.setPadding(0, 0, 0, 0)
                    if (it.clipToOutline) it.clipToOutline = false
                    if (it !== button && it.clipBounds != null) it.clipBounds = null
                    if (it is ViewGroup && it.clipToPadding) it.clipToPadding = false
                }
                cleared.asReversed().forEach { ancestor ->
                    place(
                        state,
                        root,
                        ancestor,
                        0,
                        0,
                        output,
                        output,
                        measure = false
                    )
                }
                if (image.scaleType != ImageView.ScaleType.FIT_CENTER) image.scaleType = ImageView.ScaleType.FIT_CENTER
                // The icon is at most 24dp and never larger than the button, centered in it.
                val icon = minOf(dp(density, 24f), output)
                place(
                    state,
                    root,
                    image,
                    (output - icon) / 2,
                    (output - icon) / 2,
                    icon,
                    icon
                )
                if (image.imageTintList !== whiteTint) image.imageTintList = whiteTint
            }
        }
        return true
    }

    /**
     * Rounds to the nearest pixel; 12dp at density 2.625 is 31.5, giving 32.
     */
    private fun dp(density: Float, value: Float): Int = (value * density).roundToInt()

    private fun remember(state: State, root: ViewGroup, view: View) {
        // getOrPut takes the snapshot only the first time a view is touched for this State, so
        // later calls never overwrite the originals with styled values.
        state.children.getOrPut(view) { Snapshot(view) }
        if (owners[view]?.get() !== root) owners[view] = WeakReference(root)
    }

    /**
     * Clears translation and scale so the view draws exactly at the given frame, then measures
     * only when the measured size differs and lays out only when the bounds differ; measure false
     * keeps the view's own measurement.
     */
    private fun place(
        state: State,
        root: ViewGroup,
        view: View,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        measure: Boolean = true,
        clearClip: Boolean = true
    ) {
        remember(state, root, view)
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
        if (clearClip && view.clipBounds != null) view.clipBounds = null
        if (measure && (view.measuredWidth != width || view.measuredHeight != height)) {
            view.measure(exact(width), exact(height))
        }
        if (view.left != left || view.top != top || view.right != left + width || view.bottom != top + height) {
            view.layout(left, top, left + width, top + height)
        }
    }

    private fun text(
        root: ViewGroup,
        state: State,
        view: TextView,
        size: Float,
        color: Int,
        right: Boolean = false
    ) {
        remember(state, root, view)
        if (view.currentTextColor != color) view.setTextColor(color)
        // The size is given in sp, converted to pixels with the display metrics and set in pixels,
        // so the comparison with textSize is made in pixels.
        val sizing = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            size,
            root.resources.displayMetrics
        )
        if (view.textSize != sizing) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizing)
        if (view.maxLines != 1) view.maxLines = 1
        if (view.ellipsize != TextUtils.TruncateAt.END) view.ellipsize = TextUtils.TruncateAt.END
        val gravity =
            (if (right) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        if (view.gravity != gravity) view.gravity = gravity
    }

    /**
     * A 3dp-tall rounded bar whose 1dp intrinsic width is stretched by the layer's fill-horizontal
     * gravity.
     */
    private fun line(density: Float, color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(density, 2f).toFloat()
            setColor(color)
            setSize(dp(density, 1f), dp(density, 3f))
        }

    /**
     * Does nothing for a root that was never styled. Each remembered child is unmapped and reset
     * from its snapshot; the root's background, tint and padding are put back only while the
     * surface is still installed, and its foreground only when nothing else has set one since.
     */
    fun restore(root: ViewGroup) {
        val state = states.remove(root) ?: return
        state.children.forEach { (view, snapshot) ->
            owners.remove(view)
            snapshot.restore(view)
        }
        if (root.background === state.surface) {
            root.background = state.background
            root.backgroundTintList = state.tint
            root.setPadding(
                state.padding.left,
                state.padding.top,
                state.padding.right,
                state.padding.bottom
            )
        }
        if (root.foreground == null) root.foreground = state.foreground
        // The manual layouts above are replaced by a normal layout pass.
        root.requestLayout()
    }

    /**
     * Depth-first, each parent listed before its own children.
     */
    private fun descendants(root: ViewGroup): List<View> = buildList {
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            add(child)
            if (child is ViewGroup) addAll(descendants(child))
        }
    }

    /**
     * Views whose id is not positive or has a zero top byte get the empty name and cannot be
     * looked up by name.
     */
    private fun name(view: View): String =
        if (view.id > 0 && view.id ushr 24 != 0) {
            view.resources.getResourceEntryName(view.id)
        } else {
            ""
        }

    /**
     * Negative sizes become 0, so a card too narrow for its frames yields zero-size views; for
     * example textWidth is negative when width is under textLeft plus padding.
     */
    private fun exact(size: Int): Int =
        View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

    /**
     * Captures a view's properties when constructed; type-specific fields are null for views of
     * other types, and restore applies each group only to views of the matching type.
     */
    private class Snapshot(view: View) {
        val bounds = Rect(view.left, view.top, view.right, view.bottom)
        val translationX = view.translationX
        val translationY = view.translationY
        val alpha = view.alpha
        val scaleX = view.scaleX
        val scaleY = view.scaleY
        val background = view.background
        val tint = view.backgroundTintList
        val foreground = view.foreground
        val padding = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        val outline = view.outlineProvider
        val clip = view.clipToOutline
        val clipBounds = view.clipBounds?.let(::Rect)
        val clipChildren: Boolean? = (view as? ViewGroup)?.clipChildren
        val clipToPadding: Boolean? = (view as? ViewGroup)?.clipToPadding
        val textColors = (view as? TextView)?.textColors
        val textSize = (view as? TextView)?.textSize
        val maxLines = (view as? TextView)?.maxLines
        val ellipsize = (view as? TextView)?.ellipsize
        val gravity = (view as? TextView)?.gravity
        val imageTint = (view as? ImageView)?.imageTintList
        val scaleType = (view as? ImageView)?.scaleType
        val progressDrawable = (view as? SeekBar)?.progressDrawable
        val thumb = (view as? SeekBar)?.thumb
        val progressTint = (view as? SeekBar)?.progressTintList
        val progressBackgroundTint = (view as? SeekBar)?.progressBackgroundTintList
        val thumbTint = (view as? SeekBar)?.thumbTintList

        fun restore(view: View) {
            view.background = background
            view.backgroundTintList = tint
            view.foreground = foreground
            view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
            view.outlineProvider = outline
            view.clipToOutline = clip
            view.clipBounds = clipBounds
            if (view is ViewGroup) clipChildren?.let { view.clipChildren = it }
            if (view is ViewGroup) clipToPadding?.let { view.clipToPadding = it }
            view.alpha = alpha
            view.translationX = translationX
            view.translationY = translationY
            view.scaleX = scaleX
            view.scaleY = scaleY
            // Measures and lays out at the old bounds, so the view is back in its original frame
            // before the next layout pass.
            view.measure(exact(bounds.width()), exact(bounds.height()))
            view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom)
            (view as? TextView)?.let {
                textColors?.let(it::setTextColor)
                textSize?.let { size -> it.setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
                maxLines?.let(it::setMaxLines)
                // Applied directly, so a captured null clears truncation rather than being
                // skipped.
                it.ellipsize = ellipsize
                gravity?.let(it::setGravity)
            }
            (view as? ImageView)?.let {
                it.imageTintList = imageTint
                scaleType?.let(it::setScaleType)
            }
            (view as? SeekBar)?.let {
                it.progressDrawable = progressDrawable
                it.thumb = thumb
                it.progressTintList = progressTint
                it.progressBackgroundTintList = progressBackgroundTint
                it.thumbTintList = thumbTint
            }
        }
    }

    /**
     * The root's background, tint, foreground and padding are captured when State is created,
     * before the first styling.
     */
    private class State(root: ViewGroup) {
        val background = root.background
        val tint = root.backgroundTintList
        val foreground = root.foreground
        val padding = Rect(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        val children = WeakHashMap<View, Snapshot>()
        var surface: Drawable? = null
        /**
         * These flags record the inputs the current surface was built with and are compared in
         * apply.
         */
        var liquid = false
        var blur = false
        var keyguard = false
        var night = false
        var seekDrawable: Drawable? = null
        var seekThumb: Drawable? = null
        /**
         * Null until seek drawables are first built.
         */
        var seekColor: Int? = null
    }
}
