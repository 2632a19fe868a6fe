/*
 * Hooks every constructor of a SystemUI panel class so that each new panel is observed. Each
 * panel's visibility is recomputed on attach, on detach and before every draw, and the result is
 * kept in a weak map. Listeners run only when the combined "any panel visible" value flips.
 * Failures are caught at every stage and logged once per stage name.
 */
package com.altarex.mod.hooks

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.util.WeakHashMap

object KeyguardPanelVisibility {

    /**
     * Set before the hook is attempted, so a failed install is not retried.
     */
    private var installed = false
    /**
     * Weak keys let a discarded panel and its flag drop out without explicit removal.
     */
    private val panels = WeakHashMap<View, Boolean>()
    private val listeners = mutableListOf<() -> Unit>()
    private val errors = linkedSetOf<String>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    /**
     * False when no panel is tracked.
     */
    val controlCenterVisible: Boolean
        get() = panels.values.any { it }

    fun install(loader: ClassLoader) {
        if (installed) return
        installed = true
        try {
            val panelClass = XposedHelpers.findClass(
                "com.android.systemui.qs.QSModernPanel",
                loader
            )
            XposedBridge.hookAllConstructors(panelClass, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    try {
                        observe(param.thisObject as View)
                    } catch (error: Throwable) {
                        report("observe", error)
                    }
                }
            })
        } catch (error: Throwable) {
            report("install", error)
        }
    }

    private fun observe(panel: View) {
        // Guards against registering a second set of listeners on the same panel.
        if (panels.containsKey(panel)) return
        panels[panel] = false
        // One Rect per panel, reused by every visibility check.
        val bounds = Rect()
        val preDraw = ViewTreeObserver.OnPreDrawListener {
            try {
                updateVisibility(panel, bounds, panel.isAttachedToWindow)
            } catch (error: Throwable) {
                report("visibility", error)
            }
            // Returning true lets the draw proceed.
            true
        }
        val attachListener = object : View.OnAttachStateChangeListener {
            // Kept so detach removes the listener from the same observer it was added to.
            private var observer: ViewTreeObserver? = null
            override fun onViewAttachedToWindow(v: View) {
                try {
                    observer = v.viewTreeObserver
                    observer?.addOnPreDrawListener(preDraw)
                    updateVisibility(panel, bounds, true)
                } catch (error: Throwable) {
                    report("attach", error)
                }
            }
            override fun onViewDetachedFromWindow(v: View) {
                try {
                    // A dead observer would throw on removal, so it is skipped.
                    observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(preDraw)
                    observer = null
                    updateVisibility(panel, bounds, false)
                } catch (error: Throwable) {
                    report("detach", error)
                }
            }
        }
        panel.addOnAttachStateChangeListener(attachListener)
        // A panel that is already attached gets no attach callback, so the attach path is run by
        // hand.
        if (panel.isAttachedToWindow) {
            attachListener.onViewAttachedToWindow(panel)
        }
    }

    private fun updateVisibility(
        panel: View,
        bounds: Rect,
        attached: Boolean
    ) {
        // Read before this panel's entry changes, so only a change in the overall result is
        // detected.
        val wasVisible = controlCenterVisible
        val visible = attached &&
            panel.isShown &&
            panel.width > 0 &&
            panel.height > 0 &&
            generateSequence(panel) { it.parent as? View }.all { it.alpha > 0f } &&
            panel.getGlobalVisibleRect(bounds) &&
            !bounds.isEmpty
        panels[panel] = visible
        // For example, if one panel is already visible and a second becomes visible, the overall
        // value stays true and no listener runs.
        if (wasVisible != controlCenterVisible) {
            listeners.forEach { it() }
        }
    }

    private fun report(stage: String, error: Throwable) {
        // add returns false for a stage already seen, so repeat errors are not logged.
        if (errors.add(stage)) {
            ErrorLogger.log("MotoNotificationFrost", "QS visibility $stage", error)
        }
    }
}
