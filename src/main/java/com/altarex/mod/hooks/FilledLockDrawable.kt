/*
 * Draws a white padlock on a 24 by 24 grid scaled to the bounds: a filled rounded body plus a
 * stroked shackle. When open is true, the shackle is shifted right and has no right leg. Changing
 * open or alpha triggers a redraw, while color filters are ignored.
 */
package com.altarex.mod.hooks

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class FilledLockDrawable : Drawable() {
    /**
     * Redraws only on a real change.
     */
    var open = false
        set(value) {
            if (field != value) {
                field = value
                invalidateSelf()
            }
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private val shackle = Path()

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Bounds of 48 by 48 give a factor of 2, so the body spans 8 to 40 across and 20 to 46
        // down.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)

        // The shared paint switches from fill to stroke, so both styles are set again on every
        // draw.
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(4f, 10f, 20f, 23f, 2f, 2f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.5f
        paint.strokeCap = Paint.Cap.ROUND
        shackle.reset()
        // The open shackle runs from x 11 to 21 and stops at y 6. The closed one has both legs
        // reaching the body's top at y 10.
        if (open) {
            shackle.moveTo(11f, 10f)
            shackle.lineTo(11f, 6f)
            shackle.cubicTo(11f, 0f, 21f, 0f, 21f, 6f)
        } else {
            shackle.moveTo(7f, 10f)
            shackle.lineTo(7f, 6f)
            shackle.cubicTo(7f, 0f, 17f, 0f, 17f, 6f)
            shackle.lineTo(17f, 10f)
        }
        canvas.drawPath(shackle, paint)
        // Undoes the translate and scale so later drawing on the canvas is unaffected.
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        if (paint.alpha != alpha) {
            paint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
