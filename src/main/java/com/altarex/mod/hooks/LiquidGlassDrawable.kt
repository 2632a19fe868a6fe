/*
 * Draws a rounded-rectangle or oval glass surface from five gradient paints: a vertical body, an
 * edge shade for light cards, a diagonal reflection, an outer rim and an inner rim. onBoundsChange
 * builds every shader and the two inset rectangles for the new bounds, and draw only paints those
 * cached objects, so drawing depends on a prior bounds change. The launcher and card flags choose
 * colors and stroke widths from the palette objects. Alpha and the color filter are pushed to all
 * five paints together.
 */
package com.altarex.mod.hooks

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * A glass material built from gradient layers: a body, an optional edge shade,
 * a diagonal reflection and two rims.
 */
internal class LiquidGlassDrawable(
    private val radius: Float,
    private val density: Float,
    private val oval: Boolean,
    private val dark: Boolean,
    private val colors: IntArray,
    private val reflectionColors: IntArray?,
    private val card: Boolean,
    private val launcher: Boolean
) : Drawable() {
    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val reflection = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edgeShade = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edgeShadeStops = floatArrayOf(0f, .08f, .26f, .72f, .94f, 1f)
    /**
     * Stroke width in pixels, with a floor of 1 px; at density 2 outside the launcher, 0.75 × 2
     * gives 1.5 px.
     */
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ((if (launcher) LauncherGlassPalette.RIM_WIDTH_DP else 0.75f) * density).coerceAtLeast(1f)
    }
    /**
     * Floor of 0.75 px; at density 2 outside the launcher, 0.5 × 2 gives 1.0 px.
     */
    private val innerRim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ((if (launcher) LauncherGlassPalette.INNER_RIM_WIDTH_DP else 0.5f) * density).coerceAtLeast(0.75f)
    }
    private val surfaceBounds = RectF()
    private val rimBounds = RectF()
    private val innerBounds = RectF()
    /**
     * setAlpha and setColorFilter apply to each of these.
     */
    private val paints = arrayOf(body, reflection, edgeShade, rim, innerRim)
    private var opacity = 255

    override fun onBoundsChange(bounds: Rect) {
        surfaceBounds.set(bounds)
        // Empty bounds leave the previous shaders in place; draw returns early until the bounds
        // are non-empty.
        if (bounds.isEmpty) return
        // Insetting by half the stroke keeps the whole stroke inside the bounds; a 1.5 px rim
        // gives 0.75 px per side.
        rimBounds.set(surfaceBounds); rimBounds.inset(rim.strokeWidth / 2f, rim.strokeWidth / 2f)
        // The inner rim sits just inside the outer one, inset by its full width plus half its own:
        // 1.5 + 0.5 = 2 px in the example above.
        innerBounds.set(surfaceBounds); innerBounds.inset(
            rim.strokeWidth + innerRim.strokeWidth / 2f,
            rim.strokeWidth + innerRim.strokeWidth / 2f
        )
        // Null positions spread the body colors evenly from top to bottom.
        body.shader = LinearGradient(
            0f, surfaceBounds.top, 0f, surfaceBounds.bottom,
            colors, null, Shader.TileMode.CLAMP
        )
        if (card && !dark) {
            // LinearGradient requires cardEdgeShadeColors to supply one color for each of the six
            // stops.
            edgeShade.shader = LinearGradient(
                0f, surfaceBounds.top, 0f, surfaceBounds.bottom,
                SystemUiGlassPalette.cardEdgeShadeColors(dark),
                edgeShadeStops, Shader.TileMode.CLAMP
            )
        }
        // The fallback fades from faint white at the top-left to transparent near the middle and a
        // trace at the bottom-right; it is brighter in light mode (alpha 38 versus 20).
        reflection.shader = LinearGradient(
            surfaceBounds.left, surfaceBounds.top, surfaceBounds.right, surfaceBounds.bottom,
            if (launcher) LauncherGlassPalette.reflectionColors(dark)
            else reflectionColors ?: intArrayOf(
                Color.argb(if (dark) 20 else 38, 255, 255, 255), 0, Color.argb(7, 255, 255, 255)
            ),
            floatArrayOf(0f, .48f, 1f), Shader.TileMode.CLAMP
        )
        rim.shader = LinearGradient(
            surfaceBounds.left, surfaceBounds.top, surfaceBounds.right, surfaceBounds.bottom,
            if (launcher) LauncherGlassPalette.rimColors()
            else if (card) SystemUiGlassPalette.cardRimColors(dark)
            else intArrayOf(
                Color.argb(142, 255, 255, 255), Color.argb(42, 255, 255, 255),
                Color.argb(16, 255, 255, 255), Color.argb(76, 255, 255, 255)
            ),
            floatArrayOf(0f, .35f, .65f, 1f), Shader.TileMode.CLAMP
        )
        // A faint dark line at the top and bottom that is transparent through the middle.
        innerRim.shader = LinearGradient(
            0f, surfaceBounds.top, 0f, surfaceBounds.bottom,
            intArrayOf(
                Color.argb(if (dark) 28 else 20, 0, 0, 0), 0,
                Color.argb(if (dark) 18 else 30, 0, 0, 0)
            ), floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP
        )
    }

    override fun draw(canvas: Canvas) {
        // A fully transparent drawable skips all five draw calls.
        if (bounds.isEmpty || opacity == 0) return
        drawSurface(canvas, surfaceBounds, radius, body)
        if (card && !dark) drawSurface(canvas, surfaceBounds, radius, edgeShade)
        drawSurface(canvas, surfaceBounds, radius, reflection)
        // The corner radius shrinks by the inset so the rim follows the body's curve; it is
        // clamped at zero for small radii.
        drawSurface(canvas, rimBounds, (radius - rim.strokeWidth / 2f).coerceAtLeast(0f), rim)
        // On tiny views the inset can collapse the inner rectangle, so the inner rim is skipped.
        if (innerBounds.width() > 0f && innerBounds.height() > 0f) {
            drawSurface(
                canvas,
                innerBounds,
                (radius - rim.strokeWidth - innerRim.strokeWidth / 2f).coerceAtLeast(0f),
                innerRim
            )
        }
    }

    private fun drawSurface(canvas: Canvas, rect: RectF, corner: Float, paint: Paint) {
        if (oval) canvas.drawOval(rect, paint) else canvas.drawRoundRect(rect, corner, corner, paint)
    }

    /**
     * The outline uses the full bounds and the unshrunk radius, matching the body.
     */
    override fun getOutline(outline: Outline) {
        if (oval) outline.setOval(bounds) else outline.setRoundRect(bounds, radius)
    }

    override fun setAlpha(alpha: Int) {
        val value = alpha.coerceIn(0, 255)
        // An unchanged alpha returns early and avoids an invalidation.
        if (opacity == value) return
        opacity = value
        paints.forEach { it.alpha = value }
        invalidateSelf()
    }

    override fun getAlpha(): Int = opacity
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paints.forEach { it.colorFilter = colorFilter }
        invalidateSelf()
    }
    /**
     * Reported as translucent whatever the current alpha.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
