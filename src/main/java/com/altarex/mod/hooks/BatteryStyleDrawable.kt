/*
 * Draws a battery level as either a ring or a horizontal cell with a terminal, plus an optional
 * centred percentage and a charging dot. All shapes use fixed viewport units (22×22 for the circle
 * style, 32×20 otherwise), which draw scales evenly and centres inside the bounds. The shared
 * paints are reconfigured on every draw from the stored level, charging, tint and alpha state.
 * update, setAlpha and setColorFilter change that state and request a redraw. Intrinsic size comes
 * from BatteryIconSize in dp multiplied by screen density.
 */
package com.altarex.mod.hooks

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.altarex.mod.HookConfig
import kotlin.math.min
import kotlin.math.roundToInt

internal class BatteryStyleDrawable(
    context: Context,
    val style: HookConfig.BatteryIconStyle,
    private var level: Int,
    private var charging: Boolean,
    private var tint: Int,
    private var showPercent: Boolean
) : Drawable() {
    private val density = context.resources.displayMetrics.density
    /**
     * Construction throws if forStyle returns null for this style.
     */
    private val size = requireNotNull(BatteryIconSize.forStyle(style))
    private val viewportWidth = if (style == HookConfig.BatteryIconStyle.CIRCLE) 22f else 32f
    private val viewportHeight = if (style == HookConfig.BatteryIconStyle.CIRCLE) 22f else 20f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    /**
     * With a stroke width of 2.2, half the stroke (1.1) lies outside the ring, so its outer edge
     * stays 0.3 units inside the 22-unit viewport.
     */
    private val ring = RectF(1.4f, 1.4f, 20.6f, 20.6f)
    private val body = RectF(0.9f, 2.0f, 29.0f, 18.0f)
    private val terminal = RectF(28.5f, 7.0f, 31.5f, 13.0f)
    private val fill = RectF()
    /**
     * Built once from body so that clipping matches the rounded corners and the fill never shows
     * outside them.
     */
    private val clip = Path().apply { addRoundRect(body, 3.2f, 3.2f, Path.Direction.CW) }
    private var alphaValue = 255

    fun update(level: Int, charging: Boolean, tint: Int, showPercent: Boolean) {
        // Skips invalidation when nothing changed, so repeated identical updates cause no redraw.
        if (this.level == level && this.charging == charging && this.tint == tint && this.showPercent == showPercent) return
        this.level = level
        this.charging = charging
        this.tint = tint
        this.showPercent = showPercent
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        // For example, 64×20 bounds with a 32×20 viewport give scale min(2, 1) = 1, and the
        // translate then centres the shape 16 px from the left.
        val scale = min(bounds.width() / viewportWidth, bounds.height() / viewportHeight)
        val saved = canvas.save()
        try {
            canvas.translate(
                bounds.exactCenterX() - viewportWidth * scale / 2f,
                bounds.exactCenterY() - viewportHeight * scale / 2f
            )
            canvas.scale(scale, scale)
            // Out-of-range levels are clamped, so 120 draws as 100 and -1 as 0.
            val percent = level.coerceIn(0, 100)
            paint.color = tint
            textPaint.color = tint
            // Alpha is set after color because assigning a colour also replaces the paint's alpha.
            textPaint.alpha = alphaValue
            if (style == HookConfig.BatteryIconStyle.CIRCLE) {
                drawCircle(canvas, percent)
            } else {
                drawBattery(canvas, percent)
            }
            if (charging) drawChargingBadge(canvas)
        } finally {
            // Undoes the translate and scale even if a drawing step throws.
            canvas.restoreToCount(saved)
        }
    }

    private fun drawCircle(canvas: Canvas, percent: Int) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.2f
        paint.strokeCap = Paint.Cap.BUTT
        // The full ring is a faint 24% track. The arc starts at 12 o'clock and sweeps clockwise,
        // so 25% gives a 90° sweep.
        paint.alpha = (alphaValue * 0.24f).roundToInt()
        canvas.drawOval(ring, paint)
        paint.alpha = alphaValue
        canvas.drawArc(ring, -90f, 360f * percent / 100f, false, paint)
        if (showPercent) {
            drawPercentText(canvas, percent, 11f, 11f, 10f, 14.5f)
        }
    }

    private fun drawChargingBadge(canvas: Canvas) {
        // Places the badge 3 units in from the viewport's top-right corner.
        val cx = viewportWidth - 3f
        val cy = 3f
        badgePaint.style = Paint.Style.FILL
        badgePaint.color = COLOR_CHARGING_BADGE
        // Each colour carries full alpha, so the fade is applied after it.
        badgePaint.alpha = alphaValue
        canvas.drawCircle(cx, cy, 2.4f, badgePaint)
        badgePaint.style = Paint.Style.STROKE
        badgePaint.strokeWidth = 0.6f
        badgePaint.color = 0xFF444444.toInt()
        badgePaint.alpha = alphaValue
        canvas.drawCircle(cx, cy, 2.4f, badgePaint)
    }

    private fun drawBattery(canvas: Canvas, percent: Int) {
        paint.style = Paint.Style.FILL
        paint.alpha = (alphaValue * 0.25f).roundToInt()
        canvas.drawRoundRect(body, 3.2f, 3.2f, paint)
        // For example, at 50% the fill's right edge is 0.9 + 28.1 × 0.5 = 14.95.
        fill.set(body.left, body.top, body.left + body.width() * percent / 100f, body.bottom)
        // At 0% the fill has zero width, so the clipped draw is skipped.
        if (percent > 0) {
            val saved = canvas.save()
            canvas.clipPath(clip)
            paint.alpha = alphaValue
            canvas.drawRect(fill, paint)
            canvas.restoreToCount(saved)
        }
        paint.alpha = (alphaValue * 0.55f).roundToInt()
        canvas.drawRoundRect(terminal, 0.8f, 0.8f, paint)
        if (showPercent) {
            drawPercentText(canvas, percent, body.centerX(), body.centerY(), 13f, 24f)
            if (percent > 0) {
                // Redraw the part of the text over the fill in a contrasting color
                val saved = canvas.save()
                // Clipping to both the rounded body and the fill limits the redraw to the text
                // lying over the fill.
                canvas.clipPath(clip)
                canvas.clipRect(fill)
                // The text colour is picked by tint luminance, and it persists only until draw
                // resets it from tint.
                textPaint.color = if (Color.luminance(tint) > 0.5f) Color.BLACK else Color.WHITE
                textPaint.alpha = alphaValue
                drawPercentText(canvas, percent, body.centerX(), body.centerY(), 13f, 24f)
                canvas.restoreToCount(saved)
            }
        }
    }

    private fun drawPercentText(
        canvas: Canvas,
        percent: Int,
        cx: Float,
        cy: Float,
        textSize: Float,
        maxWidth: Float
    ) {
        val text = percent.toString()
        textPaint.textSize = textSize
        val width = textPaint.measureText(text)
        // Text is shrunk proportionally. For example, width 30 at size 13 with a limit of 24
        // becomes size 10.4.
        if (width > maxWidth) textPaint.textSize = textPaint.textSize * (maxWidth / width)
        val metrics = textPaint.fontMetrics
        // Offsetting the baseline by half of ascent plus descent centres the glyphs vertically on
        // cy.
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        // Only the circle style passes the filter to the text. The cell style keeps the colours
        // that draw assigns.
        textPaint.colorFilter = if (style == HookConfig.BatteryIconStyle.CIRCLE) colorFilter else null
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * The dp size is converted to pixels and rounded to the nearest pixel.
     */
    override fun getIntrinsicWidth(): Int = (size.widthDp * density).roundToInt()

    override fun getIntrinsicHeight(): Int = (size.heightDp * density).roundToInt()

    private companion object {
        const val COLOR_CHARGING_BADGE = 0xFFB2FF59.toInt()
    }
}
