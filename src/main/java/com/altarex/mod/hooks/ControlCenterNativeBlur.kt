/*
 * Scales the blur radius that SystemUI's BlurUtils.applyBlur applies to registered panel windows,
 * using a percentage supplier given to install. install hooks applyBlur once. The hook rewrites
 * the radius argument for calls whose ViewRootImpl belongs to an attached, registered panel, and
 * records the utility instance, method, requested radius and opaque flag. attach registers a panel
 * by its view root. update replays applyBlur with a freshly scaled radius, and detach replays the
 * unscaled request before dropping the panel. Replays call applyBlur itself, so they re-enter the
 * hook.
 */
package com.altarex.mod.hooks

import android.view.ViewGroup
import com.altarex.mod.ErrorLogger
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap

class ControlCenterNativeBlur {
    /**
     * Panels are weak keys, so a collected panel leaves the map even without detach.
     */
    private val windows = WeakHashMap<ViewGroup, WindowState>()
    /**
     * Stage names already logged, so each stage is logged at most once.
     */
    private val reported = mutableSetOf<String>()
    private var replaying = false
    /**
     * Becomes true only after the hook is installed; until then attach registers nothing.
     */
    private var supported = false
    /**
     * Replaced by install and read on every radius computation, so percentage changes apply at the
     * next intercept or update.
     */
    private var percent: () -> Int = { 100 }

    fun install(loader: ClassLoader, backgroundBlurPercent: () -> Int) {
        percent = backgroundBlurPercent
        try {
            val utilityClass = XposedHelpers.findClass(
                "com.android.systemui.statusbar.BlurUtils",
                loader,
            )
            // Matches the name and the exact parameter type names so that overloads are skipped;
            // with no match, install logs the failure and supported stays false.
            val applyBlur = utilityClass.declaredMethods.firstOrNull { method ->
                method.name == "applyBlur" &&
                    method.parameterTypes.map { it.name } == listOf(
                        "android.view.ViewRootImpl",
                        "int",
                        "boolean",
                    )
            } ?: throw IllegalStateException("Supported window blur entry point unavailable")
            XposedBridge.hookMethod(
                applyBlur,
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        try {
                            // Calls replayed by applyPending pass through untouched.
                            if (replaying) return
                            // The view root is compared by identity, and the panel must still be
                            // attached; otherwise the call runs unchanged.
                            val state = windows.entries.firstOrNull { entry ->
                                entry.value.root.get() === param.args[0] &&
                                    entry.key.isAttachedToWindow
                            }?.value ?: return
                            val requested = param.args[1] as Int
                            val opaque = param.args[2] as Boolean
                            // Captures everything applyPending needs to replay this call later.
                            state.utility = WeakReference(param.thisObject)
                            state.method = applyBlur
                            state.requestedRadius = requested
                            state.opaque = opaque
                            val radius = adjustedRadius(requested)
                            state.appliedRadius = radius
                            // Rewriting the argument makes the original method apply the scaled
                            // radius.
                            param.args[1] = radius
                        } catch (t: Throwable) {
                            report("intercept native blur", t)
                        }
                    }
                },
            )
            supported = true
        } catch (t: Throwable) {
            report("install native blur replacement", t)
        }
    }

    fun attach(panel: ViewGroup) {
        if (!supported) return
        // A null view root leaves the panel unregistered.
        val root = XposedHelpers.callMethod(panel, "getViewRootImpl") ?: return
        // Replaces any earlier state for this panel, so a previously captured call is forgotten.
        windows[panel] = WindowState(root)
    }

    fun update(panel: ViewGroup) {
        val state = windows[panel] ?: return
        // Until the hook has captured a call for this window, utility and method are null and
        // nothing is replayed.
        applyPending(state, adjustedRadius(state.requestedRadius))
    }

    fun detach(panel: ViewGroup) {
        // Restores the radius the system asked for before the panel is forgotten.
        windows[panel]?.let { applyPending(it, it.requestedRadius) }
        windows.remove(panel)
    }

    private fun adjustedRadius(requested: Int): Int =
        ControlCenterBlurPolicy.radius(requested, percent())

    private fun applyPending(state: WindowState, radius: Int) {
        // Skips the replay when the radius would not change, for example when the request is 0 and
        // the scaled result is also 0.
        if (radius == state.appliedRadius) return
        val utility = state.utility?.get() ?: return
        val root = state.root.get() ?: return
        val method = state.method ?: return
        // The flag is cleared in finally even if invoke throws; appliedRadius changes only after a
        // successful call.
        replaying = true
        try {
            method.invoke(utility, root, radius, state.opaque)
            state.appliedRadius = radius
        } finally {
            replaying = false
        }
    }

    private fun report(stage: String, throwable: Throwable) {
        // add returns false for a stage already seen.
        if (reported.add(stage)) {
            ErrorLogger.log("MotoControlCenterGlass", stage, throwable)
        }
    }

    /**
     * Holds weak references, so the tracked window and utility are not kept alive by this map.
     */
    private class WindowState(root: Any) {
        val root = WeakReference(root)
        var utility: WeakReference<Any>? = null
        var method: Method? = null
        var requestedRadius: Int = 0
        var appliedRadius: Int = 0
        var opaque: Boolean = false
    }
}
