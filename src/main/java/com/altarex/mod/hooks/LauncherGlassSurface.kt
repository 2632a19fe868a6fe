/*
 * Builds the background drawable for a launcher view. In liquid mode it delegates to the launcher
 * material of LiquidGlassSurface with the view's night flag and logs failures. Otherwise it
 * returns a top-to-bottom translucent gradient with the given corner radius and a thin white
 * stroke.
 */
package com.altarex.mod.hooks

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.altarex.mod.ErrorLogger
import kotlin.math.roundToInt

object LauncherGlassSurface {

    fun isNight(view: View): Boolean {
        // Only the night bits of uiMode are compared, so an undefined night mode counts as day.
        val mode = view.resources.configuration.uiMode
        return mode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
    }

    fun create(view: View, radius: Float, liquid: Boolean): Drawable {
        if (liquid) {
            return LiquidGlassSurface.create(
                view,
                radius,
                false,
                false,
                isNight(view),
                material = LiquidGlassSurface.Material.LAUNCHER,
                report = { ErrorLogger.log("AltaRexGlass", "create surface", it) }
            )
        }
        // Gradient colors are fixed, so the non-liquid path ignores night mode.
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(0x96, 0xEB, 0xF0, 0xF8), Color.argb(0x73, 0x64, 0x6E, 0x7D))
        ).also {
            it.cornerRadius = radius
            it.setStroke(
                maxOf(view.resources.displayMetrics.density.roundToInt(), 1),
                Color.argb(0x55, 0xFF, 0xFF, 0xFF)
            )
        }
    }
}
