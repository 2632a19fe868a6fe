/*
 * Forces the SystemUI status bar clock to show seconds while the preference is on. Three hooks on
 * the Clock class set its mShowSeconds field to true: after the view attaches, before
 * updateShowSeconds runs and before getSmallTime builds the text.
 */
package com.altarex.mod.hooks

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.factory.current

/**
 * Hooks SystemUI Clock to show seconds when "Always show seconds" is on.
 * Recalculates in onAttachedToWindow so the field and updateClock are ready when refreshed.
 */
object ClockHook : YukiBaseHooker() {

    /**
     * Reads sb_show_seconds, falls back to pref_show_seconds, and defaults to true when neither
     * key is set.
     */
    private fun isShowSeconds(): Boolean =
        modulePrefs.getBoolean("sb_show_seconds", modulePrefs.getBoolean("pref_show_seconds", true))

    override fun onHook() {
        // Checked once at hook time, so if the preference is off here, no Clock hooks are
        // installed for this load.
        if (!isShowSeconds()) return
        findClass("com.android.systemui.statusbar.policy.Clock").hook {
            injectMember {
                method {
                    name = "onAttachedToWindow"
                    emptyParam()
                }
                afterHook {
                    // Checked again on each call, so turning the preference off stops the forcing
                    // without removing the hooks.
                    if (!isShowSeconds()) return@afterHook
                    val clock = instance ?: return@afterHook
                    clock.current {
                        // The field is set first so that updateShowSeconds and updateClock, called
                        // next in that order, run with seconds enabled and the clock redraws.
                        field { name = "mShowSeconds" }.set(true)
                        method { name = "updateShowSeconds" }.call()
                        method { name = "updateClock" }.call()
                    }
                }
            }
            injectMember {
                method {
                    name = "updateShowSeconds"
                    emptyParam()
                }
                beforeHook {
                    if (!isShowSeconds()) return@beforeHook
                    val clock = instance ?: return@beforeHook
                    clock.current {
                        field { name = "mShowSeconds" }.set(true)
                    }
                }
            }
            injectMember {
                method {
                    name = "getSmallTime"
                    emptyParam()
                }
                beforeHook {
                    // Set before getSmallTime runs so the text it builds sees mShowSeconds as
                    // true.
                    if (!isShowSeconds()) return@beforeHook
                    val clock = instance ?: return@beforeHook
                    clock.current {
                        field { name = "mShowSeconds" }.set(true)
                    }
                }
            }
        }
    }
}
