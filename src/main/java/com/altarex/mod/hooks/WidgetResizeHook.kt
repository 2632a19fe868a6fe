/*
 * Hooks the launcher's widget resize frame so that, after it finishes setupForWidget, a widget
 * that is not stacked can be resized anywhere from one cell to the whole grid. The patch reads the
 * preference, the widget view, its stack state and the cell layout's column and row counts, then
 * writes spans, resize flags and handle visibility back into the frame. Any lookup that fails or
 * returns the wrong type quietly ends that call. A failure to install the hook is logged as a
 * warning and does not propagate.
 */
package com.altarex.mod.hooks

import android.util.Log
import android.view.View

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.HookConfig

import de.robv.android.xposed.XposedHelpers

/**
 * Removes the widget resize frame's span limits.
 * - Sets min/max spans from 1 cell up to the full grid
 * - Enables horizontal and vertical resizing
 * - Forces all drag handles to VISIBLE
 */
object WidgetResizeHook : YukiBaseHooker() {
    private const val TAG = "AltaRexMod"

    /**
     * Called on every setupForWidget, so the flag is read again each time a resize frame is set
     * up; true is passed as the default.
     */
    private fun getEnabled(): Boolean {
        return HookConfig.safeGetBoolean(modulePrefs, "widget_free_resize", true)
    }

    override fun onHook() {
        try {
            findClass("com.android.launcher3.AppWidgetResizeFrame").hook {
                // Hook setupForWidget to configure resize limits
                injectMember {
                    // Matches only by name and a count of three parameters, not by parameter
                    // types.
                    method {
                        name = "setupForWidget"
                        paramCount = 3
                    }
                    // Runs after the original method, so these writes replace the limits it
                    // computed.
                    afterHook {
                        runCatching {
                            if (!getEnabled()) return@runCatching
                            val inst = instance
                            // A missing field ends this call without changing the frame.
                            val widgetView = runCatching { XposedHelpers.getObjectField(inst, "mWidgetView") }.getOrNull() ?: return@runCatching
                            // Only modify for free-resize (non-stack) widgets
                            val isInStack = runCatching {
                                // A missing method or a non-Boolean result is treated as not
                                // stacked, so the limits are still removed.
                                XposedHelpers.callMethod(widgetView, "isInStack") as? Boolean
                            }.getOrNull() ?: false
                            if (isInStack) return@runCatching

                            val cellLayout = runCatching { XposedHelpers.getObjectField(inst, "mCellLayout") }.getOrNull() ?: return@runCatching
                            // Either count missing or not an Int aborts before any field is
                            // written, so spans are never only partly changed.
                            val countX = runCatching { XposedHelpers.callMethod(cellLayout, "getCountX") as? Int }.getOrNull() ?: return@runCatching
                            val countY = runCatching { XposedHelpers.callMethod(cellLayout, "getCountY") as? Int }.getOrNull() ?: return@runCatching

                            // Set min 1 cell, max full grid
                            XposedHelpers.setIntField(inst, "mMinHSpan", 1)
                            // The maximum spans equal the grid size, so a 5x5 grid allows widths
                            // and heights of 1 through 5.
                            XposedHelpers.setIntField(inst, "mMaxHSpan", countX)
                            XposedHelpers.setIntField(inst, "mMinVSpan", 1)
                            XposedHelpers.setIntField(inst, "mMaxVSpan", countY)

                            // Enables drag handles for both dimensions
                            XposedHelpers.setBooleanField(inst, "mHorizontalResizeActive", true)
                            XposedHelpers.setBooleanField(inst, "mVerticalResizeActive", true)

                            // Force all drag handles visible
                            val handles = runCatching {
                                // If the field is absent or not an array, nothing is shown;
                                // entries that are not Views are skipped.
                                XposedHelpers.getObjectField(inst, "mDragHandles") as? Array<*>
                            }.getOrNull()
                            handles?.forEach { h -> (h as? View)?.visibility = View.VISIBLE }

                            Log.i(TAG, "Widget resize limits removed: ${countX}x${countY}")
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Also catches a failure in findClass, such as when the resize frame class is absent
            // from this process.
            Log.w(TAG, "Could not hook AppWidgetResizeFrame", t)
        }
    }
}
