/*
 * Builds the background drawable for a rounded glass surface behind a view. When blur is
 * available, it reflectively gets a platform background-blur drawable from the view's root and
 * places it beneath a tinted body layer. Without the liquid style, that body is a flat translucent
 * GradientDrawable. Otherwise it picks colors by material, optionally scales their alpha, and adds
 * reflection colors for cards. These are passed to LiquidGlassDrawable. If the blur setup fails,
 * the error goes to report and the body is returned alone.
 */
package com.altarex.mod.hooks

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import de.robv.android.xposed.XposedHelpers
import kotlin.math.roundToInt

object LiquidGlassSurface {
    enum class Material { CARD, LAUNCHER, CONTROL_CENTER }

    /**
     * Radius is in dp scaled by density, e.g. 26 dp at density 3 gives 78 px.
     */
    fun cardRadius(view: View, keyguard: Boolean): Float =
        (if (keyguard) 30f else 26f) * view.resources.displayMetrics.density

    fun create(
        view: View, radius: Float, blurAvailable: Boolean, keyguard: Boolean,
        night: Boolean, oval: Boolean = false, liquid: Boolean = true, material: Material = Material.CARD,
        backdropAlpha: Int = 255, sharedBackdrop: Boolean = false, bodyAlpha: Int = 255,
        report: (Throwable) -> Unit,
    ): Drawable {
        val density = view.resources.displayMetrics.density
        // Any failure in the reflective calls is passed to report, and backdrop becomes null, so
        // no blur layer is added.
        val backdrop = if (blurAvailable) runCatching {
            val root = XposedHelpers.callMethod(view, "getViewRootImpl")
                ?: throw IllegalStateException("ViewRootImpl unavailable")
            val blur = XposedHelpers.callMethod(root, "createBackgroundBlurDrawable") as Drawable
            blur.alpha = backdropAlpha.coerceIn(0, 255)
            val blurDp = if (!liquid) 28f else when (material) {
                Material.CARD -> SystemUiGlassPalette.cardBlurRadiusDp(keyguard)
                Material.LAUNCHER -> 18f
                Material.CONTROL_CENTER -> 18f
            }
            // Pixel radius is clamped to 1..96, e.g. 18 dp at density 3 gives 54, while 28 dp at
            // density 4 gives 112 and is cut to 96.
            XposedHelpers.callMethod(blur, "setBlurRadius", (blurDp * density).roundToInt().coerceIn(1, 96))
            XposedHelpers.callMethod(blur, "setCornerRadius", radius)
            // The blur is left untinted so all color comes from the body layered above it.
            XposedHelpers.callMethod(blur, "setColor", Color.TRANSPARENT)
            blur
        }.onFailure(report).getOrNull() else null
        if (!liquid) {
            val body = GradientDrawable().apply {
                cornerRadius = radius
                // Lighter tint when a real backdrop shows through underneath.
                setColor(if (backdrop != null) Color.argb(170, 48, 37, 48) else Color.argb(222, 48, 37, 48))
            }
            // Layer order puts the blur first, so the body draws on top of it.
            return if (backdrop != null) LayerDrawable(arrayOf(backdrop, body)) else body
        }
        // A daytime CARD uses night styling, yet notificationColors still receives the raw night
        // flag.
        val controlCenterCard = material == Material.CARD && !night
        val effectiveNight = night || controlCenterCard
        // A shared backdrop counts as a backdrop for color choice even though no blur layer of its
        // own is added.
        val hasBackdrop = backdrop != null || sharedBackdrop
        val colors = when (material) {
            Material.LAUNCHER -> LauncherGlassPalette.bodyColors(effectiveNight)
            Material.CONTROL_CENTER -> SystemUiGlassPalette.controlCenterColors(hasBackdrop)
            Material.CARD -> SystemUiGlassPalette.notificationColors(night, hasBackdrop, keyguard)
        }
        // Only the alpha byte is rescaled and RGB is kept, e.g. alpha 200 with bodyAlpha 128 gives
        // 200*128/255 = 100; entries of the returned array are overwritten in place.
        if (bodyAlpha != 255) for (index in colors.indices) {
            val color = colors[index]
            colors[index] = color and 0x00FF_FFFF or
                ((Color.alpha(color) * bodyAlpha.coerceIn(0, 255) / 255) shl 24)
        }
        val reflection = if (material == Material.CARD) SystemUiGlassPalette.cardReflectionColors(
            effectiveNight,
            keyguard && !controlCenterCard,
        )
        else null
        val surface = LiquidGlassDrawable(
            radius, density, oval, effectiveNight, colors, reflection,
            material == Material.CARD, material == Material.LAUNCHER,
        )
        return if (backdrop != null) LayerDrawable(arrayOf(backdrop, surface)) else surface
    }
}
