/*
 * Scales SystemUI lock-screen clock views by a user-set percentage while keeping the clock's own
 * scale changes intact. Clock views are found in several ways: faces from the clock registry, face
 * layout and legacy clock constructors, and a scan of layouts inflated in SystemUI. Each found
 * view goes to observe, which stores its native scale in a State and calls update on attach and
 * before every draw. Hooks on setScaleX and setScaleY record native values and multiply in the
 * current factor. Doze changes re-run update for every registered view.
 */
package com.altarex.mod.hooks

import android.app.KeyguardManager
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

object LockClockScaleHook : YukiBaseHooker() {
    private const val TAG = "MotoLockClockScale"

    /**
     * nativeX and nativeY begin as the view's scale at registration, and factor 1 means unscaled.
     * applying marks writes made by apply so the setter hook passes them through untouched.
     */
    class State(view: View) {
        var nativeX = view.scaleX
        var nativeY = view.scaleY
        var factor = 1f
        var applying = false
    }

    /**
     * Entries are weakly keyed, so a discarded clock view is not kept alive by this map.
     */
    private val states = WeakHashMap<View, State>()
    /**
     * Set.add returns false for a stage already present, so each stage is logged only once.
     */
    private val errors = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds the last value passed to setIsDozing and stays false until the first call.
     */
    private var dozing = false

    override fun onHook() {
        // Track the face's own scale and keep our factor applied on top of it.
        listOf("setScaleX", "setScaleY").forEach { name ->
            runCatching {
                XposedBridge.hookMethod(View::class.java.getDeclaredMethod(name, Float::class.java),
                    object : XC_MethodHook() {
                        override fun beforeHookedMethod(param: MethodHookParam) {
                            runCatching {
                                // Setter calls on views that were never registered are left alone.
                                val state = (param.thisObject as? View)?.let(states::get) ?: return@runCatching
                                // Without this check, apply's own scaled write would be recorded
                                // as the native scale and then scaled a second time.
                                if (state.applying) return@runCatching
                                val value = param.args[0] as Float
                                // Example: with factor 0.8, when the clock sets scaleX to 1.25,
                                // nativeX becomes 1.25 and the view receives 1.0.
                                if (name == "setScaleX") state.nativeX = value else state.nativeY = value
                                if (state.factor != 1f) param.args[0] = value * state.factor
                            }.onFailure { report(name, it) }
                        }
                    })
            }.onFailure { report("install $name", it) }
        }

        hook("com.android.systemui.shared.clocks.ClockRegistry") { clazz ->
            clazz.declaredMethods.filter { it.name == "createCurrentClock" && it.parameterCount == 0 }
                .forEach { method ->
                    XposedBridge.hookMethod(method, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                // A call that threw has no usable clock result.
                                if (param.hasThrowable()) return@runCatching
                                val clock = param.result ?: return@runCatching
                                // Each face has its own runCatching, so a failure on the large
                                // clock does not skip the small one.
                                listOf("getLargeClock", "getSmallClock").forEach { faceName ->
                                    runCatching {
                                        val face = XposedHelpers.callMethod(clock, faceName)
                                        val layout = XposedHelpers.callMethod(face, "getLayout")
                                        (XposedHelpers.callMethod(layout, "getViews") as? List<*>)
                                            ?.filterIsInstance<View>()
                                            ?.forEach(::observe)
                                    }.onFailure { report("face $faceName", it) }
                                }
                            }.onFailure { report("clock registry", it) }
                        }
                    })
                }
        }

        hook("com.android.systemui.plugins.clocks.DefaultClockFaceLayout") { clazz ->
            XposedBridge.hookAllConstructors(clazz, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        if (param.hasThrowable()) return@runCatching
                        // Every View passed to the layout constructor is registered.
                        param.args.filterIsInstance<View>().forEach(::observe)
                    }.onFailure { report("default face", it) }
                }
            })
        }
        listOf(
            "com.android.keyguard.AnimatableClockView",
            "com.android.systemui.shared.clocks.AnimatableClockView",
        ).forEach { faceClass ->
            hook(faceClass) { clazz ->
                XposedBridge.hookAllConstructors(clazz, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            if (!param.hasThrowable()) observe(param.thisObject as View)
                        }.onFailure { report("legacy face", it) }
                    }
                })
            }
        }

        runCatching {
            val inflate = LayoutInflater::class.java.getDeclaredMethod(
                "inflate",
                Int::class.java,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType,
            )
            // Only the three-argument inflate is hooked, and only roots whose context belongs to
            // SystemUI are scanned.
            XposedBridge.hookMethod(inflate, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        if (param.hasThrowable()) return@runCatching
                        val root = param.result as? View ?: return@runCatching
                        if (root.context.packageName == "com.android.systemui") discover(root)
                    }.onFailure { report("inflated faces", it) }
                }
            })
        }.onFailure { report("install inflater", it) }

        hook("com.android.systemui.statusbar.StatusBarStateControllerImpl") { clazz ->
            clazz.declaredMethods.filter {
                it.name == "setIsDozing" && it.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType))
            }.forEach { method ->
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            if (param.hasThrowable()) return@runCatching
                            dozing = param.args[0] as Boolean
                            // Iterates a snapshot of the registered views and recomputes each
                            // factor with the new doze flag.
                            states.keys.toList().forEach(::update)
                        }.onFailure { report("doze state", it) }
                    }
                })
            }
        }
    }

    private fun discover(view: View) {
        // Views with no id, or whose entry name cannot be resolved, are matched by class name
        // alone with an empty name.
        val name = if (view.id == View.NO_ID) "" else runCatching {
            view.resources.getResourceEntryName(view.id)
        }.getOrDefault("")
        // Recursion stops at the first match, so the children of a recognised face are not
        // scanned.
        if (LockClockScalePolicy.isFace(name, view.javaClass.name)) observe(view)
        else if (view is ViewGroup) for (index in 0 until view.childCount) discover(view.getChildAt(index))
    }

    private fun observe(view: View) {
        // A repeated call for the same view returns early, so listeners are attached only once per
        // view.
        if (states.containsKey(view)) return
        states[view] = State(view)
        val listener = ViewTreeObserver.OnPreDrawListener {
            runCatching { update(view) }.onFailure { report("update face", it) }
            // Returning true lets the pending draw proceed.
            true
        }
        val attachment = object : View.OnAttachStateChangeListener {
            private var observer: ViewTreeObserver? = null

            override fun onViewAttachedToWindow(v: View) {
                runCatching {
                    observer = v.viewTreeObserver
                    observer?.addOnPreDrawListener(listener)
                    update(v)
                }.onFailure { report("attach face", it) }
            }

            override fun onViewDetachedFromWindow(v: View) {
                runCatching {
                    // The listener is removed only from an observer that is still alive. On detach
                    // the view is restored to factor 1, and a later attach calls update again.
                    observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(listener)
                    observer = null
                    states[v]?.let { apply(v, it, 1f) }
                }.onFailure { report("detach face", it) }
            }
        }
        view.addOnAttachStateChangeListener(attachment)
        // A view that is already attached gets no attach callback, so the handler is run directly.
        if (view.isAttachedToWindow) attachment.onViewAttachedToWindow(view)
    }

    private fun update(view: View) {
        val state = states[view] ?: return
        // Only the outermost observed face is scaled; nested ones follow their parent.
        val nested = generateSequence(view.parent) { it.parent }
            .any { it is View && states.containsKey(it) }
        val percent = HookConfig.safeGetInt(modulePrefs, "lock_clock_size_percent", 100)
        // At 100 percent the factor is 1 without querying any system service.
        val factor = if (nested || percent == 100) 1f else {
            val keyguard = view.context.getSystemService(KeyguardManager::class.java)
            val power = view.context.getSystemService(PowerManager::class.java)
            // A missing KeyguardManager or PowerManager counts as not locked or not interactive.
            LockClockScalePolicy.factor(
                percent,
                keyguard?.isKeyguardLocked == true,
                dozing,
                power?.isInteractive == true,
            )
        }
        apply(view, state, factor)
    }

    private fun apply(view: View, state: State, factor: Float) {
        // An unchanged factor is a no-op. Native scale changes reach the view through the setter
        // hook instead.
        if (state.factor == factor) return
        val previous = state.factor
        state.applying = true
        try {
            view.scaleX = state.nativeX * factor
            view.scaleY = state.nativeY * factor
            state.factor = factor
        } catch (error: Throwable) {
            runCatching {
                view.scaleX = state.nativeX * previous
                view.scaleY = state.nativeY * previous
            }.onFailure { report("restore scale", it) }
            throw error
        } finally {
            // Clearing the flag in finally means later setter calls are recorded again even if
            // apply threw.
            state.applying = false
        }
    }

    private fun hook(name: String, install: (Class<*>) -> Unit) {
        // The class is loaded without initialization from the app class loader. A missing class is
        // logged at info level rather than reported as an error.
        runCatching { install(Class.forName(name, false, appClassLoader)) }.onFailure { error ->
            if (error is ClassNotFoundException) Log.i(TAG, "Optional clock entry absent: $name")
            else report("install $name", error)
        }
    }

    private fun report(stage: String, error: Throwable) {
        // Only the first error for each stage reaches ErrorLogger, and later ones are dropped.
        if (errors.add(stage)) ErrorLogger.log(TAG, stage, error)
    }
}
