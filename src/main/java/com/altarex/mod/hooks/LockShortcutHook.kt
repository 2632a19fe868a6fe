/*
 * Resizes the lock screen's start and end shortcut buttons in SystemUI and can swap their
 * background for a glass-style surface, driven by module preferences. onHook hooks the
 * LaunchableImageView constructors and passes each new instance to observe. On attach, observe
 * adds a pre-draw listener, but only to views whose resource entry is start_button or end_button.
 * That listener calls apply before each draw; apply saves the view's first geometry and background
 * in states, then scales from or restores that record. Failures in hooking, listener setup and
 * apply go to report.
 */
package com.altarex.mod.hooks

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.WeakHashMap
import kotlin.math.roundToInt

object LockShortcutHook : YukiBaseHooker() {

    private const val TAG = "AltaRexMod"

    // Original geometry and background of each shortcut view, captured the first time it is adjusted.
    private val states = WeakHashMap<View, State>()
    /**
     * Marks views that already have an attach listener, so a view passed to observe twice is wired
     * only once; weak keys let the views be collected.
     */
    private val observed = WeakHashMap<View, Boolean>()

    /**
     * Holds the stage names already logged; it gains one entry per distinct stage string.
     */
    private val reportedErrors = mutableSetOf<String>()

    /**
     * The captured fields (size, padding as left/top/right/bottom, background, tint) never change.
     * The var fields hold what apply last applied, so it can spot preference changes and rebuild
     * the backdrop only when needed.
     */
    private data class State(
        val width: Int,
        val height: Int,
        val padding: IntArray,
        val background: Drawable?,
        val tint: ColorStateList?,
        var percent: Int = 100,
        var blurred: Boolean = false,
        var blurAvailable: Boolean = false,
        var customBackground: Drawable? = null,
    )

    override fun onHook() {
        runCatching {
            // The class is looked up through appClassLoader without being initialized; if it is
            // missing, Class.forName throws and the install failure is reported.
            XposedBridge.hookAllConstructors(
                Class.forName(
                    "com.android.systemui.animation.view.LaunchableImageView",
                    false,
                    appClassLoader,
                ),
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching { observe(param.thisObject as View) }
                            .onFailure { report("observe", it) }
                    }
                },
            )
            Log.i(TAG, "LockShortcut hooks installed")
        }.onFailure { report("install", it) }
    }

    private fun observe(view: View) {
        // put returns the previous value, so a non-null result means this view was already seen.
        if (observed.put(view, true) != null) return
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            private var observer: ViewTreeObserver? = null
            private var listener: ViewTreeObserver.OnPreDrawListener? = null

            override fun onViewAttachedToWindow(v: View) {
                runCatching {
                    // A view without an id gets an empty name and so never gets a listener.
                    val name = if (v.id == View.NO_ID) "" else v.resources.getResourceEntryName(v.id)
                    if (name == "start_button" || name == "end_button") {
                        val draw = ViewTreeObserver.OnPreDrawListener {
                            runCatching { apply(v) }.onFailure { report("apply", it) }
                            true
                        }
                        listener = draw
                        // Keeping the exact observer lets detach remove the listener from the same
                        // instance it was added to.
                        observer = v.viewTreeObserver.also { it.addOnPreDrawListener(draw) }
                    }
                }.onFailure { report("attach", it) }
            }

            override fun onViewDetachedFromWindow(v: View) {
                runCatching {
                    // A ViewTreeObserver that is no longer alive throws when used, so removal is
                    // skipped in that case.
                    listener?.let { if (observer?.isAlive == true) observer?.removeOnPreDrawListener(it) }
                    observer = null
                    listener = null
                }.onFailure { report("detach", it) }
            }
        })
    }

    fun apply(view: View) {
        val prefs = modulePrefs
        val blurEnabled = HookConfig.safeGetBoolean(prefs, "lock_shortcut_blur", false)
        val percent = HookConfig.coerceLockShortcutSize(
            HookConfig.safeGetInt(prefs, "lock_shortcut_size_percent", 100)
        )
        // With default preferences and no saved state there is nothing to change or restore. Once
        // a view has state, apply keeps running so it can restore it.
        if (!blurEnabled && percent == 100 && !states.containsKey(view)) return

        val params = view.layoutParams ?: return
        // Skips match-parent or wrap-content sizes (negative values) and views not yet laid out,
        // so the saved baseline is always a fixed positive size.
        if (params.width <= 0 || params.height <= 0 || view.width <= 0) return

        // The first successful call saves the baseline. Later calls scale from it, not from the
        // already scaled params, so scaling never compounds.
        val state = states.getOrPut(view) {
            State(
                params.width,
                params.height,
                intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom),
                view.background,
                view.backgroundTintList,
            )
        }
        val fraction = percent / 100f
        // For example, a 56 px baseline at 80% gives 44.8, which rounds to 45.
        val width = (state.width * fraction).roundToInt()
        val height = (state.height * fraction).roundToInt()
        // Setting layoutParams requests a layout, and this runs on every pre-draw, so it is done
        // only when the size actually differs.
        if (params.width != width || params.height != height) {
            params.width = width
            params.height = height
            view.layoutParams = params
        }

        val targetPadding = state.padding.map { (it * fraction).roundToInt() }
        if (
            view.paddingLeft != targetPadding[0]
            || view.paddingTop != targetPadding[1]
            || view.paddingRight != targetPadding[2]
            || view.paddingBottom != targetPadding[3]
        ) {
            view.setPadding(targetPadding[0], targetPadding[1], targetPadding[2], targetPadding[3])
        }

        val blurAvailable =
            blurEnabled && view.context.getSystemService(WindowManager::class.java).isCrossWindowBlurEnabled

        // The backdrop is rebuilt only when blur was just turned on, the size changed, or blur
        // availability changed; otherwise the cached drawable is reused.
        if (blurEnabled
            && (!state.blurred || state.percent != percent || state.blurAvailable != blurAvailable)
        ) {
            state.customBackground = makeBackground(view, state, width, height, blurAvailable)
        }

        if (blurEnabled) {
            if (view.background !== state.customBackground) {
                view.background = state.customBackground
            }
            if (view.backgroundTintList != null) {
                view.backgroundTintList = null
            }
        } else if (state.blurred) {
            // Runs only on the switch from blur on to off, because state.blurred is set to false
            // at the end of this call.
            view.background = state.background
            view.backgroundTintList = state.tint
            state.customBackground = null
        }

        // Compares against the values saved at the end of the previous call, so a log line appears
        // only when something changes.
        val changed = state.percent != percent
            || state.blurred != blurEnabled
            || state.blurAvailable != blurAvailable
        if (changed) {
            Log.i(
                TAG,
                "LockShortcut ${view.resources.getResourceEntryName(view.id)}: size=$percent% " +
                    "target=${width}x$height blur=$blurEnabled backdrop=$blurAvailable",
            )
        }
        state.percent = percent
        state.blurred = blurEnabled
        state.blurAvailable = blurAvailable
    }

    private fun makeBackground(
        view: View,
        state: State,
        width: Int,
        height: Int,
        blurAvailable: Boolean,
    ): Drawable {
        // Half the shorter side makes a pill or circle; for example, a 45x45 view gets a 22.5 px
        // radius.
        val corner = minOf(width, height) / 2f
        val content = LiquidGlassSurface.create(
            view,
            corner,
            blurAvailable,
            true,
            true,
            false,
        ) { report("backdrop blur (using translucent fallback)", it) }
        // A translucent white ripple (alpha 0x30) drawn over the glass content, clipped by an oval
        // mask.
        val ripple = RippleDrawable(
            ColorStateList.valueOf(0x30FFFFFF),
            content,
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.WHITE)
            },
        )
        // The original background is kept for the activated state.
        val activatedBackground = state.background?.constantState?.newDrawable()?.mutate()?.also { drawable ->
            state.tint?.let(drawable::setTintList)
        }
        // With no copyable original background, only the ripple is returned; otherwise the
        // activated state shows a tinted copy of the original.
        return if (activatedBackground == null) {
            ripple
        } else {
            StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_activated), activatedBackground)
                // An empty state set matches every state, so it must come after the activated
                // entry.
                addState(intArrayOf(), ripple)
            }
        }
    }

    fun report(stage: String, error: Throwable) {
        // add returns false for a stage that was already logged, so only the first error of each
        // stage is logged.
        if (reportedErrors.add(stage)) {
            ErrorLogger.log(TAG, "LockShortcut $stage", error)
        }
    }
}
