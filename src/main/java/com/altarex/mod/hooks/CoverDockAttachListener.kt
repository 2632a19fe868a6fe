/*
 * Calls CoverDockHook.onHotseatAttached whenever the observed view attaches to a window, skipping
 * nested attaches on the same thread and logging, not propagating, any error.
 */
package com.altarex.mod.hooks

import android.util.Log
import android.view.View

private class CoverDockAttachListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        @Suppress("SENSELESS_COMPARISON")
        if (CoverDockHook.reentrantGuard.get() != true) {
            CoverDockHook.reentrantGuard.set(true)
            try { CoverDockHook.onHotseatAttached(v) } catch (t: Throwable) {
try { Log.w("AltaRexMod", "CoverDockHook suppressed error", t) } catch (_: Throwable) {}
}
            // Reset after the catch, so a failing callback still releases the guard.
            CoverDockHook.reentrantGuard.set(false)
        }
    }
    override fun onViewDetachedFromWindow(v: View) {}
}
