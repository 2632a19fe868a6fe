/*
 * Copies the album_art image's drawable into the root's overlay as a rounded, center-cropped cover
 * 1.25 times the icon's size, beside the icon and vertically centered on it. It sits right of the
 * icon, or left of it in RTL. apply rebuilds the copy only when the album drawable's identity
 * changes and otherwise just moves it. restore drops it whenever the icon, album or free space is
 * missing.
 */
package com.altarex.mod.hooks

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.roundToInt

internal class DynamicMediaArtwork {
    /**
     * Drawable currently added to the root overlay, or null when nothing is shown.
     */
    private var cover: Cover? = null
    /**
     * Held weakly and compared by identity to detect a new album image.
     */
    private var source: WeakReference<Drawable>? = null

    fun apply(root: ViewGroup) {
        val views = root.descendants()
        val icon = views.firstOrNull { it.name() == "icon" } as? ImageView
        val albumView = views.firstOrNull { it.name() == "album_art" } as? ImageView
        val album = albumView?.drawable
        if (icon == null || icon.width <= 0 || icon.height <= 0 || album == null) {
            restore(root)
            return
        }

        val density = root.resources.displayMetrics.density
        val iconBounds = Rect(0, 0, icon.width, icon.height)
        // Moves the icon rect into root coordinates, the space used for target and the root-size
        // checks below.
        root.offsetDescendantRectToMyCoords(icon, iconBounds)
        // For example, a 40 by 32 icon gives size 50.
        val size = (max(icon.width, icon.height) * 1.25f).roundToInt()
        val gap = (8f * density).roundToInt()
        val rtl = root.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // With the icon's right edge at 100 and a 16 px gap, a left-to-right layout puts the
        // target's left at 116.
        val left = if (rtl) iconBounds.left - gap - size else iconBounds.right + gap
        val top = iconBounds.centerY() - size / 2
        val target = Rect(left, top, left + size, top + size)
        val obstacleIds = setOf("media_seamless", "header_title", "header_artist")
        // Hidden or fully transparent views do not block placement.
        val obstacles = views
            .filter { it.name() in obstacleIds && it.visibility == View.VISIBLE && it.alpha > 0f }
        // Any overlap with an obstacle, or any spill past the root's edges, removes the cover
        // rather than shrinking it.
        if (
            obstacles.any { view ->
                val rect = Rect(0, 0, view.width, view.height)
                root.offsetDescendantRectToMyCoords(view, rect)
                Rect.intersects(rect, target)
            } ||
            left < 0 ||
            top < 0 ||
            target.right > root.width ||
            target.bottom > root.height
        ) {
            restore(root)
            return
        }

        if (source?.get() !== album || cover == null) {
            restore(root)
            // The album view's drawable stays untouched because alpha and filter are reset on a
            // mutated copy. Without constant state, no cover is made.
            val image = album.constantState?.newDrawable(root.resources)?.mutate() ?: return
            image.alpha = 255
            image.clearColorFilter()
            val drawable = Cover(image, 6f * density)
            root.overlay.add(drawable)
            cover = drawable
            source = WeakReference(album)
        }
        // Bounds are set only on change, so onBoundsChange does not redo the clip and scale each
        // time.
        cover?.takeIf { it.bounds != target }?.bounds = target
    }

    fun restore(root: ViewGroup) {
        cover?.let(root.overlay::remove)
        cover = null
        source = null
    }

    /**
     * Pre-order walk: a parent comes before its children, which decides which match firstOrNull
     * picks.
     */
    private fun ViewGroup.descendants(): List<View> {
        val result = mutableListOf<View>()
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            result += child
            if (child is ViewGroup) result += child.descendants()
        }
        return result
    }

    /**
     * Ids that are not positive or have zero top 8 bits get an empty name instead of a resource
     * lookup.
     */
    private fun View.name(): String =
        if (id <= 0 || id.toUInt().shr(24) == 0u) "" else resources.getResourceEntryName(id)

    private class Cover(
        private val image: Drawable,
        private val radius: Float,
    ) : Drawable() {
        private val clip = Path()

        override fun onBoundsChange(bounds: Rect) {
            clip.reset()
            clip.addRoundRect(RectF(bounds), radius, radius, Path.Direction.CW)
            // A drawable without intrinsic size reports -1, and the floor of 1 keeps the division
            // valid.
            val width = image.intrinsicWidth.coerceAtLeast(1)
            val height = image.intrinsicHeight.coerceAtLeast(1)
            // The larger ratio fills the bounds. A 100 by 50 image in 50 by 50 bounds gets scale
            // 1, stays 100 wide, starts 50 left of center, and the clip trims the overflow.
            val scale = max(bounds.width().toFloat() / width, bounds.height().toFloat() / height)
            val scaledWidth = (width * scale).roundToInt()
            val scaledHeight = (height * scale).roundToInt()
            val left = bounds.centerX() - scaledWidth / 2
            val top = bounds.centerY() - scaledHeight / 2
            image.setBounds(left, top, left + scaledWidth, top + scaledHeight)
        }

        override fun draw(canvas: Canvas) {
            val save = canvas.save()
            try {
                canvas.clipPath(clip)
                image.draw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
        }

        // Alpha and color filter go to the inner image, which does the actual drawing.
        override fun setAlpha(alpha: Int) {
            image.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            image.colorFilter = colorFilter
            invalidateSelf()
        }

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
