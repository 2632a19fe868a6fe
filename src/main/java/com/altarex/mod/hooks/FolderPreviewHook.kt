/*
 * Hooks three launcher folder classes so that, while the "folder_preview_3x3" preference is on,
 * closed folder icons preview up to nine items in a 3×3 grid and opened folders that are not big
 * use a 4×4 grid with 16 items per page. The preview count and membership hooks decide which items
 * are drawn. The draw hook temporarily sets the folder info's spans to 2×2 and flags the current
 * thread. While that flag is set, the drawPreviewItem hook moves and resizes each item into its
 * 3×3 cell, and draw's afterHook then restores the spans and clears the flag. Each class is hooked
 * inside its own runCatching, so a missing class or method only logs a warning.
 */
package com.altarex.mod.hooks

import android.content.Context
import android.graphics.PointF
import android.util.Log
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.type.java.BooleanType
import com.torsazo.yukihookapi.hook.type.java.FloatType
import com.torsazo.yukihookapi.hook.type.java.IntType
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XposedHelpers

/**
 * Shows a 3×3 preview on closed launcher folders and grows opened folders to 4×4.
 */
object FolderPreviewHook : YukiBaseHooker() {
    private const val TAG = "AltaRexMod"
    private const val PREVIEW_MARGIN_DP = 4.5f
    private const val PREVIEW_GAP_DP = 3f

    /**
     * These ThreadLocals carry state from draw's beforeHook to the drawPreviewItem calls and the
     * afterHook on the same thread; savedDrawSpans holds [spanX, spanY].
     */
    private val savedDrawInfo = ThreadLocal<Any>()
    private val savedDrawSpans = ThreadLocal<IntArray>()
    private val forced3x3Preview = ThreadLocal<Boolean>()

    /**
     * Read on every hook call, so a preference change takes effect on the next call; a missing
     * value counts as off.
     */
    private fun is3x3(): Boolean = HookConfig.safeGetBoolean(modulePrefs, "folder_preview_3x3", false)

    override fun onHook() {
        runCatching {
            findClass("com.android.launcher3.folder.ClippedFolderIconLayoutRule").hook {
                injectMember {
                    method {
                        name = "getMaxNumItemsInPreview"
                        param(BooleanType)
                    }
                    beforeHook {
                        runCatching {
                            // Setting result in a beforeHook skips the original method, so the
                            // Boolean argument is ignored whenever the preference is on.
                            if (is3x3()) result = 9
                        }
                    }
                }
            }
        }.onFailure { Log.w(TAG, "Could not hook ClippedFolderIconLayoutRule", it) }

        runCatching {
            findClass("com.android.launcher3.folder.FolderGridOrganizer").hook {
                injectMember {
                    method {
                        name = "isItemInPreview"
                        param(IntType, IntType)
                    }
                    beforeHook {
                        runCatching {
                            // args(1) is the second int parameter, taken as the item's rank; ranks
                            // 0 to 8 are forced into the preview and any other rank falls through
                            // to the original logic.
                            if (is3x3() && args(1).int_() < 9) result = true
                        }
                    }
                }

                injectMember {
                    method {
                        name = "setContentSize"
                        param(IntType)
                    }
                    afterHook {
                        runCatching {
                            // This runs after the original setContentSize has set the grid fields,
                            // so these writes override them. If the mBigFolder field cannot be
                            // read, the folder is treated as not big and still gets the 4×4
                            // layout.
                            if (is3x3()) {
                                val organizer = instance<Any>()
                                val bigFolder = runCatching {
                                    XposedHelpers.getBooleanField(organizer, "mBigFolder")
                                }.getOrDefault(false)
                                if (!bigFolder) {
                                    XposedHelpers.setIntField(organizer, "mMaxCountX", 4)
                                    XposedHelpers.setIntField(organizer, "mMaxCountY", 4)
                                    XposedHelpers.setIntField(organizer, "mCountX", 4)
                                    XposedHelpers.setIntField(organizer, "mCountY", 4)
                                    XposedHelpers.setIntField(organizer, "mMaxItemsPerPage", 16)
                                }
                            }
                        }
                    }
                }
            }
        }.onFailure { Log.w(TAG, "Could not hook FolderGridOrganizer", it) }

        runCatching {
            findClass("com.android.launcher3.folder.PreviewItemManager").hook {
                injectMember {
                    method { name = "draw"; param("android.graphics.Canvas") }
                    beforeHook {
                        runCatching {
                            if (!is3x3()) return@runCatching
                            val icon = runCatching {
                                XposedHelpers.getObjectField(instance<Any>(), "mIcon")
                            }.getOrNull() ?: return@runCatching
                            val info = runCatching {
                                XposedHelpers.getObjectField(icon, "mInfo")
                            }.getOrNull() ?: return@runCatching
                            val spanX = runCatching { XposedHelpers.getIntField(info, "spanX") }.getOrDefault(1)
                            val spanY = runCatching { XposedHelpers.getIntField(info, "spanY") }.getOrDefault(1)
                            // Items that already span 2 in either direction are drawn unchanged;
                            // only the other items get the forced 2×2 span.
                            if (spanX == 2 || spanY == 2) return@runCatching
                            // Force a 2×2 span while drawing; the original spans are restored in afterHook
                            savedDrawInfo.set(info)
                            savedDrawSpans.set(intArrayOf(spanX, spanY))
                            forced3x3Preview.set(true)
                            XposedHelpers.setIntField(info, "spanX", 2)
                            XposedHelpers.setIntField(info, "spanY", 2)
                        }
                    }
                    afterHook {
                        try {
                            // If the beforeHook returned early, nothing was saved and no spans are
                            // restored, but the finally block still clears every ThreadLocal so no
                            // stale state leaks into the next draw.
                            val info = savedDrawInfo.get() ?: return@afterHook
                            val saved = savedDrawSpans.get() ?: return@afterHook
                            runCatching {
                                XposedHelpers.setIntField(info, "spanX", saved[0])
                                XposedHelpers.setIntField(info, "spanY", saved[1])
                            }
                        } finally {
                            forced3x3Preview.remove()
                            savedDrawInfo.remove()
                            savedDrawSpans.remove()
                        }
                    }
                }

                injectMember {
                    method {
                        name = "drawPreviewItem"
                        param(
                            "android.graphics.Canvas",
                            "com.android.launcher3.folder.PreviewItemDrawingParams",
                            "android.graphics.PointF",
                            BooleanType,
                            "android.graphics.Path",
                            IntType,
                            FloatType,
                        )
                    }
                    beforeHook {
                        runCatching {
                            // Acts only during a draw on this thread that actually forced the
                            // spans.
                            if (forced3x3Preview.get() != true) return@runCatching
                            val containerSize = args(6).float_()
                            val context = runCatching {
                                XposedHelpers.getObjectField(instance<Any>(), "mContext") as Context
                            }.getOrNull()
                            // Without a Context, density falls back to 1, so the dp constants are
                            // used as raw pixels.
                            val density = context?.resources?.displayMetrics?.density ?: 1f
                            // Place the item at its cell of a 3×3 grid inside the preview
                            val extraGap = PREVIEW_GAP_DP * density
                            // Example with containerSize 20 and density 2: effectiveSize is 60,
                            // margin is 9 and gap is 6, so cellSize is (60−18−12)/3 = 10 and
                            // scaledTransX is (60−30)/4 = 7.5. When containerSize is too small,
                            // cellSize is 0 or less and the item is left as the original code
                            // draws it.
                            val effectiveSize = containerSize * 3f
                            val margin = PREVIEW_MARGIN_DP * density
                            val gap = PREVIEW_GAP_DP * density
                            val cellSize = (effectiveSize - margin * 2f - gap * 2f) / 3f
                            if (cellSize <= 0f) return@runCatching
                            val scaledTransX = (effectiveSize - 3f * cellSize) / 4f
                            // args(5) is the item index, mapped to a row-major cell: index 4 gives
                            // col 1 and row 1. Continuing the example above, that yields an x
                            // offset of 9−9+6 = 6 and a y offset of 9−7.5+1×(6−7.5) = 0.
                            val col = args(5).int_() % 3
                            val row = args(5).int_() / 3
                            val previewTransX = margin - (extraGap * 1.5f) + col * gap
                            val previewTransY = margin - scaledTransX + row * (gap - scaledTransX)
                            (args(2).any<Any>() as? PointF)?.let { original ->
                                args[2] = PointF(original.x + previewTransX, original.y + previewTransY)
                            }
                            // Replaces the float size argument, so with the numbers above each
                            // item is drawn at 10+6 = 16.
                            args[6] = cellSize + extraGap
                        }
                    }
                }
            }
        }.onFailure { Log.w(TAG, "Could not hook PreviewItemManager", it) }

        // Logged after all three attempts, including when some of them failed and only logged
        // warnings.
        Log.i(TAG, "Folder hooks installed: 3x3 launcher preview, 4x4 opened content")
    }
}
