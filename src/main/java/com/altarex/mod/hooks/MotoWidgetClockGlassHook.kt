package com.altarex.mod.hooks

import android.appwidget.AppWidgetHostView
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Liquid-glass rendering for the text and icon views of the Motorola
 * time/weather widget. The views draw into a render node that carries a
 * runtime shader effect, which is then drawn onto the original canvas.
 */
object MotoWidgetClockGlassHook : YukiBaseHooker() {

    private const val TAG = "MotoWidgetClockGlass"
    /**
     * Each pixel samples the view's recorded drawing as "glyph" and is transparent where its alpha
     * is near zero. Alpha differences at bevel pixels on either side, per axis, give an edge
     * normal that drives edge strength and a directional light. The colour is un-premultiplied,
     * blended toward a pale tint, darkened downward and crossed by a diagonal highlight band, and
     * the output alpha is the source alpha times 0.70 to 0.98.
     */
    private const val SHADER = """
        uniform shader glyph;
        uniform float2 size;
        uniform float bevel;
        half4 main(float2 p) {
            half4 src = glyph.eval(p);
            if (src.a <= 0.001) return half4(0.0);
            float2 normal = float2(
                glyph.eval(p - float2(bevel, 0.0)).a - glyph.eval(p + float2(bevel, 0.0)).a,
                glyph.eval(p - float2(0.0, bevel)).a - glyph.eval(p + float2(0.0, bevel)).a);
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
     * Key under which the before hook passes its Frame to the after hook of the same onDraw call.
     */
    private const val FRAME = "motorolaTweak.motoWidgetGlassFrame"

    /**
     * Hosts that already have listeners, so observe adds them once per host; weak keys let
     * discarded hosts be collected.
     */
    private val roots = WeakHashMap<AppWidgetHostView, Boolean>()
    /**
     * Views accepted by scan; drawHook does nothing for views missing here, and scan skips views
     * already present.
     */
    private val states = WeakHashMap<View, State>()
    /**
     * onDraw methods already hooked, so a method shared by many views is hooked once.
     */
    private val methods = linkedSetOf<Method>()
    /**
     * Stage names already logged; report logs only the first failure of each stage.
     */
    private val errors = ConcurrentHashMap.newKeySet<String>()

    /**
     * Read on every callback, defaulting to off, so turning it off stops new glass drawing without
     * removing hooks.
     */
    fun enabled(): Boolean =
        HookConfig.safeGetBoolean(modulePrefs, "moto_widget_clock_liquid_glass", false)

    override fun onHook() {
        runCatching {
            if (!enabled()) return@runCatching
            // Compiled once and discarded: if construction throws, runCatching ends here and no
            // hook is installed.
            RuntimeShader(SHADER)
            listOf("setAppWidget", "updateAppWidget").forEach { method ->
                XposedBridge.hookAllMethods(AppWidgetHostView::class.java, method, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            if (!enabled() || param.hasThrowable()) return@runCatching
                            val host = param.thisObject as? AppWidgetHostView ?: return@runCatching
                            // Only widgets from this provider package are observed.
                            if (host.appWidgetInfo?.provider?.packageName == "com.motorola.timeweatherwidget") {
                                observe(host)
                            }
                        }.onFailure { report("widget update", it) }
                    }
                })
            }
        }.onFailure { report("install", it) }
    }

    private fun observe(host: AppWidgetHostView) {
        // Scanned on every widget update, since an update can bring new views, even when listeners
        // already exist.
        scan(host, host)
        // put returns the previous value, so non-null means this host was registered before.
        if (roots.put(host, true) != null) return
        // Rescans after each layout pass to catch views added after the first scan.
        val layout = ViewTreeObserver.OnGlobalLayoutListener {
            runCatching { if (enabled()) scan(host, host) }.onFailure { report("widget layout", it) }
        }
        val attach = object : View.OnAttachStateChangeListener {
            // Keeps the observer the listener was added to, so detach removes it from that same
            // observer.
            private var observer: ViewTreeObserver? = null

            override fun onViewAttachedToWindow(view: View) {
                runCatching {
                    observer = view.viewTreeObserver
                    observer?.addOnGlobalLayoutListener(layout)
                    if (enabled()) scan(host, host)
                }.onFailure { report("attach", it) }
            }

            override fun onViewDetachedFromWindow(view: View) {
                runCatching {
                    // Calling a ViewTreeObserver that is no longer alive throws, so a dead one is
                    // skipped.
                    observer?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(layout)
                    observer = null
                }.onFailure { report("detach", it) }
            }
        }
        host.addOnAttachStateChangeListener(attach)
        // A host that is already attached gets no attach callback, so it is invoked directly.
        if (host.isAttachedToWindow) attach.onViewAttachedToWindow(host)
    }

    /**
     * Recurses depth first through groups. Only TextView and ImageView leaves whose resource entry
     * name passes isGlassPart are tracked. A view with no id or an unknown id is checked with an
     * empty name.
     */
    fun scan(view: View, host: AppWidgetHostView) {
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) scan(view.getChildAt(index), host)
            return
        }
        if (view !is TextView && view !is ImageView) return
        val id = if (view.id == View.NO_ID) "" else runCatching {
            view.resources.getResourceEntryName(view.id)
        }.getOrDefault("")
        if (!MotoWidgetClockScope.isGlassPart(id) || states.containsKey(view)) return

        // Walks the class and then its superclasses, so the most-derived onDraw(Canvas) is found
        // first. A view with none gets no state and is retried on the next scan.
        val onDraw = generateSequence<Class<*>>(view.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull { it.name == "onDraw" && it.parameterTypes.contentEquals(arrayOf(Canvas::class.java)) }
            ?: return
        if (methods.add(onDraw)) XposedBridge.hookMethod(onDraw, drawHook)
        // Reached only if hooking did not throw, so every tracked view has a hooked onDraw.
        states[view] = State(host)
    }

    private val drawHook = object : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                if (!enabled()) return@runCatching
                val view = param.thisObject as? View ?: return@runCatching
                val state = states[view] ?: return@runCatching
                val host = state.host.get() ?: return@runCatching
                val provider = host.appWidgetInfo?.provider?.packageName
                if (!MotoWidgetClockScope.shouldApply(true, provider, onWorkspace(host))) return@runCatching
                val canvas = param.args[0] as? Canvas ?: return@runCatching
                // Skips views that failed before, nested draws while the node is recording,
                // software canvases (drawRenderNode needs hardware acceleration) and zero-sized
                // views.
                if (state.failed || state.recording || !canvas.isHardwareAccelerated ||
                    view.width <= 0 || view.height <= 0) return@runCatching

                // Set up on the first draw and again only when the size changes. For example, a
                // 300x120 view at density 2.75 gets size (300, 120) and a bevel of 2.75. The
                // effect is rebuilt each time.
                if (state.shader == null || state.width != view.width || state.height != view.height) {
                    val shader = state.shader ?: RuntimeShader(SHADER)
                    shader.setFloatUniform("size", view.width.toFloat(), view.height.toFloat())
                    shader.setFloatUniform("bevel", view.resources.displayMetrics.density.coerceAtLeast(1f))
                    state.node.setPosition(0, 0, view.width, view.height)
                    state.node.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "glyph"))
                    state.shader = shader
                    state.width = view.width
                    state.height = view.height
                }
                val recording = state.node.beginRecording(view.width, view.height)
                // Set before the canvas swap so a nested onDraw on this view is left alone.
                state.recording = true
                param.setObjectExtra(FRAME, Frame(state, canvas))
                // The view draws into the render node instead of the original canvas.
                param.args[0] = recording
            }.onFailure { report("begin draw", it) }
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                // No Frame means the before hook skipped this call, so nothing needs restoring.
                val frame = param.getObjectExtra(FRAME) as? Frame ?: return@runCatching
                // The original canvas goes back into the arguments before anything else can fail.
                param.args[0] = frame.canvas
                // If finishing or drawing the recording fails, the state is
                // marked failed and the recording is replayed without the effect.
                runCatching {
                    frame.state.node.endRecording()
                    frame.state.recording = false
                    // If onDraw threw, the recording is ended but not drawn, and the exception
                    // still propagates.
                    if (!param.hasThrowable()) frame.canvas.drawRenderNode(frame.state.node)
                }.onFailure { throwable ->
                    frame.state.failed = true
                    frame.state.recording = false
                    // Drop the shader effect before replaying the recording.
                    runCatching {
                        frame.state.node.setRenderEffect(null)
                        frame.canvas.drawRenderNode(frame.state.node)
                    }.onFailure { report("stock fallback", it) }
                    report("finish draw", throwable)
                }
            }.onFailure { report("draw callback", it) }
        }
    }

    private fun onWorkspace(host: AppWidgetHostView): Boolean {
        // Returns true only if some ancestor's class name matches exactly; subclasses do not
        // match.
        var parent = host.parent
        while (parent != null) {
            if (parent.javaClass.name == "com.android.launcher3.Workspace") return true
            parent = parent.parent
        }
        return false
    }

    /**
     * Called from every failure path; later errors of a stage already logged are dropped.
     */
    fun report(stage: String, error: Throwable) {
        if (errors.add(stage)) ErrorLogger.log(TAG, stage, error)
    }

    /**
     * One per tracked view. The host is held weakly because it reaches the view through its tree,
     * and a strong reference from this value would keep the WeakHashMap key alive.
     */
    private class State(widget: AppWidgetHostView) {
        val host = WeakReference(widget)
        /**
         * Reused across frames; its position is updated only when the size changes.
         */
        val node = RenderNode("Moto widget text and weather icons")
        var shader: RuntimeShader? = null
        var width = 0
        var height = 0
        /**
         * True between beginRecording and the after hook's endRecording.
         */
        var recording = false
        var failed = false
    }

    /**
     * Pairs the view's state with the canvas onDraw first received, so the after hook can restore
     * and draw onto it.
     */
    private data class Frame(val state: State, val canvas: Canvas)
}
