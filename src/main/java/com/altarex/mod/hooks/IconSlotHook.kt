/*
 * Hides VoLTE, VoWiFi, IMS, HD and similar status bar icons in SystemUI while a module preference
 * is on. Three paths are hooked. Slot visibility calls are forced to false by slot name. The IMS
 * controller's update is replaced by a hide call. Views bound by three mobile icon binders are
 * searched for matching children. Each hook reads isHideVolte when it runs, so turning the
 * preference off stops further hiding.
 */
package com.altarex.mod.hooks

import android.view.View
import android.view.ViewGroup
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.factory.current
import com.torsazo.yukihookapi.hook.type.java.BooleanType
import com.torsazo.yukihookapi.hook.type.java.StringClass

object IconSlotHook : YukiBaseHooker() {

    /**
     * Entries are matched as substrings of the lowercased slot name, not as exact names, so "call"
     * hits any slot containing it.
     */
    private val hiddenSlots = setOf(
        "volte",
        "vowifi",
        "nfc",
        "moto_dual_sim",
        "alarm_clock",
        "zen",
        "ims",
        "hd",
        "call",
        "phone_signal_ims",
        "hd_voice",
    )

    /**
     * Reads "sb_hide_volte", falls back to "pref_hide_volte" and then to true, so hiding is on
     * when neither key is set.
     */
    val isHideVolte: Boolean
        get() = modulePrefs.getBoolean("sb_hide_volte", modulePrefs.getBoolean("pref_hide_volte", true))

    override fun onHook() {
        findClass("com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl").hook {
            injectMember {
                method {
                    name = "setIconVisibility"
                    param(StringClass, BooleanType)
                }
                // For slot "VoLTE_1", the lowercased "volte_1" contains "volte", so the call
                // proceeds with false; non-matching slots pass unchanged.
                beforeHook {
                    if (!isHideVolte) return@beforeHook
                    val slotLower = args(0).string().lowercase()
                    if (hiddenSlots.any { slotLower.contains(it) }) {
                        args(1).setFalse()
                    }
                }
            }
        }

        findClass("com.android.systemui.statusbar.connectivity.ImsIconController").hook {
            injectMember {
                method {
                    name = "updateImsIcon"
                    emptyParam()
                }
                beforeHook {
                    if (!isHideVolte) return@beforeHook

                    // The slot in mSlotIMS is hidden through the controller's own
                    // setIconVisibility, which also passes through the hook above. resultNull sits
                    // outside the try, so the original update is skipped even when the reflective
                    // lookup fails.
                    try {
                        val iconController = instance.current().field { name = "mIconController" }.any()
                        val imsSlot = instance.current().field { name = "mSlotIMS" }.string()

                        if (iconController != null && imsSlot.isNotEmpty()) {
                            iconController.current().method {
                                name = "setIconVisibility"
                                param(StringClass, BooleanType)
                            }.call(imsSlot, false)
                        }
                    } catch (_: Throwable) {
                    }

                    // Skip the original update so the IMS icon stays hidden
                    resultNull()
                }
            }
        }

        // The bind method is matched by name alone, and its first argument is taken as the icon
        // view; a non-View argument is skipped. The layout listener repeats the search after later
        // layout passes and checks the preference each time.
        findClass("com.android.systemui.statusbar.pipeline.mobile.ui.binder.MotoDualMobileIconBinder").hook {
            injectMember {
                method {
                    name = "bind"
                }
                afterHook {
                    if (!isHideVolte) return@afterHook

                    val mobileView = args(0).any() as? View ?: return@afterHook
                    hideVolteViews(mobileView)
                    mobileView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                        if (isHideVolte) hideVolteViews(v)
                    }
                }
            }
        }
        // Handled the same way as the dual-SIM binder above.
        findClass("com.android.systemui.statusbar.pipeline.mobile.ui.binder.MotoMobileIconBinder").hook {
            injectMember {
                method {
                    name = "bind"
                }
                afterHook {
                    if (!isHideVolte) return@afterHook

                    val mobileView = args(0).any() as? View ?: return@afterHook
                    hideVolteViews(mobileView)
                    mobileView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                        if (isHideVolte) hideVolteViews(v)
                    }
                }
            }
        }

        // Handled the same way as the dual-SIM binder above.
        findClass("com.android.systemui.statusbar.pipeline.mobile.ui.binder.MobileIconBinder").hook {
            injectMember {
                method {
                    name = "bind"
                }
                afterHook {
                    if (!isHideVolte) return@afterHook

                    val mobileView = args(0).any() as? View ?: return@afterHook
                    hideVolteViews(mobileView)
                    mobileView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                        if (isHideVolte) hideVolteViews(v)
                    }
                }
            }
        }
    }

    /**
     * Walks the tree depth first, children before the view itself, and sets GONE on any view whose
     * resource entry name or content description matches.
     */
    fun hideVolteViews(view: View) {

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                hideVolteViews(view.getChildAt(i))
            }
        }

        // getResourceEntryName throws for views without a resolvable id; runCatching turns that
        // into an empty name, which matches nothing.
        val idName = runCatching {
            view.context.resources.getResourceEntryName(view.id)
        }.getOrNull()?.lowercase() ?: ""
        val desc = view.contentDescription?.toString()?.lowercase() ?: ""

        // Examples: id "mobile_volte" matches "volte", id "icon_hd" matches the "_hd" suffix, and
        // "HD Voice" lowercases to "hd voice". "hd " needs a trailing space, so "hdr" alone does
        // not match.
        val isVolteTarget = idName.contains("volte")
                || idName.contains("vowifi")
                || idName.contains("ims")
                || idName.contains("hd_")
                || idName.endsWith("_hd")
                || desc.contains("volte")
                || desc.contains("vowifi")
                || desc.contains("hd voice")
                || desc.contains("hd call")
                || desc.contains("hd+")
                || desc.contains("hd ")

        if (isVolteTarget) {
            // Writes only when the view is not already GONE, so repeated passes from the layout
            // listeners leave hidden views untouched.
            if (view.visibility != View.GONE) {
                view.visibility = View.GONE
            }
        }
    }
}
