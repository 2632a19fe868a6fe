/*
 * Draws a lock glyph above the lock-screen clock inside SystemUI and hides the stock lock icon
 * while the glyph is shown. Hooks on the clock registry, on clock and icon constructors and on
 * LayoutInflater.inflate collect clock face views and native icon views into weak maps. Attaching
 * a view of either kind registers its window root, whose pre-draw listener calls update on every
 * frame. update decides whether to show the overlay from the preference, doze state, keyguard
 * state, panel visibility and screen interactivity, places it over the largest visible face and
 * hides the root's native icons, while clear undoes both. A setVisibility hook records the
 * visibility other code requests, so that hiding can be undone.
 */
package com.altarex.mod.hooks

import android.app.KeyguardManager
import android.graphics.Matrix
import android.graphics.RectF
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.util.WeakHashMap
import kotlin.math.roundToInt

object LockIndicatorHook : YukiBaseHooker() {
    /**
     * Window roots that already carry listeners. Weak keys let detached roots be collected without
     * any explicit removal.
     */
    private val roots = WeakHashMap<ViewGroup, State>()
    /**
     * Used as a weak set of clock face views. The Boolean value only marks presence for the
     * duplicate check in observeFace.
     */
    private val faces = WeakHashMap<View, Boolean>()
    private val nativeIcons = WeakHashMap<View, NativeIcon>()
    /**
     * Stages already logged. report logs each stage once, so a failure that repeats on every frame
     * does not flood the log.
     */
    private val errors = linkedSetOf<String>()
    /**
     * Last value passed to setIsDozing. It stays false until the first call.
     */
    private var dozing = false

    private class State {
        val glyph = FilledLockDrawable()
        var added = false
        /**
         * Set on layout changes, on reattach and when a known root is seen again, so update walks
         * the tree with discover once instead of on every frame.
         */
        var scanNeeded = true
    }

    private class NativeIcon {
        /**
         * Visibility most recently requested for the icon by code other than hideNative. It is
         * restored when the icon is unhidden.
         */
        var visibility = View.VISIBLE
        var hidden = false
        /**
         * True while hideNative itself calls setVisibility, so the setVisibility hook neither
         * records nor overrides that call.
         */
        var applying = false
        /**
         * Ensures the attach listeners are added only once per icon view.
         */
        var observed = false
    }

    override fun onHook() {
        // No hooks are installed when there is no app class loader.
        val classLoader = appClassLoader ?: return
        KeyguardPanelVisibility.install(classLoader)

        installHook("com.android.systemui.shared.clocks.ClockRegistry") { registry ->
            registry.declaredMethods
                .filter { it.name == "createCurrentClock" && it.parameterCount == 0 }
                .forEach { method ->
                    XposedBridge.hookMethod(method, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                if (param.hasThrowable()) return
                                val factory = param.result ?: return
                                // Both the large and the small face are registered. update later
                                // picks whichever is shown and larger.
                                listOf("getLargeClock", "getSmallClock").forEach { accessor ->
                                    runCatching {
                                        val face = XposedHelpers.callMethod(factory, accessor)
                                        val layout = XposedHelpers.callMethod(face, "getLayout")
                                        val views = XposedHelpers.callMethod(layout, "getViews") as? List<*>
                                        // The chain runs from factory to face to layout to views,
                                        // and entries that are not Views are dropped.
                                        views?.filterIsInstance<View>()?.forEach(::observeFace)
                                    }.onFailure { report("clock $accessor", it) }
                                }
                            }.onFailure { report("clock factory", it) }
                        }
                    })
                }
        }

        listOf(
            "com.android.keyguard.AnimatableClockView",
            "com.android.systemui.shared.clocks.AnimatableClockView",
        ).forEach { className ->
            installHook(className) { clock ->
                XposedBridge.hookAllConstructors(clock, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching { observeFace(param.thisObject as View) }
                            .onFailure { report("legacy clock", it) }
                    }
                })
            }
        }

        listOf(
            "com.android.keyguard.LockIconView",
            "com.android.systemui.keyguard.ui.view.DeviceEntryIconView",
        ).forEach { className ->
            installHook(className) { icon ->
                XposedBridge.hookAllConstructors(icon, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching { observeNative(param.thisObject as View) }
                            .onFailure { report("native icon factory", it) }
                    }
                })
            }
        }

        runCatching {
            XposedHelpers.findAndHookMethod(
                LayoutInflater::class.java,
                "inflate",
                Int::class.javaPrimitiveType,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType,
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            if (param.hasThrowable()) return
                            val view = param.result as? View ?: return
                            // Only inflations whose context belongs to SystemUI are walked.
                            if (view.context.packageName == "com.android.systemui") discover(view)
                        }.onFailure { report("inflated keyguard", it) }
                    }
                },
            )

            XposedHelpers.findAndHookMethod(
                View::class.java,
                "setVisibility",
                Int::class.javaPrimitiveType,
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                            // The lookup matches only views registered by observeNative. Every
                            // other view passes through unchanged.
                            val state = (param.thisObject as? View)?.let(nativeIcons::get)
                            if (state != null && !state.applying) {
                                state.visibility = param.args[0] as Int
                                // While the icon is hidden, a caller's request, for example
                                // VISIBLE, is stored and replaced by INVISIBLE. The stored value
                                // comes back when the icon is unhidden.
                                if (state.hidden) param.args[0] = View.INVISIBLE
                            }
                        }.onFailure { report("native visibility", it) }
                    }
                },
            )
        }.onFailure { report("install view discovery", it) }

        installHook("com.android.systemui.statusbar.StatusBarStateControllerImpl") { controller ->
            controller.declaredMethods
                .filter {
                    it.name == "setIsDozing" &&
                        it.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType))
                }
                .forEach { method ->
                    XposedBridge.hookMethod(method, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                if (param.hasThrowable()) return
                                dozing = param.args[0] as Boolean
                                // The keys are copied because update can add roots through
                                // discover. Each root is re-evaluated at once instead of waiting
                                // for its next pre-draw.
                                roots.keys.toList().forEach(::update)
                            }.onFailure { report("doze", it) }
                        }
                    })
                }
        }

        Log.i("MotoLockIndicator", "Clock overlay discovery installed")
    }

    private fun discover(view: View) {
        val id = name(view)
        if (LockClockScalePolicy.isFace(id, view.javaClass.name)) observeFace(view)
        if (LockIndicatorPolicy.isNativeIcon(id, view.javaClass.name)) observeNative(view)

        if (view is ViewGroup) {
            for (index in 0 until view.childCount) discover(view.getChildAt(index))
        }
    }

    private fun observeFace(view: View) {
        // put returns the previous value, so a non-null result means the view is already observed
        // and the listener is added only once.
        if (faces.put(view, true) != null) return
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                runCatching { (view.rootView as? ViewGroup)?.let(::observeRoot) }
                    .onFailure { report("attach clock", it) }
            }
            override fun onViewDetachedFromWindow(view: View) = Unit
        }
        view.addOnAttachStateChangeListener(listener)
        // An already attached view gets no attach callback, so the callback is invoked directly.
        if (view.isAttachedToWindow) listener.onViewAttachedToWindow(view)
    }

    private fun observeNative(view: View) {
        // The visibility at first sight is captured. An entry made earlier is kept as it is.
        val state = nativeIcons.getOrPut(view) { NativeIcon().apply { visibility = view.visibility } }
        if (state.observed) return
        state.observed = true
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                runCatching { (view.rootView as? ViewGroup)?.let(::observeRoot) }
                    .onFailure { report("attach native icon", it) }
            }
            override fun onViewDetachedFromWindow(view: View) {
                // Restores the icon's stored visibility when it leaves the window, so a later
                // attach starts from its real state.
                runCatching { hideNative(view, false) }
                    .onFailure { report("detach native icon", it) }
            }
        }
        view.addOnAttachStateChangeListener(listener)
        if (view.isAttachedToWindow) listener.onViewAttachedToWindow(view)
    }

    private fun observeRoot(root: ViewGroup) {
        // For a known root, only a rescan is requested, since a new face or icon may have joined
        // it.
        if (roots.containsKey(root)) {
            roots[root]?.scanNeeded = true
            return
        }
        roots[root] = State()
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            roots[root]?.scanNeeded = true
        }

        val listener = ViewTreeObserver.OnPreDrawListener {
            // On failure the glyph is removed and the icons are restored, so a failed frame does
            // not leave a stale glyph or a hidden icon. Returning true lets drawing continue.
            runCatching { update(root) }.onFailure { error ->
                runCatching { clear(root) }.onFailure { report("overlay rollback", it) }
                report("overlay", error)
            }
            true
        }
        val stateListener = object : View.OnAttachStateChangeListener {
            // The observer the listener was added to, kept so that removal targets that same
            // observer if it is still alive.
            private var observer: ViewTreeObserver? = null
            override fun onViewAttachedToWindow(view: View) {
                runCatching {
                    observer = view.viewTreeObserver.also { it.addOnPreDrawListener(listener) }
                    roots[root]?.scanNeeded = true
                }.onFailure { report("attach overlay", it) }
            }
            override fun onViewDetachedFromWindow(view: View) {
                runCatching {
                    observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(listener)
                    observer = null
                    clear(root)
                }.onFailure { report("detach overlay", it) }
            }
        }
        root.addOnAttachStateChangeListener(stateListener)
        if (root.isAttachedToWindow) stateListener.onViewAttachedToWindow(root)
    }

    private fun update(root: ViewGroup) {
        val state = roots[root] ?: return
        // A missing KeyguardManager is treated like a disabled state.
        val keyguard = root.context.getSystemService(KeyguardManager::class.java) ?: return clear(root)
        val enabled = HookConfig.safeGetBoolean(modulePrefs, "lock_icon_above_clock", false) &&
            !dozing && keyguard.isKeyguardLocked &&
            !KeyguardPanelVisibility.controlCenterVisible &&
            root.context.getSystemService(PowerManager::class.java)?.isInteractive == true
        if (!enabled) return clear(root)

        if (state.scanNeeded) {
            state.scanNeeded = false
            discover(root)
        }
        // Picks the face with the largest area among those on this root that are shown, non-empty,
        // and have non-zero alpha along their whole ancestor chain. For example, a 1000x400 large
        // clock beats a 300x100 small one. If no face qualifies, the overlay is cleared.
        val clock = faces.keys
            .filter { face ->
                face.rootView == root && face.isShown && face.width > 0 && face.height > 0 &&
                    generateSequence<View>(face) { it.parent as? View }.all { it.alpha > 0f }
            }
            .maxByOrNull { it.width.toLong() * it.height.toLong() }
            ?: return clear(root)

        // The face's local rectangle is mapped to global coordinates, then back into root
        // coordinates through the inverse of the root's global transform. A root transform that
        // cannot be inverted, such as a scale of 0, clears the overlay.
        val faceTransform = Matrix()
        clock.transformMatrixToGlobal(faceTransform)
        val inverseRoot = Matrix()
        val rootTransform = Matrix()
        root.transformMatrixToGlobal(rootTransform)
        if (!rootTransform.invert(inverseRoot)) return clear(root)
        val faceBounds = RectF(0f, 0f, clock.width.toFloat(), clock.height.toFloat())
        faceTransform.mapRect(faceBounds)
        inverseRoot.mapRect(faceBounds)

        val density = root.resources.displayMetrics.density
        // Top inset of the status bar and display cutout, or 0 when insets are unavailable.
        val top = root.rootWindowInsets
            ?.getInsets(WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout())
            ?.top ?: 0
        // With density 3 and a 90px inset, the margin is 96px, the glyph 66px and the gap 30px.
        val margin = top + 2f * density
        val glyphSize = 22f * density
        val gap = 10f * density
        val y = LockIndicatorPolicy.top(faceBounds.top, margin, glyphSize, gap)
        // Centres the glyph on the face and clamps it inside the root. For example, centerX 540
        // with a 66px glyph gives x 507. A root narrower than the glyph pins x to 0.
        val x = (faceBounds.centerX() - glyphSize / 2f).coerceIn(0f, (root.width - glyphSize).coerceAtLeast(0f))
        state.glyph.setBounds(x.roundToInt(), y.roundToInt(), (x + glyphSize).roundToInt(), (y + glyphSize).roundToInt())
        // Drawn open when the keyguard is showing but the device is not locked.
        state.glyph.open = !keyguard.isDeviceLocked
        // Follows the clock's own alpha, for example 0.5 becomes 128.
        state.glyph.alpha = (clock.alpha * 255f).roundToInt().coerceIn(0, 255)
        if (!state.added) {
            root.overlay.add(state.glyph)
            state.added = true
            Log.i("MotoLockIndicator", "Above-clock overlay attached; hiding bottom indicator")
        }
        // Runs on every frame, but hideNative returns early for icons that are already hidden.
        nativeIcons.keys.toList().filter { it.rootView == root }.forEach { hideNative(it, true) }
    }

    private fun hideNative(view: View, hide: Boolean) {
        val state = nativeIcons[view] ?: return
        // Does nothing when the icon is already in the requested state. Before hiding, the current
        // visibility is saved for restoring.
        if (state.hidden == hide) return
        if (hide) state.visibility = view.visibility
        state.applying = true
        // The finally block resets applying even if setVisibility throws. Otherwise the hook would
        // stop tracking later requests.
        try {
            view.visibility = if (hide) View.INVISIBLE else state.visibility
            state.hidden = hide
        } finally {
            state.applying = false
        }
    }

    private fun clear(root: ViewGroup) {
        // Removes the glyph only if it was added to this root's overlay.
        roots[root]?.takeIf { it.added }?.let {
            root.overlay.remove(it.glyph)
            it.added = false
        }
        nativeIcons.keys.toList().filter { it.rootView == root }.forEach { hideNative(it, false) }
    }

    // Only ids carrying a package part can be resolved to a resource entry name.
    private fun name(view: View): String =
        if (view.id > 0 && view.id ushr 24 != 0) view.resources.getResourceEntryName(view.id) else ""

    private fun installHook(className: String, install: (Class<*>) -> Unit) {
        // Classes that are absent are skipped, since findClassIfExists returns null. Failures
        // while installing are reported under the class name.
        runCatching { XposedHelpers.findClassIfExists(className, appClassLoader)?.also(install) }
            .onFailure { report("install $className", it) }
    }

    private fun report(stage: String, error: Throwable) {
        // add returns false for a stage already logged.
        if (errors.add(stage)) ErrorLogger.log("MotoLockIndicator", stage, error)
    }
}
