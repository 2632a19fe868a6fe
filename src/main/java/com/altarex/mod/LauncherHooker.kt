package com.altarex.mod

import android.content.Context
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.Log
import android.view.View

import com.torsazo.kavaref.KavaRef.Companion.resolve
import com.torsazo.yukihookapi.hook.param.PackageParam
import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge

import de.robv.android.xposed.XposedHelpers

import java.lang.reflect.Field

object LauncherHooker {

    private const val TAG = "AltaRexMod"
    const val TARGET_PACKAGE = "com.motorola.launcher3"

    private const val CLASS_INVARIANT_DEVICE_PROFILE =
        "com.android.launcher3.InvariantDeviceProfile"
    private const val CLASS_DEVICE_PROFILE =
        "com.android.launcher3.DeviceProfile"
    private const val CLASS_BUBBLE_TEXT_VIEW =
        "com.android.launcher3.BubbleTextView"
    private const val CLASS_BASE_ICON_FACTORY =
        "com.android.launcher3.icons.BaseIconFactory"
    private const val CLASS_ICON_OPTIONS =
        "com.android.launcher3.icons.BaseIconFactory\$IconOptions"

    /**
     * Each hook catches its own failures, so one missing class or method does not stop the others
     * from installing.
     */
    fun install(packageParam: PackageParam, prefs: YukiHookPrefsBridge?) {
        packageParam.hookAppLabels(prefs)
        packageParam.hookWorkspaceGrid(prefs)
        packageParam.hookDeviceProfile(prefs)
        packageParam.hookSquareGridCells(prefs)
        packageParam.hookIconShape(prefs)
    }

    // Hide app names / labels
    private fun PackageParam.hookAppLabels(prefs: YukiHookPrefsBridge?) {
        try {
            val cls = loadClass(this, CLASS_BUBBLE_TEXT_VIEW)
            cls.resolve()
                .method {
                    name = "setTextVisibility"
                    parameters(Boolean::class)
                }
                .first()
                .hook {
                    before {
                        try {
                            // The preference is read on every call. When it is false, the caller's
                            // argument passes through unchanged.
                            if (HookConfig.safeGetBoolean(prefs, "hide_labels", false)) {
                                args[0] = false
                            }
                        } catch (t: Throwable) {
                            Log.w(TAG, "Failed to apply hide_labels", t)
                        }
                    }
                }
            Log.i(TAG, "Hooked BubbleTextView.setTextVisibility")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to hook BubbleTextView.setTextVisibility", e)
        }
    }

    // Grid size — InvariantDeviceProfile(Context)
    private fun PackageParam.hookWorkspaceGrid(prefs: YukiHookPrefsBridge?) {
        try {
            val cls = loadClass(this, CLASS_INVARIANT_DEVICE_PROFILE)
            cls.resolve()
                .constructor {
                    parameters(Context::class)
                }
                .first()
                .hook {
                    after {
                        try {
                            // A null instance throws here and is caught below, leaving the grid as
                            // the launcher built it.
                            val inv = instance!!
                            val columns = readGridValue(prefs, "grid_columns", 6)
                            val rows = readGridValue(prefs, "grid_rows", 6)
                            val dockIcons = readGridValue(prefs, "dock_icons", 6)

                            inv.setIntField("numColumns", columns)
                            inv.setIntField("numRows", rows)
                            inv.setIntField("numShownHotseatIcons", dockIcons)
                            // numHotseatIcons may not exist. A missing field is ignored, while the
                            // other fields are still set.
                            try {
                                inv.setIntField("numHotseatIcons", dockIcons)
                            } catch (_: Throwable) {}
                            try {
                                // numDatabaseHotseatIcons is only ever raised, never lowered, when
                                // fewer dock icons are chosen.
                                if (inv.getIntField("numDatabaseHotseatIcons") < dockIcons) {
                                    inv.setIntField("numDatabaseHotseatIcons", dockIcons)
                                }
                            } catch (_: Throwable) {}

                            Log.i(TAG, "Grid applied: ${columns}x${rows}, dock=$dockIcons (idp hotseat shown=${inv.getIntField("numShownHotseatIcons")}, total=${inv.getIntField("numHotseatIcons")}, db=${inv.getIntField("numDatabaseHotseatIcons")})")
                        } catch (t: Throwable) {
                            Log.w(TAG, "Failed to apply grid override", t)
                        }
                    }
                }
            Log.i(TAG, "Hooked InvariantDeviceProfile(Context)")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to hook InvariantDeviceProfile(Context)", e)
        }
    }

    private fun PackageParam.hookDeviceProfile(prefs: YukiHookPrefsBridge?) {
        try {
            val cls = loadClass(this, CLASS_DEVICE_PROFILE)
            cls.resolve()
                .constructor {
                    // Matched only by having 13 parameters. The first such constructor is hooked,
                    // and its second argument is treated as the InvariantDeviceProfile.
                    parameterCount = 13
                }
                .first()
                .hook {
                    before {
                        try {
                            // The grid is written onto the InvariantDeviceProfile argument before
                            // the constructor body reads it, on top of the values set by the
                            // InvariantDeviceProfile(Context) hook.
                            if (args.size >= 2) {
                                val idp = args[1] ?: return@before
                                val columns = readGridValue(prefs, "grid_columns", 6)
                                val rows = readGridValue(prefs, "grid_rows", 6)
                                val dockIcons = readGridValue(prefs, "dock_icons", 6)
                                val oldColumns = idp.getIntField("numColumns")
                                val oldRows = idp.getIntField("numRows")
                                if (oldColumns != columns || oldRows != rows) {
                                    Log.i(TAG, "DeviceProfile before: inv=${oldColumns}x${oldRows} -> ${columns}x${rows}, dock=$dockIcons")
                                }
                                idp.setIntField("numColumns", columns)
                                idp.setIntField("numRows", rows)
                                idp.setIntField("numShownHotseatIcons", dockIcons)
                                try { idp.setIntField("numHotseatIcons", dockIcons) } catch (_: Throwable) {}
                                try {
                                    if (idp.getIntField("numDatabaseHotseatIcons") < dockIcons) {
                                        idp.setIntField("numDatabaseHotseatIcons", dockIcons)
                                    }
                                } catch (_: Throwable) {}
                            }
                        } catch (t: Throwable) {
                            Log.w(TAG, "Failed to apply grid before DeviceProfile", t)
                        }
                    }
                    after {
                        try {
                            val profile = instance!!
                            val dockIcons = readGridValue(prefs, "dock_icons", 6)
                            val oldDock = profile.getIntField("numShownHotseatIcons")
                            // The constructed DeviceProfile gets its own numShownHotseatIcons
                            // overwritten, whatever the constructor worked out.
                            profile.setIntField("numShownHotseatIcons", dockIcons)

                            val context = args.getOrNull(0) as? Context
                            if (profile.isCoverScreenProfile(context) && HookConfig.isCoverDockEnabled(prefs)) {
                                profile.optimizeCoverDeviceProfileHotseat(dockIcons)
                            }

                            // A log line is written only when the dock count actually changed.
                            if (oldDock != dockIcons) {
                                val inv = profile.javaClass.findField("inv").get(profile)
                                val invColumns = inv?.getIntField("numColumns")
                                val invRows = inv?.getIntField("numRows")
                                val shownDock = profile.getIntField("numShownHotseatIcons")
                                Log.i(TAG, "DeviceProfile after: inv=${invColumns}x${invRows}, profileDock=$shownDock")
                            }
                        } catch (t: Throwable) {
                            Log.w(TAG, "Failed to apply DeviceProfile hotseat count", t)
                        }
                    }
                }
            Log.i(TAG, "Hooked DeviceProfile(13 args) for grid and Hotseat")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to hook DeviceProfile(13 args)", e)
        }
    }

    private fun isSquareGridEnabled(prefs: YukiHookPrefsBridge?): Boolean {
        return HookConfig.safeGetBoolean(prefs, "square_grid_cells", false)
    }

    private fun PackageParam.hookSquareGridCells(prefs: YukiHookPrefsBridge?) {
        // Each runCatching group is kept separate, so a failed getCellSize hook does not stop the
        // CellLayout and container hooks from installing.
        runCatching {
            loadClass(this, CLASS_DEVICE_PROFILE).resolve()
                .method {
                    name = "getCellSize"
                    parameterCount = 4
                }
                .first()
                .hook {
                    after {
                        runCatching {
                            if (!isSquareGridEnabled(prefs)) return@after
                            // The returned Point is changed in place, not replaced, and only when
                            // the smaller side is positive.
                            val size = result as? Point ?: return@after
                            val cellSize = minOf(size.x, size.y)
                            if (cellSize > 0) size.set(cellSize, cellSize)
                        }.onFailure {
                            ErrorLogger.log(TAG, "Square grid profile size failed", it)
                        }
                    }
                }
        }.onFailure {
            ErrorLogger.log(TAG, "Could not hook square grid profile size", it)
        }

        runCatching {
            val cellLayoutClass = loadClass(this, "com.android.launcher3.CellLayout")
            val containerClass = loadClass(this, "com.android.launcher3.ShortcutAndWidgetContainer")
            val cellWidthField = cellLayoutClass.findField("mCellWidth")
            val cellHeightField = cellLayoutClass.findField("mCellHeight")
            val containerCellWidthField = containerClass.findField("mCellWidth")
            val containerCellHeightField = containerClass.findField("mCellHeight")
            val containerTypeField = containerClass.findField("mContainerType")
            val originalHeightKey = "moto_square_grid_original_height"
            val reservedPaddingKey = "moto_square_grid_padding"
            val appliedPaddingKey = "moto_square_grid_applied_padding"
            val naturalCellHeightKey = "moto_square_grid_natural_height"

            cellLayoutClass.resolve().method { name = "onMeasure"; parameters(Int::class, Int::class) }.first()
                .hook {
                    before {
                        runCatching {
                            // This runs even when square cells are off, so a base padding stored
                            // earlier is put back. Only layouts whose mContainerType is 0 are
                            // touched.
                            if (instance!!.getIntField("mContainerType") != 0) return@before
                            val layout = instance as View
                            val currentPadding = Rect(layout.paddingLeft, layout.paddingTop, layout.paddingRight, layout.paddingBottom)
                            val previousAppliedPadding = XposedHelpers.getAdditionalInstanceField(layout, appliedPaddingKey) as? Rect
                            // The stored base padding is reused only while the view still carries
                            // the padding this hook last applied. If anything else has changed the
                            // padding since then, the current padding becomes the new base, so
                            // centering offsets never pile up across measure passes.
                            val basePadding = (XposedHelpers.getAdditionalInstanceField(layout, reservedPaddingKey) as? Rect)
                                ?.takeIf { currentPadding == previousAppliedPadding }
                                ?: currentPadding
                            val adjustedPadding = Rect(basePadding)
                            if (isSquareGridEnabled(prefs)) {
                                val availableWidth = View.MeasureSpec.getSize(args[0] as Int) -
                                    basePadding.left - basePadding.right
                                val availableHeight = View.MeasureSpec.getSize(args[1] as Int) -
                                    basePadding.top - basePadding.bottom
                                val columns = layout.getIntField("mCountX")
                                val rows = layout.getIntField("mCountY")
                                val borderSpace = cellLayoutClass.findField("mBorderSpace").get(layout) as Point
                                val hasLayoutCallback = cellLayoutClass.findField("mShortcutsAndWidgetLayoutCallback").get(layout) != null
                                // Nothing is resized while mShortcutsAndWidgetLayoutCallback is
                                // set, or when either count is zero, which would otherwise divide
                                // by zero.
                                if (columns > 0 && rows > 0 && !hasLayoutCallback) {
                                    // Example: width 1000, 4 columns, border 20 gives (1000 - 60)
                                    // / 4 = 235. Height 1600, 6 rows, border 20 gives (1600 - 100)
                                    // / 6 = 250. The cell is 235 square, extraWidth is 0 and
                                    // extraHeight is 1600 - 1410 - 100 = 90.
                                    val squareSize = minOf(
                                        (availableWidth - borderSpace.x * (columns - 1)) / columns,
                                        (availableHeight - borderSpace.y * (rows - 1)) / rows
                                    )
                                    if (squareSize > 0) {
                                        val extraWidth = (availableWidth - squareSize * columns - borderSpace.x * (columns - 1))
                                            .coerceAtLeast(0)
                                        val extraHeight = (availableHeight - squareSize * rows - borderSpace.y * (rows - 1))
                                            .coerceAtLeast(0)
                                        // Center the square cells by splitting the leftover space between opposite paddings.
                                        adjustedPadding.left += extraWidth / 2
                                        // An odd leftover pixel goes to the right or bottom side.
                                        // For example, 7 splits as 3 left and 4 right.
                                        adjustedPadding.right += extraWidth - extraWidth / 2
                                        adjustedPadding.top += extraHeight / 2
                                        adjustedPadding.bottom += extraHeight - extraHeight / 2
                                        // The unsquared cell height (250 in the example above) is
                                        // kept for the container hook, which uses it to work out
                                        // how much each icon cell shrank.
                                        XposedHelpers.setAdditionalInstanceField(
                                            layout, naturalCellHeightKey,
                                            (availableHeight - borderSpace.y * (rows - 1)) / rows
                                        )
                                    }
                                }
                            }
                            // Both rects are saved on every pass. Base is the padding without
                            // centering, and applied is what the view is given, so the next pass
                            // can tell whether the padding was changed elsewhere.
                            XposedHelpers.setAdditionalInstanceField(layout, reservedPaddingKey, basePadding)
                            XposedHelpers.setAdditionalInstanceField(layout, appliedPaddingKey, adjustedPadding)
                            // The padding is only reset when it differs, so a pass that would
                            // leave it unchanged does not write it again.
                            if (currentPadding != adjustedPadding) {
                                layout.setPadding(
                                    adjustedPadding.left, adjustedPadding.top,
                                    adjustedPadding.right, adjustedPadding.bottom
                                )
                            }
                        }.onFailure { ErrorLogger.log(TAG, "Square grid padding failed", it) }
                    }
                }

            containerClass.resolve().method { name = "onMeasure"; parameters(Int::class, Int::class) }.first()
                .hook {
                    before {
                        runCatching {
                            if (!isSquareGridEnabled(prefs)) return@before
                            val container = instance as View
                            if (containerTypeField.getInt(instance) != 0) return@before
                            val layout = container.parent
                            if (layout == null || !cellLayoutClass.isInstance(layout)) return@before
                            val cellWidth = cellWidthField.getInt(layout)
                            val cellHeight = cellHeightField.getInt(layout)
                            val squareSize = minOf(cellWidth, cellHeight)
                            if (squareSize <= 0) return@before
                            // Falls back to the current cell height when the layout hook has not
                            // stored a natural height. In that case shrinkage later works out to 0
                            // or more, and is never negative.
                            val naturalHeight = XposedHelpers.getAdditionalInstanceField(layout, naturalCellHeightKey) as? Int ?: cellHeight
                            XposedHelpers.setAdditionalInstanceField(container, originalHeightKey, naturalHeight)
                            // The square size is written to both the CellLayout and its container
                            // fields, so both use the same cell size for this measure.
                            cellWidthField.setInt(layout, squareSize)
                            cellHeightField.setInt(layout, squareSize)
                            containerCellWidthField.setInt(container, squareSize)
                            containerCellHeightField.setInt(container, squareSize)
                        }.onFailure { ErrorLogger.log(TAG, "Square grid cell measure failed", it) }
                    }
                }

            val bubbleClass = loadClass(this, CLASS_BUBBLE_TEXT_VIEW)
            val folderClass = loadClass(this, "com.android.launcher3.folder.FolderIcon")
            val launcherField = containerClass.findField("mActivity")
            containerClass.resolve().method { name = "measureChild"; parameters(View::class) }.first()
                .hook {
                    after {
                        runCatching {
                            if (!isSquareGridEnabled(prefs) || containerTypeField.getInt(instance) != 0) return@after
                            val child = args[0] as? View ?: return@after
                            // Only app icons and folder icons are re-padded. Other children keep
                            // their measured layout.
                            if (!bubbleClass.isInstance(child) && !folderClass.isInstance(child)) return@after
                            val originalHeight = XposedHelpers.getAdditionalInstanceField(instance, originalHeightKey) as? Int
                                ?: return@after
                            val launcher = launcherField.get(instance) ?: return@after
                            val profile = XposedHelpers.callMethod(launcher, "getDeviceProfile") ?: return@after
                            // No change is made when the profile's cellYPaddingPx is negative.
                            if (profile.getIntField("cellYPaddingPx") < 0) return@after

                            // Example: natural height 250 and square cell 235 give a shrinkage of
                            // 15. Top padding drops by 7, clamped at 0. The child is then
                            // remeasured at its previous exact size, so only the content moves.
                            val shrinkage = (originalHeight - containerCellHeightField.getInt(instance)).coerceAtLeast(0)
                            val newTopPadding = (child.paddingTop - shrinkage / 2).coerceAtLeast(0)
                            if (newTopPadding == child.paddingTop) return@after
                            val width = child.measuredWidth
                            val height = child.measuredHeight
                            child.setPadding(child.paddingLeft, newTopPadding, child.paddingRight, child.paddingBottom)
                            child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
                        }.onFailure { ErrorLogger.log(TAG, "Square grid icon padding failed", it) }
                    }
                }
        }.onFailure {
            ErrorLogger.log(TAG, "Could not hook square grid cells", it)
        }
    }

    /**
     * Returns false for tablet or two-panel profiles, for a width of 1500 px or more, or for a
     * smallest width of 600 dp or more. It returns true only when a known width is under 1500 px
     * or a known smallest width is under 600 dp. If both are unknown (0), the result is false.
     * Unreadable fields count as false or 0.
     */
    private fun Any.isCoverScreenProfile(context: Context?): Boolean {
        return runCatching {
            val isTablet = runCatching { javaClass.findField("isTablet").getBoolean(this) }.getOrDefault(false)
            val isTwoPanels = runCatching { javaClass.findField("isTwoPanels").getBoolean(this) }.getOrDefault(false)
            if (isTablet || isTwoPanels) return false

            val pixelWidth = runCatching { getIntField("widthPx") }.getOrDefault(0)
            val availableWidth = runCatching { getIntField("availableWidthPx") }.getOrDefault(0)
            if (pixelWidth >= 1500 || availableWidth >= 1500) return false

            val smallWidthDp = context?.resources?.configuration?.smallestScreenWidthDp ?: 0
            if (smallWidthDp >= 600) return false

            (pixelWidth in 1 until 1500) || (smallWidthDp in 1 until 600)
        }.getOrDefault(false)
    }

    /**
     * With fewer than 5 dock icons, only a negative gap is raised to 0. With 5 icons the gap is
     * capped at 10 dp, and with 6 or more at 6 dp. Example: 6 icons at density 2.625 cap the gap
     * at 15 px, so a gap of 40 becomes 15. Any failure leaves the gap as it is.
     */
    private fun Any.optimizeCoverDeviceProfileHotseat(dockIcons: Int) {
        runCatching {
            val currentGap = runCatching { getIntField("hotseatBorderSpace") }.getOrDefault(0)
            if (dockIcons < 5) {
                if (currentGap < 0) setIntField("hotseatBorderSpace", 0)
                return@runCatching
            }

            val targetDp = if (dockIcons >= 6) 6f else 10f
            val density = runCatching {
                (javaClass.findField("mMetrics").get(this) as? DisplayMetrics)?.density
            }.getOrNull() ?: 2.625f
            val maxGap = (targetDp * density).toInt().coerceAtLeast(0)
            val boundedGap = currentGap.coerceIn(0, maxGap)
            if (currentGap != boundedGap) setIntField("hotseatBorderSpace", boundedGap)
        }
    }

    /**
     * The stored int and the same default are both passed to HookConfig.coerceGridValue.
     */
    private fun readGridValue(prefs: YukiHookPrefsBridge?, key: String, default: Int): Int {
        return HookConfig.coerceGridValue(
            HookConfig.safeGetInt(prefs, key, default),
            default
        )
    }

    // Icon shape — BaseIconFactory.createBadgedIconBitmap
    private fun PackageParam.hookIconShape(prefs: YukiHookPrefsBridge?) {
        try {
            val iconOptionsCls = loadClass(this, CLASS_ICON_OPTIONS)
            val baseIconFactoryCls = loadClass(this, CLASS_BASE_ICON_FACTORY)

            // Signature (Drawable, IconOptions, FloatArray, Boolean)
            baseIconFactoryCls.resolve()
                .method {
                    name = "createBadgedIconBitmap"
                    parameters(
                        Drawable::class,
                        iconOptionsCls,
                        FloatArray::class,
                        Boolean::class
                    )
                }
                .first()
                .hook {
                    before {
                        try {
                            val shape = readIconShape(prefs)
                            // SYSTEM leaves the IconOptions untouched, so the launcher's own shape
                            // is used.
                            if (shape == HookConfig.IconShape.SYSTEM) return@before

                            val options = args[1] ?: return@before
                            val newShape = buildMaskPath(shape)
                            // Replaces mShape on the IconOptions object passed in, so that object
                            // carries the new path from then on.
                            options.javaClass.findField("mShape").set(options, newShape)
                        } catch (t: Throwable) {
                            Log.w(TAG, "Failed to inject icon shape", t)
                        }
                    }
                }
            Log.i(TAG, "Hooked BaseIconFactory.createBadgedIconBitmap")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to hook BaseIconFactory.createBadgedIconBitmap", e)
        }
    }

    private fun readIconShape(prefs: YukiHookPrefsBridge?): HookConfig.IconShape {
        return HookConfig.IconShape.fromKey(
            HookConfig.safeGetString(prefs, "icon_shape", "SYSTEM")
        )
    }

    /**
     * Shapes are drawn in a 100 x 100 box centered at (50, 50). SYSTEM returns an empty path.
     */
    private fun buildMaskPath(shape: HookConfig.IconShape): Path {
        val path = Path()
        val size = 100f
        val cx = 50f
        val cy = 50f

        when (shape) {
            HookConfig.IconShape.SQUIRCLE -> {
                // Squircle approximated with four cubic curves, control points 0.3 * r from the
                // box corners, so each curve bulges out past a circle toward its corner.
                val r = size / 2f
                // With r = 50, k = 35. The curves start at the top, (50, 0), and run
                // counterclockwise through the left, bottom and right midpoints.
                val k = r - r * 0.3f
                path.moveTo(cx, cy - r)
                path.cubicTo(cx - k, cy - r, cx - r, cy - k, cx - r, cy)
                path.cubicTo(cx - r, cy + k, cx - k, cy + r, cx, cy + r)
                path.cubicTo(cx + k, cy + r, cx + r, cy + k, cx + r, cy)
                path.cubicTo(cx + r, cy - k, cx + k, cy - r, cx, cy - r)
                path.close()
            }
            HookConfig.IconShape.CIRCLE -> {
                path.addCircle(cx, cy, size / 2f, Path.Direction.CW)
            }
            HookConfig.IconShape.SQUARE -> {
                path.addRect(0f, 0f, size, size, Path.Direction.CW)
            }
            HookConfig.IconShape.DIAMOND -> {
                path.moveTo(cx, 0f)
                path.lineTo(size, cy)
                path.lineTo(cx, size)
                path.lineTo(0f, cy)
                path.close()
            }
            HookConfig.IconShape.SYSTEM -> {
                // empty path; the icon shape hook skips SYSTEM
            }
        }
        return path
    }

    // ---- helpers ----

    private fun loadClass(param: PackageParam, name: String): Class<*> {
        // Passing false for initialize means static initializers are not run when the class is
        // loaded. If appClassLoader is null, the module's own class loader is used.
        return param.appClassLoader?.let { Class.forName(name, false, it) }
            ?: Class.forName(name, false, PackageParam::class.java.classLoader)
    }

    /**
     * Searches declared fields, including private ones, from this class up through its
     * superclasses, and makes the first match accessible. The lookup is repeated on every call and
     * throws NoSuchFieldException if no class in the chain declares the field.
     */
    private fun Class<*>.findField(name: String): Field {
        var cls: Class<*>? = this
        while (cls != null) {
            val current: Class<*> = cls
            val field = runCatching { current.getDeclaredField(name) }.getOrNull()
            if (field != null) {
                field.isAccessible = true
                return field
            }
            cls = current.superclass
        }
        throw NoSuchFieldException("Field '$name' not found in ${this.name}")
    }

    private fun Any.setIntField(name: String, value: Int) {
        javaClass.findField(name).setInt(this, value)
    }

    private fun Any.getIntField(name: String): Int {
        return javaClass.findField(name).getInt(this)
    }
}
