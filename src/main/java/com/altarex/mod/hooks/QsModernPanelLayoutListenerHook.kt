/*
 * Registers the listeners once per hooked call while cc_swap_sliders is on. Each listener rechecks
 * the preference, so turning it off later stops the work without removing the listeners.
 */
package com.altarex.mod.hooks

import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

/**
 * Attaches layout-change listeners to the seek bar container and mFixedPanel
 * so that sizing is re-applied whenever they are laid out again.
 */
class QsModernPanelLayoutListenerHook : XC_MethodHook() {
    override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return
        val panel = param.thisObject as? ViewGroup ?: return

        // A missing seek bar container or mFixedPanel skips only its own listener.
        val seekBarContainer = ControlCenterHooks.getSeekBarContainer(panel)
        if (seekBarContainer != null) {
            seekBarContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return@addOnLayoutChangeListener
                // The work is posted instead of run inline, so reordering and margin changes
                // happen after the current layout pass, not during it.
                seekBarContainer.post {
                    ControlCenterHooks.reorderAndFixMargins(panel)
                    ControlCenterHooks.enforceSquareAndSliderHeights(panel)
                }
            }
        }

        val fixedPanel = XposedHelpers.getObjectField(panel, "mFixedPanel") as? View
        if (fixedPanel != null) {
            // Changes to the fixed panel only re-enforce the heights and do not reorder the
            // sliders.
            fixedPanel.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (!ControlCenterHooks.modulePrefs.getBoolean("cc_swap_sliders", true)) return@addOnLayoutChangeListener
                fixedPanel.post {
                    ControlCenterHooks.enforceSquareAndSliderHeights(panel)
                }
            }
        }
    }
}
