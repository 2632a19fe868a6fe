/*
 * Installs Xposed hooks into the Launcher3 folder classes. When the folder_liquid_glass preference
 * is on, they replace folder container backgrounds and folder icon previews with layered glass
 * drawing. onHook wires four paths: open-folder blur scaling, square sizing of fullscreen folders,
 * swapping Folder backgrounds for FolderDrawable after inflate, attach and layout, and replacing
 * PreviewBackground's fill and stroke. State is shared across hooks: cached preview paints, saved
 * per-page cell sizes, and a set that limits each error stage to one log entry. Each hook body
 * runs inside runCatching, so a failure is reported and the stock launcher code keeps running.
 */
package com.altarex.mod.hooks

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object FolderGlassHook : YukiBaseHooker() {
    /**
     * Stage names already logged; report adds to this set and logs only when the add succeeds, so
     * each stage is logged at most once while this object lives.
     */
    private val reported = linkedSetOf<String>()
    /**
     * Gradient paints cached per PreviewBackground instance, with weak keys so an entry goes away
     * when its preview object is collected.
     */
    private val previews = WeakHashMap<Any, PreviewPaints>()
    /**
     * Stock (fixed cell width, fixed cell height) per folder page, saved before the page is
     * resized so the measure hook can restore it once glass is no longer active.
     */
    private val pageCells = WeakHashMap<View, Pair<Int, Int>>()
    /**
     * A getter rather than a stored value, so the preference is read again on every access, and
     * each draw, measure and hook call sees the current setting.
     */
    private val enabled get() = HookConfig.safeGetBoolean(
        modulePrefs,
        "folder_liquid_glass",
        false,
    )

    /**
     * The order of installation does not matter; each block is independent, and a failure in one
     * only skips that feature.
     */
    override fun onHook() {
        hookNativeFolderBlur()
        hookSquareContainer()
        // The same after-hook is attached to three lifecycle methods, so the swap is retried
        // whenever the folder is inflated, attached or laid out. The FolderDrawable checks below
        // make repeat calls do nothing once the background is wrapped.
        listOf(
            "onFinishInflate",
            "onAttachedToWindow",
            "onLayout",
        ).forEach { methodName ->
            runCatching {
                findClass("com.android.launcher3.folder.Folder").hook {
                    injectMember {
                        method {
                            name = methodName
                            // Searches superclasses as well and hooks every matching overload, so
                            // the hook can land on methods shared with views other than Folder.
                            superClass()
                        }.all()
                        afterHook {
                            runCatching {
                                val folder = instance as? View ?: return@runCatching
                                // An exact class-name comparison filters out other views that
                                // reach these inherited methods, and excludes Folder subclasses
                                // too.
                                if (folder.javaClass.name == "com.android.launcher3.folder.Folder" &&
                                    enabled
                                ) {
                                    // Comparing with true turns a null or non-Boolean result into
                                    // false, so a missing answer means non-fullscreen.
                                    val fullscreen = XposedHelpers.callStaticMethod(
                                        XposedHelpers.findClass("com.android.launcher3.Utilities", appClassLoader),
                                        "isFullscreenFolderEnabled",
                                    ) == true
                                    val background = XposedHelpers.getObjectField(
                                        folder,
                                        "mBackground",
                                    ) as? GradientDrawable
                                    // In non-fullscreen mode the folder's own mBackground is
                                    // wrapped. Only a plain GradientDrawable is wrapped, never one
                                    // that is already a FolderDrawable.
                                    if (!fullscreen && background != null && background !is FolderDrawable) {
                                        XposedHelpers.setObjectField(
                                            folder,
                                            "mBackground",
                                            FolderDrawable(folder, background),
                                        )
                                    }
                                    val content = XposedHelpers.getObjectField(
                                        folder,
                                        "mContent",
                                    ) as? View
                                    // In fullscreen mode the glass goes on the content view's
                                    // background instead of mBackground.
                                    val contentBackground = content?.background as? GradientDrawable
                                    if (fullscreen && content != null && contentBackground != null &&
                                        contentBackground !is FolderDrawable
                                    ) {
                                        // Replacing the background can change padding, so keep the original values.
                                        val padding = intArrayOf(
                                            content.paddingLeft,
                                            content.paddingTop,
                                            content.paddingRight,
                                            content.paddingBottom,
                                        )
                                        // fullscreenContainer makes the drawable use the card
                                        // radius and a square surface, and makes the measure hook
                                        // treat this view as active.
                                        content.background = FolderDrawable(
                                            content,
                                            contentBackground,
                                            fullscreenContainer = true,
                                        )
                                        content.setPadding(
                                            padding[0],
                                            padding[1],
                                            padding[2],
                                            padding[3],
                                        )
                                    }
                                }
                            }.onFailure { report("update folder", it) }
                        }
                    }
                }
            }.onFailure { report("hook folder $methodName", it) }
        }
        // Replaces the stock fill of the folder icon preview with the three glass layers.
        runCatching {
            findClass("com.android.launcher3.folder.PreviewBackground").hook {
                injectMember {
                    method {
                        name = "drawBackground"
                        param(Canvas::class.java)
                    }
                    beforeHook {
                        runCatching {
                            if (!enabled) return@runCatching
                            val canvas = args[0] as? Canvas ?: return@runCatching
                            val instance = instance
                            // mInvalidateDelegate is used as the host view for night mode and
                            // display density; without a View there, the stock drawing runs.
                            val host = XposedHelpers.getObjectField(
                                instance,
                                "mInvalidateDelegate",
                            ) as? View ?: return@runCatching
                            val x = XposedHelpers.callMethod(instance, "getOffsetX") as Number
                            val y = XposedHelpers.callMethod(instance, "getOffsetY") as Number
                            val radius = XposedHelpers.callMethod(instance, "getScaledRadius") as Number
                            val ratio = XposedHelpers.callMethod(instance, "getVRatio") as Number
                            // A non-positive radius or ratio skips custom drawing and leaves the
                            // stock drawBackground to run.
                            if (radius.toFloat() <= 0 || ratio.toFloat() <= 0) return@runCatching
                            // mBigFolder chooses which icon shape getShape returns, so the layers
                            // follow the same outline as the stock preview.
                            val isBig = XposedHelpers.getBooleanField(instance, "mBigFolder")
                            val shape = XposedHelpers.callStaticMethod(
                                XposedHelpers.findClass(
                                    "com.android.launcher3.graphics.IconShape",
                                    instance.javaClass.classLoader,
                                ),
                                "getShape",
                                isBig,
                            )
                            // Paints are reused across frames, and update rebuilds their shaders
                            // only when geometry, night mode or density change.
                            val paints = previews.getOrPut(instance) { PreviewPaints() }
                            paints.update(
                                x.toFloat(),
                                y.toFloat(),
                                radius.toFloat(),
                                ratio.toFloat(),
                                host,
                            )
                            // Body, reflection and rim are drawn in the folder's icon shape instead of the stock fill.
                            XposedHelpers.callMethod(
                                shape,
                                "drawShape",
                                canvas,
                                x.toFloat(),
                                y.toFloat(),
                                radius.toFloat(),
                                paints.body,
                                ratio.toFloat(),
                            )
                            // Drawn after the body so it lies on top of it; the rim is drawn last,
                            // on top of both.
                            XposedHelpers.callMethod(
                                shape,
                                "drawShape",
                                canvas,
                                x.toFloat(),
                                y.toFloat(),
                                radius.toFloat(),
                                paints.reflection,
                                ratio.toFloat(),
                            )
                            XposedHelpers.callMethod(
                                shape,
                                "drawShape",
                                canvas,
                                x.toFloat(),
                                y.toFloat(),
                                radius.toFloat(),
                                paints.rim,
                                ratio.toFloat(),
                            )
                            // Skipping the original method stops the stock fill from painting over
                            // the glass. If an earlier step throws, this line is never reached and
                            // the stock method still runs.
                            resultNull()
                        }.onFailure { report("draw folder preview", it) }
                    }
                }
            }
        }.onFailure { report("hook folder preview", it) }
        runCatching {
            findClass("com.android.launcher3.folder.PreviewBackground").hook {
                injectMember {
                    method {
                        name = "drawBackgroundStroke"
                        param(Canvas::class.java)
                    }
                    beforeHook {
                        runCatching {
                            // The stock stroke is suppressed only while glass is enabled, since
                            // the glass rim replaces it; when disabled, the original runs
                            // untouched.
                            if (enabled) resultNull()
                        }.onFailure { report("skip stock folder overlay", it) }
                    }
                }
            }
        }.onFailure { report("hook stock folder overlay", it) }
    }

    /**
     * Makes fullscreen folders square, first by overriding the computed content height, then by
     * forcing the paged content's measured height to equal its width.
     */
    private fun hookSquareContainer() {
        runCatching {
            XposedBridge.hookAllMethods(
                XposedHelpers.findClass(
                    "com.android.launcher3.folder.Folder",
                    appClassLoader,
                ),
                "getContentHeight",
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                            if (!enabled) return@runCatching
                            val fullscreen = XposedHelpers.callStaticMethod(
                                XposedHelpers.findClass("com.android.launcher3.Utilities", appClassLoader),
                                "isFullscreenFolderEnabled",
                            ) == true
                            if (!fullscreen) return@runCatching
                            // The folder is taken from the first argument, not thisObject; with no
                            // arguments the stock height is kept.
                            val folder = param.args.firstOrNull() ?: return@runCatching
                            val inv = XposedHelpers.getObjectField(folder, "inv")
                            // Example: folderCellWidthPx 200, four columns and
                            // folderContentPaddingLeftRight 16 give a height of 200 × 4 + 16 × 2 =
                            // 832.
                            val columns = (XposedHelpers.callStaticMethod(
                                folder.javaClass,
                                "getFolderColumns",
                                inv,
                            ) as Number).toInt()
                            // Content height equals the content width so the folder stays square.
                            param.result = XposedHelpers.getIntField(folder, "folderCellWidthPx") * columns +
                                XposedHelpers.getIntField(folder, "folderContentPaddingLeftRight") * 2
                        }.onFailure { report("size square folder", it) }
                    }
                },
            )
        }.onFailure { report("hook square folder height", it) }
        runCatching {
            // Hooks the method declared on PagedView itself, so it runs for every PagedView
            // subclass, and the class-name check below narrows it to FolderPagedView.
            XposedBridge.hookMethod(
                XposedHelpers.findClass("com.android.launcher3.PagedView", appClassLoader)
                    .getDeclaredMethod(
                        "onMeasure",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    ),
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                            val paged = param.thisObject as? ViewGroup ?: return@runCatching
                            if (paged.javaClass.name != "com.android.launcher3.folder.FolderPagedView") {
                                return@runCatching
                            }
                            // Active only while enabled and while this view's background is a
                            // FolderDrawable created for a fullscreen container.
                            val active = enabled &&
                                (paged.background as? FolderDrawable)?.fullscreenContainer == true
                            val pagedWidth = View.MeasureSpec.getSize(param.args[0] as Int)
                            // With an unknown or zero width, nothing is changed, and the restore
                            // loop is skipped as well.
                            if (active && pagedWidth <= 0) return@runCatching
                            if (active) {
                                // The height spec is replaced with an exact spec equal to the
                                // width, so the paged content measures as a square.
                                param.args[1] = View.MeasureSpec.makeMeasureSpec(
                                    pagedWidth,
                                    View.MeasureSpec.EXACTLY,
                                )
                            }
                            // Each page is handled in its own runCatching, so one bad page does
                            // not stop the others.
                            for (pageIndex in 0 until paged.childCount) {
                                val page = paged.getChildAt(pageIndex)
                                runCatching {
                                    if (active) {
                                        // Remember the stock cell size so it can be restored when inactive.
                                        val cell = pageCells.getOrPut(page) {
                                            XposedHelpers.getIntField(
                                                page,
                                                "mFixedCellWidth",
                                            ) to XposedHelpers.getIntField(
                                                page,
                                                "mFixedCellHeight",
                                            )
                                        }
                                        val rows = XposedHelpers.getIntField(page, "mCountY")
                                        val border = XposedHelpers.getObjectField(
                                            page,
                                            "mBorderSpace",
                                        ) as Point
                                        val chrome = paged.paddingTop +
                                            paged.paddingBottom +
                                            page.paddingTop +
                                            page.paddingBottom
                                        // The cell height is derived from the width, the paddings
                                        // of both views, the row count and the vertical border
                                        // space.
                                        val height = FolderGlassPolicy.squareCellHeight(
                                            pagedWidth,
                                            chrome,
                                            rows,
                                            border.y,
                                        )
                                        // A non-positive height leaves the page's current cell
                                        // size as it is.
                                        if (height > 0) {
                                            XposedHelpers.callMethod(
                                                page,
                                                "setCellDimensions",
                                                cell.first,
                                                height,
                                            )
                                        }
                                    } else {
                                        // Restores the saved size once and removes the entry.
                                        // Pages that were never adjusted have no entry and are
                                        // left alone.
                                        pageCells.remove(page)?.let {
                                            XposedHelpers.callMethod(
                                                page,
                                                "setCellDimensions",
                                                it.first,
                                                it.second,
                                            )
                                        }
                                    }
                                }.onFailure { report("fit square folder grid", it) }
                            }
                        }.onFailure { report("measure square folder content", it) }
                    }
                },
            )
        }.onFailure { report("hook square folder measurement", it) }
    }

    /**
     * Scales the window blur for folder-related blur updates by the configured blur percentage.
     */
    private fun hookNativeFolderBlur() {
        runCatching {
            val overlayClass = XposedHelpers.findClass(
                "com.android.launcher3.AbstractFloatingView",
                appClassLoader,
            )
            findClass("com.android.launcher3.folder.Folder").hook {
                injectMember {
                    method { name = "updateWindowForBlurs" }.all()
                    beforeHook {
                        runCatching {
                            // Only the three-argument form of updateWindowForBlurs is handled;
                            // other overloads pass through unchanged.
                            if (args.size != 3) return@runCatching
                            val alpha = args[2] as? Float ?: return@runCatching
                            // A progress of exactly zero is never rescaled, so a fully closed blur
                            // stays closed.
                            if (alpha == 0f) return@runCatching
                            val ownerView = args[0] ?: return@runCatching
                            val openTarget = args[1] ?: return@runCatching
                            val owner = ownerView.javaClass.name
                            val ownerIsFolderPopup =
                                owner.startsWith("com.android.launcher3.folder.")
                            // The owner also counts when it is the target itself and
                            // getTopOpenViewWithType, called with type argument 1, finds an open
                            // view.
                            val targetIsOpenFolder = ownerView === openTarget &&
                                XposedHelpers.callStaticMethod(
                                    overlayClass,
                                    "getTopOpenViewWithType",
                                    openTarget,
                                    1,
                                ) != null
                            // Scale the blur only for folder-owned blur updates.
                            if (ownerIsFolderPopup || targetIsOpenFolder) {
                                // The blur progress argument is replaced with the policy result,
                                // so the original method applies the scaled value.
                                args[2] = FolderGlassPolicy.blurProgress(
                                    alpha,
                                    blurPercent(),
                                )
                            }
                        }.onFailure { report("scale open-folder blur", it) }
                    }
                }
            }
        }.onFailure { report("hook open-folder blur", it) }
    }

    private class FolderDrawable(
        view: View,
        private val original: GradientDrawable,
        val fullscreenContainer: Boolean = false,
    ) : GradientDrawable() {
        /**
         * Held weakly so the drawable does not keep its view alive; once the view is collected,
         * draw paints nothing.
         */
        private val host = WeakReference(view)
        private var surface: Drawable? = null
        /**
         * Night mode, radius and shared-backdrop flag from the last surface build, compared on
         * each draw to decide whether to rebuild.
         */
        private var night: Boolean? = null
        private var radius = -1f
        private var sharedBackdrop = false
        private val surfaceBounds = Rect()
        /**
         * Alpha of the stock fill colour, captured once at construction; with no colour, white
         * gives 255.
         */
        private val stockFillAlpha = Color.alpha(original.color?.defaultColor ?: Color.WHITE)

        /**
         * Copies the original's corner radius, colour, alpha and bounds, so this drawable starts
         * out looking like the stock one to any code that reads them.
         */
        init {
            cornerRadius = original.cornerRadius
            color = original.color ?: ColorStateList.valueOf(Color.WHITE)
            alpha = original.alpha
            bounds = original.bounds
        }

        override fun draw(canvas: Canvas) {
            runCatching {
                // When disabled, the original draws with this drawable's current bounds and alpha,
                // so changes made to the wrapper still apply.
                if (!enabled) {
                    original.bounds = bounds
                    original.alpha = alpha
                    original.draw(canvas)
                    return
                }
                val view = host.get() ?: return
                val dark = LauncherGlassSurface.isNight(view)
                // Fullscreen containers take the card radius from LiquidGlassSurface; the others
                // keep the copied corner radius.
                val currentRadius = if (fullscreenContainer) {
                    LiquidGlassSurface.cardRadius(view, false)
                } else {
                    cornerRadius
                }
                // A blur percentage of zero turns the shared backdrop off.
                val backdrop = blurPercent() > 0
                // Rebuild the glass surface only when its inputs change.
                if (surface == null || night != dark || radius != currentRadius || sharedBackdrop != backdrop) {
                    surface = LiquidGlassSurface.create(
                        view,
                        currentRadius,
                        blurAvailable = false,
                        keyguard = false,
                        night = dark,
                        sharedBackdrop = backdrop,
                    ) { report("create folder container", it) }
                    night = dark
                    radius = currentRadius
                    sharedBackdrop = backdrop
                }
                // Inside run, bounds and alpha refer to the surface, so this drawable's own values
                // are reached through this@FolderDrawable.
                surface?.run {
                    updateSurfaceBounds()
                    bounds = surfaceBounds
                    // Opacity is derived from container mode, this drawable's alpha, the current
                    // fill alpha and the stock fill alpha captured earlier.
                    alpha = FolderGlassPolicy.containerOpacity(
                        fullscreenContainer,
                        this@FolderDrawable.alpha,
                        Color.alpha(this@FolderDrawable.color?.defaultColor ?: Color.WHITE),
                        stockFillAlpha,
                    )
                    draw(canvas)
                }
            }.onFailure {
                // On failure the original is drawn with the current bounds; its alpha is not
                // synced on this path.
                report("draw folder", it)
                original.bounds = bounds
                original.draw(canvas)
            }
        }

        /**
         * Only fullscreen glass containers get a custom rounded outline, matching the square
         * surface and the card radius; all other cases keep the stock outline.
         */
        override fun getOutline(outline: Outline) {
            runCatching {
                if (!enabled || !fullscreenContainer) {
                    super.getOutline(outline)
                    return
                }
                updateSurfaceBounds()
                val view = host.get() ?: return
                outline.setRoundRect(
                    surfaceBounds,
                    LiquidGlassSurface.cardRadius(view, false),
                )
            }.onFailure {
                report("outline square folder", it)
                super.getOutline(outline)
            }
        }

        /**
         * Copies bounds into surfaceBounds. For fullscreen containers it then trims the right and
         * bottom edges so the surface is a square of the policy's side, anchored at the top-left
         * corner.
         */
        private fun updateSurfaceBounds() {
            surfaceBounds.set(bounds)
            if (!fullscreenContainer) return
            val side = FolderGlassPolicy.containerSide(bounds.width(), bounds.height())
            surfaceBounds.right = surfaceBounds.left + side
            surfaceBounds.bottom = surfaceBounds.top + side
        }
    }

    /**
     * Holds the three paints for the preview glass layers, with shaders built for the current
     * preview geometry.
     */
    private class PreviewPaints {
        val body = Paint(Paint.ANTI_ALIAS_FLAG)
        val reflection = Paint(Paint.ANTI_ALIAS_FLAG)
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        /**
         * Inputs of the last shader build; null until the first update, so the first call always
         * builds.
         */
        private var geometry: List<Any>? = null

        fun update(
            x: Float,
            y: Float,
            radius: Float,
            ratio: Float,
            host: View,
        ) {
            val night = LauncherGlassSurface.isNight(host)
            val density = host.resources.displayMetrics.density
            val next = listOf(x, y, radius, ratio, night, density)
            // Lists compare element by element, so identical position, size, ratio, night mode and
            // density skip rebuilding the shaders.
            if (geometry == next) return
            geometry = next
            // A vertical gradient over the shape's height. For example, y 10, radius 60 and ratio
            // 1 run it from 10 to 130.
            body.shader = LinearGradient(
                x,
                y,
                x,
                y + radius * 2 * ratio,
                LauncherGlassPalette.bodyColors(night),
                null,
                Shader.TileMode.CLAMP,
            )
            // A diagonal gradient across the shape, with its middle colour stop at 48 percent.
            reflection.shader = LinearGradient(
                x,
                y,
                x + radius * 2,
                y + radius * 2 * ratio,
                LauncherGlassPalette.reflectionColors(night),
                floatArrayOf(0f, 0.48f, 1f),
                Shader.TileMode.CLAMP,
            )
            // About 0.9 dp, never below 1 px. Density 1 gives 0.9, which is raised to 1, and
            // density 3 gives 2.7.
            rim.strokeWidth = (0.9f * density).coerceAtLeast(1f)
            rim.shader = LinearGradient(
                x,
                y,
                x + radius * 2,
                y + radius * 2 * ratio,
                LauncherGlassPalette.rimColors(),
                floatArrayOf(0f, 0.35f, 0.65f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
    }

    /**
     * The same preference feeds the blur scaling and the shared-backdrop switch in FolderDrawable;
     * it defaults to 100.
     */
    private fun blurPercent(): Int =
        HookConfig.safeGetInt(
            modulePrefs,
            "cc_background_blur_percent",
            100,
        )

    /**
     * Drops repeat errors from the same stage, so a hook that fails on every frame logs only once.
     */
    private fun report(stage: String, error: Throwable) {
        if (reported.add(stage)) {
            ErrorLogger.log("AltaRexGlass", stage, error)
        }
    }
}
