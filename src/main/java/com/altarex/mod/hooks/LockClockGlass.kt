/*
 * Lock-screen clock text is drawn through a glass-style runtime shader: each clock view's onDraw
 * is sent into a per-view RenderNode that carries a RenderEffect, and that node is then drawn onto
 * the real canvas. onHook hooks several SystemUI clock classes and LayoutInflater.inflate, and
 * each of them passes views to observeRoot, discover, scan or observe. observe hooks each distinct
 * onDraw method once and registers a State for the view. The shared drawHook swaps the Canvas
 * argument before onDraw and restores it afterwards, passing a Frame between the two callbacks.
 * Doze state comes from a status-bar controller hook, and errors are logged once per stage.
 */
package com.altarex.mod.hooks

import android.app.KeyguardManager
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Moto-specific lock-clock glyph shader.
 *
 * Redirects the clock font's draw commands into a render node and applies Android's
 * native runtime shader to the rendered glyphs. SystemUI builds differ in their clock
 * hierarchy, so the scanner covers each known clock host.
 */
object LockClockGlass : YukiBaseHooker() {
    private const val TAG = "MotoLockClockGlass"
    private const val FRAME = "motorolaTweak.clockGlassFrame"
    /**
     * Stage names already reported; a concurrent set, so report can be called from any hook
     * callback.
     */
    private val errors = ConcurrentHashMap.newKeySet<String>()
    /**
     * Weak keys let discarded views be collected; a view's presence here is what makes drawHook
     * act on it, since the onDraw hook itself is class-wide.
     */
    private val states = WeakHashMap<View, State>()
    /**
     * Roots already handled by observeRoot, so listeners are never attached twice to the same
     * root.
     */
    private val roots = WeakHashMap<View, Boolean>()
    /**
     * Each onDraw Method is hooked at most once, because many views share the same class; drawHook
     * then filters calls by the states map.
     */
    private val drawMethods = mutableSetOf<Method>()
    /**
     * Written by the setIsDozing hook and read on every draw; it stays false until the first doze
     * change is seen.
     */
    internal var dozing = false

    /**
     * Carries the view's state and the real canvas from beforeHookedMethod to afterHookedMethod of
     * the same onDraw call.
     */
    private data class Frame(val state: State, val original: Canvas)

    /**
     * The width, height and density start at -1 so the first prepare always builds the shader.
     * Once failed is set, that view is drawn normally from then on. recording stops a nested
     * onDraw of the same view from starting a second recording.
     */
    private class State {
        val node = RenderNode("MotorolaTweak clock glyphs")
        var shader: RuntimeShader? = null
        var width = -1
        var height = -1
        var density = -1f
        var failed = false
        var recording = false
    }

    /**
     * Samples the clock's alpha one bevel away on each axis to form an edge normal, lights and
     * tints the glyph colour, and returns premultiplied output as (body times alpha, alpha); fully
     * transparent pixels stay transparent.
     */
    private const val GLASS_SHADER = """
        uniform shader clock;
        uniform float2 size;
        uniform float bevel;
        half4 main(float2 p) {
            half4 src = clock.eval(p);
            if (src.a <= 0.001) return half4(0.0);
            float left = clock.eval(p - float2(bevel, 0.0)).a;
            float right = clock.eval(p + float2(bevel, 0.0)).a;
            float top = clock.eval(p - float2(0.0, bevel)).a;
            float bottom = clock.eval(p + float2(0.0, bevel)).a;
            float2 normal = float2(left - right, top - bottom);
            float edge = clamp(length(normal) * 1.6, 0.0, 1.0);
            float light = dot(normal, normalize(float2(-0.6, -0.8)));
            float y = p.y / max(size.y, 1.0);
            float x = p.x / max(size.x, 1.0);
            float reflection = exp(-pow((y + x * 0.18 - 0.32) * 9.0, 2.0));
            half3 tint = src.rgb / max(src.a, half(0.001));
            half3 body = mix(tint, half3(0.88, 0.94, 1.0), half(0.26));
            body *= half(0.66 + 0.28 * (1.0 - y));
            body = mix(body, half3(1.0), half(reflection * 0.65));
            body += half3(half(max(light, 0.0) * 0.65));
            body *= half(1.0 - max(-light, 0.0) * 0.32);
            half alpha = src.a * half(0.70 + edge * 0.28);
            return half4(clamp(body, 0.0, 1.0) * alpha, alpha);
        }
    """

    /**
     * One hook object shared by every hooked onDraw; it decides per call whether to redirect
     * drawing.
     */
    private val drawHook = object : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                if (!enabled()) return@runCatching
                val view = param.thisObject as? View ?: return@runCatching
                val state = states[view] ?: return@runCatching
                // Views that failed before, are already recording, or have no size fall through to
                // their normal draw.
                if (state.failed || state.recording || view.width <= 0 || view.height <= 0) {
                    return@runCatching
                }
                // observe only hooks onDraw(Canvas), so args[0] is the canvas parameter.
                val original = param.args[0] as? Canvas ?: return@runCatching
                val keyguard = view.context.getSystemService(KeyguardManager::class.java)
                val locked = keyguard?.isKeyguardLocked == true
                val power = view.context.getSystemService(PowerManager::class.java)
                // Redirects only when LockClockGlassScope.shouldApply accepts the current lock,
                // doze, interactive and hardware-acceleration state; the effect path ends in
                // drawRenderNode, which needs a hardware canvas.
                if (!LockClockGlassScope.shouldApply(
                        true,
                        locked,
                        dozing,
                        power?.isInteractive == true,
                        original.isHardwareAccelerated
                    )
                ) {
                    return@runCatching
                }

                // Uniforms and the effect must match the current size before recording starts.
                prepare(view, state)
                val recordingCanvas = state.node.beginRecording(view.width, view.height)
                // Set only after beginRecording succeeded, so a failure there leaves no recording
                // open.
                state.recording = true
                // The after callback reads this extra; when it is absent, the after callback does
                // nothing and the stock draw stands.
                param.setObjectExtra(FRAME, Frame(state, original))
                // onDraw now paints into the node instead of onto the screen.
                param.args[0] = recordingCanvas
            }.onFailure { error ->
                (param.thisObject as? View)?.let { states[it]?.failed = true }
                report("begin clock draw", error)
            }
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            // No Frame means this call was never redirected.
            val frame = param.getObjectExtra(FRAME) as? Frame ?: return
            runCatching {
                // The real canvas is restored first so the caller never keeps the recording
                // canvas.
                param.args[0] = frame.original
                // Ends the recording even when onDraw threw, so every beginRecording has a
                // matching end.
                frame.state.node.endRecording()
                frame.state.recording = false
                // If onDraw threw, the half-recorded node is not shown and the throwable still
                // reaches the caller.
                if (!param.hasThrowable()) frame.original.drawRenderNode(frame.state.node)
            }.onFailure { error ->
                frame.state.failed = true
                // Cleared here as well, so later draws are not blocked by the re-entry check.
                frame.state.recording = false
                runCatching {
                    // The child already drew itself into the render node. Clear the
                    // effect and replay the node natively.
                    frame.state.node.setRenderEffect(null)
                    frame.original.drawRenderNode(frame.state.node)
                }.onFailure { report("stock draw fallback", it) }
                report("finish clock draw", error)
            }
        }
    }

    override fun onHook() {
        // Compiles once up front only so shader errors reach the log early; the result is
        // discarded, and prepare compiles per view.
        runCatching { RuntimeShader(GLASS_SHADER) }
            .onFailure { report("shader compilation", it) }

        // The returned view is scanned as clock-face content, and any View arguments become
        // observed roots so later children are found too.
        hook("com.android.systemui.shared.plugins.MotoLsClockFacePlugin") {
            declaredMethods.filter { it.name == "onCreateView" || it.name == "findClockView" }
                .forEach { method ->
                    XposedBridge.hookMethod(method, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                if (param.hasThrowable()) return@runCatching
                                (param.result as? View)?.let { scan(it, true) }
                                param.args.filterIsInstance<View>().forEach { observeRoot(it, true) }
                            }.onFailure { report("Moto ${method.name}", it) }
                        }
                    })
                }
        }

        // The large and small faces each run in their own runCatching, so a failure in one
        // accessor does not skip the other.
        hook("com.android.systemui.shared.clocks.ClockRegistry") {
            declaredMethods.filter { it.name == "createCurrentClock" && it.parameterCount == 0 }
                .forEach { method ->
                    XposedBridge.hookMethod(method, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                if (param.hasThrowable()) return@runCatching
                                val clock = param.result ?: return@runCatching
                                listOf("getLargeClock", "getSmallClock").forEach { accessor ->
                                    runCatching {
                                        val face = XposedHelpers.callMethod(clock, accessor)
                                        val layout = XposedHelpers.callMethod(face, "getLayout")
                                        (XposedHelpers.callMethod(layout, "getViews") as? List<*>)
                                            ?.filterIsInstance<View>()
                                            ?.forEach { observeRoot(it, true) }
                                    }.onFailure { report("clock face $accessor", it) }
                                }
                            }.onFailure { report("clock registry", it) }
                        }
                    })
                }
        }

        // Views passed to any constructor of this layout are treated as clock-face roots.
        hook("com.android.systemui.plugins.clocks.DefaultClockFaceLayout") {
            XposedBridge.hookAllConstructors(this, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        if (param.hasThrowable()) return@runCatching
                        param.args.filterIsInstance<View>().forEach { observeRoot(it, true) }
                    }.onFailure { report("default clock face", it) }
                }
            })
        }

        // Every constructed instance is registered directly as a leaf, without the scope checks
        // scan applies.
        hook("com.android.keyguard.AnimatableClockView") {
            XposedBridge.hookAllConstructors(this, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching { observe(param.thisObject as View) }
                        .onFailure { report("observe legacy clock", it) }
                }
            })
        }

        // Fallback discovery that hooks the three-argument inflate and walks each inflated
        // SystemUI tree for clock hosts.
        runCatching {
            val inflate = LayoutInflater::class.java.getDeclaredMethod(
                "inflate",
                Int::class.javaPrimitiveType,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType
            )
            XposedBridge.hookMethod(inflate, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        if (param.hasThrowable()) return@runCatching
                        val view = param.result as? View ?: return@runCatching
                        // Restricts discovery to views whose context belongs to SystemUI.
                        if (view.context.packageName == "com.android.systemui") discover(view)
                    }.onFailure { report("inflated clock hosts", it) }
                }
            })
        }.onFailure { report("inflater hook", it) }

        // Track the doze state for the draw hook.
        hook("com.android.systemui.statusbar.StatusBarStateControllerImpl") {
            // Matches only the single-boolean overload, so the args[0] cast below holds.
            declaredMethods.filter {
                it.name == "setIsDozing" &&
                    it.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType))
            }.forEach { method ->
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            if (!param.hasThrowable()) dozing = param.args[0] as Boolean
                        }.onFailure { report("doze state", it) }
                    }
                })
            }
        }
    }

    /**
     * Read on every draw, so toggling the preference takes effect on the next frame; it defaults
     * to off.
     */
    private fun enabled(): Boolean =
        HookConfig.safeGetBoolean(modulePrefs, "lock_clock_liquid_glass", false)

    /** Installs an optional SystemUI integration. Build differences are normal and quiet. */
    private inline fun hook(className: String, installation: Class<*>.() -> Unit) {
        // initialize = false looks the class up without running its static initializers.
        runCatching { Class.forName(className, false, appClassLoader).installation() }
            .onFailure { error ->
                // ClassNotFoundException is a normal situation: the module runs against SystemUI
                // builds that simply lack this integration. Any other error is a genuine bug and
                // must not disappear silently.
                if (error !is ClassNotFoundException) report("install $className", error)
            }
    }

    /**
     * Returns an empty string when the view has no id or its entry name cannot be resolved.
     */
    private fun id(view: View): String = if (view.id == View.NO_ID) "" else runCatching {
        view.resources.getResourceEntryName(view.id)
    }.getOrDefault("")

    /**
     * Recursion stops at the first clock host; that host's subtree is then covered by observeRoot.
     */
    private fun discover(view: View) {
        val resource = id(view)
        val className = view::class.java.name
        if (LockClockGlassScope.isClockHost(resource, className)) {
            // Observe this host so children inflated later are found too, and scan for
            // children that are already present.
            observeRoot(view, insideClockFace = true)
        } else if (view is ViewGroup) {
            for (index in 0 until view.childCount) discover(view.getChildAt(index))
        }
    }

    /**
     * insideClockFace is passed down unchanged, so a whole subtree shares the caller's context.
     */
    internal fun scan(root: View, insideClockFace: Boolean) {
        // Only leaves can be clock text; containers are traversed and never become effect roots.
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                scan(root.getChildAt(index), insideClockFace)
            }
        } else {
            // Only String tags are considered; any other tag counts as null.
            val tagKey = root.tag as? String
            val className = root::class.java.name
            val resource = id(root)
            // Null for views that are not TextViews.
            val text = (root as? TextView)?.text
            val isClockLeaf = LockClockGlassScope.isClockText(
                tagKey, className, resource, insideClockFace, text
            )
            if (isClockLeaf) observe(root)
        }
    }

    internal fun observeRoot(root: View, insideClockFace: Boolean) {
        // put returns the previous value, so a non-null result means this root is already
        // observed.
        if (roots.put(root, true) != null) return
        scan(root, insideClockFace)
        // Each global layout rescans the whole root, catching leaves added later; observe returns
        // early for views it already knows.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            runCatching { scan(root, insideClockFace) }
                .onFailure { report("clock layout discovery", it) }
        }
        val attachment = object : View.OnAttachStateChangeListener {
            // Holds the exact ViewTreeObserver the listener was added to, because a view's
            // observer can change between attachments.
            private var observer: ViewTreeObserver? = null
            override fun onViewAttachedToWindow(attached: View) {
                runCatching {
                    // Query the current tree on each attachment and pair the listener with it.
                    observer = attached.viewTreeObserver
                    observer?.addOnGlobalLayoutListener(listener)
                    scan(attached, insideClockFace)
                }.onFailure { report("clock host attach", it) }
            }
            override fun onViewDetachedFromWindow(detached: View) {
                runCatching {
                    // Removing from a dead observer throws, so removal is skipped once the
                    // observer is no longer alive.
                    observer?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener)
                    observer = null
                }.onFailure { report("clock host detach", it) }
            }
        }
        root.addOnAttachStateChangeListener(attachment)
        // A root that is already attached gets no attach callback, so the callback is run by hand.
        if (root.isAttachedToWindow) attachment.onViewAttachedToWindow(root)
    }

    internal fun observe(view: View) {
        if (states.containsKey(view)) return
        // Walks from the runtime class up through its superclasses to the nearest declared
        // onDraw(Canvas). If a subclass does not override it, a parent's onDraw such as TextView's
        // is hooked, and drawHook fires for every instance but acts only on views in states.
        val method = generateSequence<Class<*>>(view::class.java) { it.superclass }
            .mapNotNull { type ->
                type.declaredMethods.firstOrNull { method ->
                    method.name == "onDraw" &&
                        method.parameterTypes.contentEquals(arrayOf(Canvas::class.java))
                }
            }
            .firstOrNull() ?: return
        // add returns true only the first time, which prevents duplicate hooks.
        if (drawMethods.add(method)) XposedBridge.hookMethod(method, drawHook)
        // Registered after hooking, so the effect applies from the view's next draw.
        states[view] = State()
    }

    /**
     * Rebuilds only when the size or density changed. For example, a 300 by 120 view at density
     * 2.0 sets size to (300, 120) and bevel to 2.3, and the next frame at the same size returns
     * early.
     */
    private fun prepare(view: View, state: State) {
        val density = view.resources.displayMetrics.density
        if (state.shader != null && state.width == view.width && state.height == view.height &&
            state.density == density
        ) {
            return
        }
        // An existing shader is reused; only its uniforms and the effect wrapping it are renewed.
        val shader = state.shader ?: RuntimeShader(GLASS_SHADER)
        shader.setFloatUniform("size", view.width.toFloat(), view.height.toFloat())
        // Scales the sample offset with density but never lets it drop below one pixel.
        shader.setFloatUniform("bevel", (1.15f * density).coerceAtLeast(1f))
        // The node covers the view's bounds at the origin, so it draws in the view's local
        // coordinates.
        state.node.setPosition(0, 0, view.width, view.height)
        state.node.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "clock"))
        state.shader = shader
        state.width = view.width
        state.height = view.height
        state.density = density
    }

    internal fun report(stage: String, error: Throwable) {
        // Log only the first error of each stage.
        if (errors.add(stage)) ErrorLogger.log(TAG, stage, error)
    }
}
