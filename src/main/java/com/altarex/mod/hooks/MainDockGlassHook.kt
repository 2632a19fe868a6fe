/*
 * Replaces the background of the launcher Hotseat's mBgView with a glass drawable when the
 * liquid-glass or frost option is on and the Hotseat is on the main display. When neither holds,
 * it puts the saved background back. After-hooks on layoutBgView, onLayout and
 * onConfigurationChanged call update, which keeps a State per view in a weak map. That map lets
 * update restore the stock background and skip rebuilding glass that is already in place. A
 * before-hook on addBlurTarget keeps the launcher's own blur off the same regions, and report logs
 * each failing stage only once.
 */
package com.altarex.mod.hooks

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig

import de.robv.android.xposed.XposedHelpers

import java.lang.ref.WeakReference
import java.util.WeakHashMap

object MainDockGlassHook : YukiBaseHooker() {
    /**
     * Pairs the background that was on the view before the swap with the glass that replaced it,
     * so update can restore the first and recognise the second by identity.
     */
    private data class State(val original: Drawable?, val glass: DockDrawable)

    private class DockDrawable(
        view: View,
        private val original: Drawable?,
        val liquid: Boolean,
    ) : Drawable() {
        /**
         * Holds the view weakly so the drawable does not keep a detached view alive; draw and
         * getOutline return early once it is gone.
         */
        private val host = WeakReference(view)
        private val transparentBase = ColorDrawable(Color.TRANSPARENT)
        /**
         * Cached surface, plus the radius and night flag it was built for; the -1 radius and null
         * night force a build on the first draw.
         */
        private var surface: Drawable? = null
        private var radius = -1f
        private var night: Boolean? = null
        private var currentAlpha = 255
        private var filter: ColorFilter? = null

        /**
         * Uses the stock GradientDrawable radius when it is positive, else 28dp, capped at half
         * the shorter side; with density 3 and bounds 300x120 this gives min(84, 60) = 60.
         */
        private fun corner(view: View): Float {
            val stock = (original as? GradientDrawable)?.cornerRadius ?: 0f
            val density = view.resources.displayMetrics.density
            return minOf(
                stock.takeIf { it > 0f } ?: 28f * density,
                minOf(bounds.width(), bounds.height()).coerceAtLeast(0) / 2f,
            )
        }

        override fun draw(canvas: Canvas) {
            runCatching {
                val view = host.get() ?: return
                val dark = LauncherGlassSurface.isNight(view)
                val currentRadius = corner(view)
                if (
                    surface == null ||
                    night != dark ||
                    radius != currentRadius
                ) {
                    surface = LauncherGlassSurface.create(view, currentRadius, liquid)
                    night = dark
                    radius = currentRadius
                }

                transparentBase.draw(canvas)
                surface?.let {
                    // Bounds, alpha and filter are pushed to the surface on every draw because a
                    // freshly rebuilt surface does not carry them.
                    it.bounds = bounds
                    it.alpha = currentAlpha
                    it.colorFilter = filter
                    it.draw(canvas)
                }
            }.onFailure {
                report("draw main Dock", it)
                original?.bounds = bounds
                original?.draw(canvas)
            }
        }

        override fun onBoundsChange(bounds: Rect) {
            transparentBase.bounds = bounds
        }

        /**
         * Padding comes from the stock background, so the swap does not shift the Hotseat's
         * content.
         */
        override fun getPadding(padding: Rect): Boolean =
            original?.getPadding(padding) ?: super.getPadding(padding)

        override fun getOutline(outline: Outline) {
            val view = host.get() ?: return
            // The outline uses the same corner radius as the glass, so outline-based shadows and
            // clipping follow the rounded shape.
            outline.setRoundRect(bounds, corner(view))
        }

        override fun setAlpha(alpha: Int) {
            currentAlpha = alpha
            invalidateSelf()
        }

        override fun getAlpha(): Int = currentAlpha

        override fun setColorFilter(colorFilter: ColorFilter?) {
            filter = colorFilter
            invalidateSelf()
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Weak keys let an mBgView the launcher drops be collected together with its State.
     */
    private val states = WeakHashMap<View, State>()
    /**
     * Holds the stage names already logged, so each stage reports only its first failure.
     */
    private val reported = mutableSetOf<String>()

    override fun onHook() {
        hookNativeBlurRegions()
        listOf(
            "layoutBgView",
            "onLayout",
            "onConfigurationChanged",
        ).forEach { method ->
            runCatching {
                findClass("com.android.launcher3.Hotseat").hook {
                    injectMember {
                        // all() hooks every overload with this name.
                        method { name = method }.all()
                        afterHook {
                            runCatching {
                                update(instance as? View ?: return@runCatching)
                            }.onFailure { report("update main Dock", it) }
                        }
                    }
                }
            }.onFailure { report("hook $method", it) }
        }
    }

    // Keeps the launcher's own blur away from folder icons and the main Dock background
    // while the module draws its own glass there.
    private fun hookNativeBlurRegions() {
        runCatching {
            findClass("com.android.launcher3.uioverrides.QuickstepLauncher").hook {
                injectMember {
                    method { name = "addBlurTarget" }.all()
                    beforeHook {
                        runCatching {
                            val folder = HookConfig.safeGetBoolean(
                                modulePrefs,
                                "folder_liquid_glass",
                                false,
                            )
                            val dock = HookConfig.isMainDockLiquidGlassEnabled(modulePrefs)
                            if (folder || dock) {
                                // The third argument is taken as the view to blur; calls without a
                                // View there are left alone.
                                val target = args.getOrNull(2) as? View
                                if (target != null) {
                                    if (folder && target.javaClass.name == "com.android.launcher3.folder.FolderIcon") {
                                        // Setting result in a before-hook skips the original call,
                                        // so no blur target is registered for this view.
                                        result = null
                                    } else if (dock) {
                                        val parent = target.parent as? View
                                        // Only the Hotseat's own mBgView on the main display is
                                        // excluded, which is the same view that update replaces.
                                        if (
                                            parent != null &&
                                            parent.javaClass.name == "com.android.launcher3.Hotseat" &&
                                            XposedHelpers.getObjectField(parent, "mBgView") === target &&
                                            CoverDockHook.isMainDisplay(parent)
                                        ) {
                                            result = null
                                        }
                                    }
                                }
                            }
                        }.onFailure { report("exclude native glass blur region", it) }
                    }
                }
            }
        }.onFailure { report("hook native glass blur regions", it) }
    }

    private fun update(hotseat: View) {
        val liquid = HookConfig.isMainDockLiquidGlassEnabled(modulePrefs)
        val frost = HookConfig.isMainDockFrostEnabled(modulePrefs)
        // With nothing enabled and nothing swapped, there is no work; a non-empty map keeps the
        // method running so it can restore.
        if (!liquid && !frost && states.isEmpty()) return

        val bg = XposedHelpers.getObjectField(hotseat, "mBgView") as? View ?: return
        val active = (liquid || frost) && CoverDockHook.isMainDisplay(hotseat)
        val current = states[bg]

        if (!active) {
            current?.let {
                // The background is restored only if the glass is still set; if something else
                // replaced it, that is kept and the entry is just dropped.
                if (bg.background === it.glass) bg.background = it.original
                states.remove(bg)
            }
            return
        }

        // When glass of the same mode is already in place it is left alone, so repeated layout
        // calls do not rebuild it.
        if (current != null && bg.background === current.glass && current.glass.liquid == liquid) return
        // When replacing its own glass (for example, switching from frost to liquid), the stored
        // stock background is carried over rather than the old glass.
        val original = if (bg.background === current?.glass) current?.original else bg.background
        val glass = DockDrawable(bg, original, liquid)
        bg.background = glass
        states[bg] = State(original, glass)
    }

    private fun report(stage: String, error: Throwable) {
        if (reported.add(stage)) {
            ErrorLogger.log("AltaRexGlass", stage, error)
        }
    }
}
