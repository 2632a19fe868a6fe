/*
 * Draws a notification background through the notification view's own private draw(Canvas,
 * Drawable) method, clipped to the part of the view that is currently visible. The constructor
 * looks up that method and four state fields on the given class by reflection. It throws if the
 * method is missing, while each missing field just falls back to a default. The canvas is saved
 * before clipping and restored afterwards, so the clip never outlives one call.
 */
package com.altarex.mod.hooks

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import java.lang.reflect.Field
import java.lang.reflect.Method

class KeyguardNotificationSurface(clazz: Class<*>) {

    private val clipTop = field(clazz, "mClipTopAmount")
    private val clipBottom = field(clazz, "mClipBottomAmount")
    private val actualHeight = field(clazz, "mActualHeight")
    private val expanding = field(clazz, "mExpandAnimationRunning")
    /**
     * Only methods declared on the class itself are searched, unlike field(), which also walks the
     * superclasses.
     */
    private val drawBackground: Method = clazz.declaredMethods.firstOrNull {
        it.name == "draw" &&
            it.parameterTypes.contentEquals(arrayOf(Canvas::class.java, Drawable::class.java))
    }?.apply { isAccessible = true }
        ?: throw IllegalStateException("Native notification background geometry helper unavailable")

    fun draw(view: View, canvas: Canvas, surface: Drawable) {
        val save = canvas.save()
        try {
            // Clip to the visible part of the notification unless it is expanding
            if (expanding?.getBoolean(view) != true) {
                // With no height field, the laid-out view height is used as the full extent.
                val height = actualHeight?.getInt(view) ?: view.height
                val top = NotificationGlassClip.top(
                    clipTop?.getInt(view) ?: 0,
                    height
                )
                val bottom = NotificationGlassClip.bottom(
                    clipBottom?.getInt(view) ?: 0,
                    height,
                    top
                )
                canvas.clipRect(0, top, view.width, bottom)
            }
            // Runs whether or not a clip was applied, so expanding notifications draw unclipped.
            drawBackground.invoke(view, canvas, surface)
        } finally {
            // Runs in finally, so a throwing reflective call cannot leave the clip applied to the
            // canvas for later drawing.
            canvas.restoreToCount(save)
        }
    }

    /**
     * Walks from the class up through its superclasses and makes the first field with a matching
     * name accessible. Returns null instead of throwing when no class in the chain declares it.
     */
    private fun field(clazz: Class<*>, name: String): Field? {
        var current: Class<*>? = clazz
        while (current != null) {
            current.declaredFields.firstOrNull { it.name == name }?.let {
                it.isAccessible = true
                return it
            }
            current = current.superclass
        }
        return null
    }
}
