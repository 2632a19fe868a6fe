/*
 * Hooks two status bar view classes so that, after their layout-related methods run, VoLTE views
 * are hidden through IconSlotHook and horizontal padding is adjusted. Both actions depend on
 * module preferences that are read again on every hook call, so a changed setting applies the next
 * time the method runs. PhoneStatusBarView gets a minimum side padding and its start and end icon
 * containers are nudged inward. CliStatusbarLinearLayout gets fixed side padding both at inflation
 * and after density or font scale changes.
 */
package com.altarex.mod.hooks

import android.view.View
import android.widget.FrameLayout
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker

/**
 * Adds custom status bar padding and hides VoLTE views on PhoneStatusBarView and CliStatusbarLinearLayout.
 */
object PaddingHook : YukiBaseHooker() {

    /**
     * The newer "sb_" key wins; if it is absent, the legacy "pref_" key is used, and the default
     * is true.
     */
    private fun isHideVolte(): Boolean = 
        modulePrefs.getBoolean("sb_hide_volte", modulePrefs.getBoolean("pref_hide_volte", true))

    private fun isEnablePadding(): Boolean = 
        modulePrefs.getBoolean("sb_enable_custom_padding", modulePrefs.getBoolean("pref_enable_custom_padding", true))

    override fun onHook() {
        // Hook PhoneStatusBarView — add custom padding + hide VoLTE views
        findClass("com.android.systemui.statusbar.phone.PhoneStatusBarView").hook {
            injectMember {
                method {
                    name = "updateSafeInsets"
                    emptyParam()
                }
                afterHook {
                    // If the instance is not a FrameLayout, neither the VoLTE hiding nor the
                    // padding runs.
                    val view = instance as? FrameLayout ?: return@afterHook

                    if (isHideVolte()) IconSlotHook.hideVolteViews(view)

                    if (!isEnablePadding()) return@afterHook

                    val targetLeft = 16
                    val targetRight = 16
                    val targetTop = view.paddingTop
                    val targetBottom = view.paddingBottom

                    // This acts as a floor, not an override: an existing left padding of 24 stays
                    // 24, while 4 becomes 16.
                    val left = view.paddingLeft.coerceAtLeast(targetLeft)
                    val right = view.paddingRight.coerceAtLeast(targetRight)

                    view.setPadding(left, targetTop, right, targetBottom)

                    val ctx = view.context
                    // The id is looked up by name on each call; a result of 0 means the resource
                    // is not found, and that container is skipped.
                    val endIconsId = ctx.resources.getIdentifier(
                        "status_bar_end_side_container", "id", ctx.packageName
                    )
                    if (endIconsId != 0) {
                        val endIconsView = view.findViewById<View>(endIconsId)
                        endIconsView?.setPadding(endIconsView.paddingLeft, endIconsView.paddingTop, 8, endIconsView.paddingBottom)
                    }

                    val startIconsId = ctx.resources.getIdentifier(
                        "status_bar_start_side_container", "id", ctx.packageName
                    )
                    if (startIconsId != 0) {
                        val startIconsView = view.findViewById<View>(startIconsId)
                        startIconsView?.setPadding(8, startIconsView.paddingTop, startIconsView.paddingRight, startIconsView.paddingBottom)
                    }
                }
            }
        }

        // Hook CliStatusbarLinearLayout
        findClass("com.motorola.systemui.cli.statusbar.CliStatusbarLinearLayout").hook {
            // Hook onCliDensityOrFontScaleChanged
            injectMember {
                method {
                    name = "onCliDensityOrFontScaleChanged"
                    emptyParam()
                }
                afterHook {
                    // VoLTE hiding comes before the padding check, so turning padding off does not
                    // stop the hiding.
                    if (isHideVolte()) {
                        (instance as? View)?.let { IconSlotHook.hideVolteViews(it) }
                    }
                    
                    if (!isEnablePadding()) return@afterHook
                    val v = instance as? View ?: return@afterHook
                    // Unlike PhoneStatusBarView, this overwrites the side padding with 12 instead
                    // of keeping a larger existing value.
                    v.setPadding(12, v.paddingTop, 12, v.paddingBottom)
                }
            }

            // Hook onFinishInflate
            injectMember {
                method {
                    name = "onFinishInflate"
                    emptyParam()
                }
                afterHook {
                    if (isHideVolte()) {
                        (instance as? View)?.let { IconSlotHook.hideVolteViews(it) }
                    }
                    
                    if (!isEnablePadding()) return@afterHook
                    val v = instance as? View ?: return@afterHook
                    v.setPadding(12, v.paddingTop, 12, v.paddingBottom)
                }
            }
        }
    }
}
