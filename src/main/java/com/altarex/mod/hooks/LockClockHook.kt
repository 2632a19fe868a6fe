/*
 * Forces the keyguard clock to its large size whenever the "lock_keep_large_clock" preference is
 * on, by hooking SystemUI through Xposed. onHook first runs installReactive, which hooks reads and
 * writes on the coroutine StateFlow classes and then registers the clock-size and centering flows
 * that SystemUI clock objects store in fields, so that only those registered flows have their
 * values rewritten. It then hooks older methods that pass the size as an int. Errors are logged
 * once per stage name, and a final report is made when no hook at all was installed.
 */
package com.altarex.mod.hooks

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

object LockClockHook : YukiBaseHooker() {

    private const val TAG = "AltaRexMod"
    /**
     * Int size codes matched by the int-based hooks, which swap SMALL (1) for LARGE (0).
     */
    private const val LARGE = 0
    private const val SMALL = 1

    /**
     * Stage names already logged; add returns false for a repeat, so each stage is logged at most
     * once.
     */
    private val reportedErrors = ConcurrentHashMap.newKeySet<String>()
    /**
     * Flows carrying ClockSize values, held as weak keys so that registering a flow does not keep
     * it alive.
     */
    private val sizeStreams = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())
    /**
     * Flows carrying Boolean centering flags; the hooks check this map first, so a flow in both
     * maps is handled as a centering flow.
     */
    private val centerStreams = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())

    override fun onHook() {
        LockNotificationLayout.install(appClassLoader, ::enabled)
        // Starts from the number of field-owner classes hooked; the generic flow hooks are not
        // counted.
        var installed = installReactive()

        runCatching {
            val controller = Class.forName("com.android.systemui.shade.NotificationPanelViewController", false, appClassLoader)
            controller.declaredMethods
                .filter { it.name == "getClockSize" && it.parameterCount == 0 && it.returnType == Int::class.javaPrimitiveType }
                .forEach {
                    XposedBridge.hookMethod(it, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            runCatching {
                                // Changes only a normal return, so a call that threw keeps its
                                // exception; a result of 1 becomes 0.
                                if (enabled() && !param.hasThrowable() && param.result == SMALL) param.result = LARGE
                            }.onFailure { error -> report("clock size", error) }
                        }
                    })
                    installed++
                }
        }.onFailure { if (it !is ClassNotFoundException) report("legacy size decision", it) }

        listOf(
            "com.android.keyguard.KeyguardStatusViewController",
            "com.android.keyguard.KeyguardClockSwitchController",
        ).forEach { className ->
            runCatching {
                val controller = Class.forName(className, false, appClassLoader)
                controller.declaredMethods
                    .filter { method ->
                        method.name == "displayClock" &&
                            method.parameterTypes.toList() == listOf(Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
                    }
                    .forEach {
                        XposedBridge.hookMethod(it, object : XC_MethodHook() {
                            override fun beforeHookedMethod(param: MethodHookParam) {
                                runCatching {
                                    // Rewrites the size before the original method runs, so
                                    // displayClock(1, true) runs as displayClock(0, true) and the
                                    // Boolean is left as it was.
                                    if (enabled() && param.args[0] == SMALL) param.args[0] = LARGE
                                }.onFailure { error -> report("display clock", error) }
                            }
                        })
                        installed++
                    }
            }.onFailure { if (it !is ClassNotFoundException) report("legacy controller: $className", it) }
        }

        // Reached only when no owner class had matching StateFlow fields and neither legacy method
        // signature was found.
        if (installed == 0) report("unsupported", IllegalStateException("No compatible keyguard clock entry points"))
    }

    /**
     * Hooks every instance of both flow classes but acts only on instances found in the two maps,
     * and returns the number of owner classes whose constructors were hooked.
     */
    private fun installReactive(): Int {
        val flowClasses = listOf(
            "kotlinx.coroutines.flow.ReadonlyStateFlow",
            "kotlinx.coroutines.flow.StateFlowImpl",
        )
        for (className in flowClasses) {
            runCatching {
                val flow = Class.forName(className, false, appClassLoader)
                flow.declaredMethods
                    .filter { it.name == "getValue" && it.parameterCount == 0 }
                    .forEach { method ->
                        XposedBridge.hookMethod(method, object : XC_MethodHook() {
                            override fun afterHookedMethod(param: MethodHookParam) {
                                runCatching {
                                    // This read hook does not check enabled() itself; mapValue and
                                    // mapSize return the value unchanged when the preference is
                                    // off.
                                    if (!param.hasThrowable()) {
                                        val center = centerStreams.containsKey(param.thisObject)
                                        if (center || sizeStreams.containsKey(param.thisObject)) {
                                            param.result = mapValue(param.result, center)
                                        }
                                    }
                                }.onFailure { report("state value", it) }
                            }
                        })
                    }
                // Because && binds tighter than ||, this keeps updateState or compareAndSet taking
                // two Object parameters, and setValue taking one. In all three the new value is
                // the last argument.
                flow.declaredMethods
                    .filter { method ->
                        (method.name == "updateState" || method.name == "compareAndSet") &&
                            method.parameterTypes.toList() == listOf(Any::class.java, Any::class.java) ||
                            method.name == "setValue" && method.parameterTypes.toList() == listOf(Any::class.java)
                    }
                    .forEach { method ->
                        XposedBridge.hookMethod(method, object : XC_MethodHook() {
                            override fun beforeHookedMethod(param: MethodHookParam) {
                                runCatching {
                                    // Mapping the incoming value changes the stored state itself,
                                    // not only what getValue returns.
                                    if (enabled()) {
                                        val center = centerStreams.containsKey(param.thisObject)
                                        if (center || sizeStreams.containsKey(param.thisObject)) {
                                            val args = param.args
                                            args[args.lastIndex] = mapValue(args[args.lastIndex], center)
                                        }
                                    }
                                }.onFailure { report("state write", it) }
                            }
                        })
                    }
            }.onFailure { report("stream hooks: $className", it) }
        }

        var installed = 0
        val owners = listOf(
            "com.android.systemui.keyguard.domain.interactor.KeyguardClockInteractor",
            "com.android.systemui.keyguard.ui.viewmodel.KeyguardClockViewModel",
            "com.android.systemui.keyguard.ui.viewmodel.ClockViewModel",
        )
        val fieldNames = setOf("clockSize", "dynamicClockSize", "clockShouldBeCentered")
        // A missing class throws ClassNotFoundException, which is skipped silently so that owners
        // absent from this SystemUI cost nothing.
        for (className in owners) runCatching {
            val owner = Class.forName(className, false, appClassLoader)
            // Only fields declared as StateFlow are taken; registerStream then reaches the flows
            // their values wrap.
            val fields = owner.declaredFields.filter { it.name in fieldNames && it.type.name == "kotlinx.coroutines.flow.StateFlow" }
            if (fields.isNotEmpty()) {
                // The fields are read after each constructor has finished, once they have been
                // assigned.
                XposedBridge.hookAllConstructors(owner, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching {
                            fields.forEach { field ->
                                field.isAccessible = true
                                // A field named clockShouldBeCentered goes to the centering map;
                                // every other matching field goes to the size map.
                                field.get(param.thisObject)?.let { registerStream(it, field.name == "clockShouldBeCentered") }
                            }
                        }.onFailure { report("reactive field: $className", it) }
                    }
                })
                installed++
            }
        }.onFailure { if (it !is ClassNotFoundException) report("reactive install: $className", it) }
        return installed
    }

    /**
     * Registers the stream and any StateFlow-typed fields inside it, down to depth 2, which is the
     * stream plus two nested levels. When put returns a non-null value, the stream was already
     * registered, and that return ends cycles and repeats.
     */
    private fun registerStream(stream: Any, centered: Boolean, depth: Int = 0) {
        if (depth > 2) return
        val streams = if (centered) centerStreams else sizeStreams
        if (streams.put(stream, true) != null) return
        // Follow wrapped state flows so the backing StateFlowImpl gets tracked too
        stream.javaClass.declaredFields
            .filter { it.type.name in setOf(
                "kotlinx.coroutines.flow.StateFlow",
                "kotlinx.coroutines.flow.MutableStateFlow",
                "kotlinx.coroutines.flow.StateFlowImpl",
            ) }
            .forEach { field ->
                field.isAccessible = true
                field.get(stream)?.let { registerStream(it, centered, depth + 1) }
            }
        // When a StateFlowImpl is registered with the preference on, its current value is mapped
        // right away. This way a flow that already holds SMALL switches to LARGE without waiting
        // for the next write.
        if (stream.javaClass.name == "kotlinx.coroutines.flow.StateFlowImpl" && enabled()) {
            val state = stream.javaClass.getDeclaredField("_state").apply { isAccessible = true }
            val current = state.get(stream)
            val mapped = mapValue(current, centered)
            // The values are compared with equals, so setValue is only invoked when mapping
            // changed the value. The setValue hook then maps the value again, which leaves LARGE
            // or true as it is.
            if (current != mapped) stream.javaClass.getDeclaredMethod("setValue", Any::class.java).apply { isAccessible = true }.invoke(stream, mapped)
        }
    }

    /**
     * For centering flows, any Boolean becomes true while the preference is on; values that are
     * not Boolean pass through. If mapping fails, the original value is returned.
     */
    private fun mapValue(value: Any?, centered: Boolean): Any? = if (centered) {
        runCatching { if (enabled() && value is Boolean) true else value }
            .onFailure { report("center emission", it) }
            .getOrDefault(value)
    } else mapSize(value)

    /**
     * Only SMALL or LARGE constants of the ClockSize enum are replaced, both by the enum's LARGE
     * constant. Other constants, other enums, values that are not enums, or an enum with no LARGE
     * constant come back unchanged.
     */
    private fun mapSize(value: Any?): Any? = runCatching {
        if (!enabled() || value !is Enum<*>) return@runCatching value
        val type = value.declaringJavaClass
        if (type.name != "com.android.systemui.keyguard.shared.model.ClockSize") return@runCatching value
        val large = type.enumConstants?.filterIsInstance<Enum<*>>()?.firstOrNull { it.name == "LARGE" }
        if (large == null || value.name != "SMALL" && value.name != "LARGE") value else large
    }.onFailure { report("reactive emission", it) }.getOrDefault(value)

    /**
     * Defaults to false, so every hook leaves values untouched until the preference is set.
     */
    private fun enabled(): Boolean = HookConfig.safeGetBoolean(modulePrefs, "lock_keep_large_clock", false)

    /**
     * Logs under the "LockClock" prefix only the first error seen for each stage name.
     */
    fun report(stage: String, error: Throwable) {
        if (reportedErrors.add(stage)) ErrorLogger.log(TAG, "LockClock $stage", error)
    }
}
