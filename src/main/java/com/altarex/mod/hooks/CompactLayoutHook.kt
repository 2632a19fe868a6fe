/*
 * Hooks a ViewGroup's measure and layout passes and hands the sizing to a
 * CompactControlCenterLayout, with each hook instance bound to one method name. Any exception is
 * caught and passed to recover, labelled with the phase that failed.
 */
package com.altarex.mod.hooks

import android.view.ViewGroup

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

/** Delegates compact-mode layout sizing and positioning to [CompactControlCenterLayout]. */
internal class CompactLayoutHook(
    private val name: String,
    private val layout: CompactControlCenterLayout
) : XC_MethodHook() {

    override fun beforeHookedMethod(param: MethodHookParam) {
        runCatching {
            when (name) {
                "onMeasure" -> {
                    val root = param.thisObject as? ViewGroup ?: return
                    // When compact mode is off, the State stored on the view as an additional
                    // field is restored if it is present. A missing value, or one of another type,
                    // does nothing.
                    if (!CompactControlCenterLayout.enabled()) {
                        (XposedHelpers.getAdditionalInstanceField(
                            root,
                            "motorolaTweak.compactControlCenter"
                        ) as? CompactControlCenterLayout.State)?.let { layout.restore(root, it) }
                    } else {
                        // If prepare returns null, the dimensions are left unchanged.
                        layout.prepare(root)?.let { layout.applyDimensions(root, it) }
                    }
                }
            }
        }.onFailure {
            layout.recover(param.thisObject, "Preparing compact layout", it)
        }
    }

    override fun afterHookedMethod(param: MethodHookParam) {
        runCatching {
            if (!CompactControlCenterLayout.enabled()) return
            val root = param.thisObject as? ViewGroup ?: return
            val state = layout.prepare(root) ?: return
            layout.applyDimensions(root, state)
            // Only the onLayout hook positions children, and only after the dimensions are
            // applied. The other hooked methods just get the dimensions.
            if (name == "onLayout") layout.layout(root, state)
        }.onFailure {
            layout.recover(param.thisObject, "Applying compact layout", it)
        }
    }
}
