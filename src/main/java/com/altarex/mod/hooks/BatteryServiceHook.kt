package com.altarex.mod.hooks

import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.factory.current
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * Installs two independent hooks on the battery service. Before hooking, each one checks by
 * reflection that its target member has the expected shape, and otherwise skips with a one-time
 * log line, so a firmware mismatch does not throw into the hooked process.
 */
object BatteryServiceHook : YukiBaseHooker() {

    private const val TAG = "BatteryServiceHook"
    private const val BATTERY_SERVICE = "com.android.server.BatteryService"
    private const val ADAPTIVE_CHARGING = "com.android.server.BatteryService\$MotoAdaptiveCharging"

    // Gap between the upper and lower charge limits.
    private const val CHARGE_LIMIT_HYSTERESIS = 5

    /**
     * Holds the keys of failures already logged; putIfAbsent on this concurrent map lets
     * reportOnce log each key once even when hooks run on several threads.
     */
    private val reportedFailures = ConcurrentHashMap<String, Boolean>()

    /**
     * Each installer catches its own errors, so a failure in the first does not stop the second
     * from being installed.
     */
    override fun onHook() {
        hookChargeLimit()
        hookOverTemperatureShutdown()
    }

    private fun hookChargeLimit() {
        try {
            // Checked before hooking so that a firmware lacking either field is skipped here
            // instead of failing inside the hook callback.
            if (!hasFields(ADAPTIVE_CHARGING, "mUpperLimit", "mLowerLimit")) {
                reportOnce("charge-limit-fields") {
                    "MotoAdaptiveCharging limit fields not found on this firmware, skipped"
                }
                return
            }
            findClass(ADAPTIVE_CHARGING).hook {
                injectMember {
                    method {
                        name = "readConfig"
                        emptyParam()
                    }
                    afterHook {
                        // Overwrite the limit fields after the charging config has been read.
                        try {
                            // The settings are read on every call, so a change takes effect the
                            // next time readConfig runs, and only after boot has completed.
                            if (!chargeLimitEnabled()) return@afterHook
                            val upper = HookConfig.coerceChargeLimit(
                                HookConfig.safeGetInt(modulePrefs, "battery_charge_limit_value", 80)
                            )
                            // The lower limit trails the upper by the hysteresis and is clamped at
                            // zero: an upper of 80 gives 75, and an upper of 3 would give 0 rather
                            // than -2.
                            val lower = (upper - CHARGE_LIMIT_HYSTERESIS).coerceAtLeast(0)
                            var written = false
                            val writeResult = runCatching {
                                instance?.current {
                                    // The && short-circuits, so mLowerLimit is written only after
                                    // mUpperLimit succeeded; written stays false if either write
                                    // fails or instance is null.
                                    written = runCatching { field { name = "mUpperLimit" }.set(upper) }.isSuccess &&
                                        runCatching { field { name = "mLowerLimit" }.set(lower) }.isSuccess
                                }
                            }
                            // Only an exception escaping the whole block is reported; a failed
                            // field write is absorbed by its inner runCatching and only leaves
                            // written false.
                            if (writeResult.exceptionOrNull() != null) {
                                reportOnce("charge-limit-write") {
                                    "MotoAdaptiveCharging limit fields could not be written"
                                }
                            }
                            // Replaces readConfig's return value with true only when both limits
                            // were written.
                            if (written) result = true
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(TAG, "MotoAdaptiveCharging charge-limit hook failed", e)
        }
    }

    private fun hookOverTemperatureShutdown() {
        try {
            if (!isVoidMethod(BATTERY_SERVICE, "shutdownIfOverTempLocked")) {
                reportOnce("overheat-method") {
                    "BatteryService.shutdownIfOverTempLocked is not a void method, skipped"
                }
                return
            }
            findClass(BATTERY_SERVICE).hook {
                injectMember {
                    method {
                        name = "shutdownIfOverTempLocked"
                        emptyParam()
                    }
                    beforeHook {
                        // Skip the over-temperature shutdown when it is disabled in the settings.
                        try {
                            // resultNull skips the original method, so this call does not shut
                            // down; isVoidMethod requires a void return before this hook is
                            // installed.
                            if (overheatShutdownDisabled()) resultNull()
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(TAG, "BatteryService over-temperature hook failed", e)
        }
    }

    /**
     * Both settings read as false until HookConfig reports boot completed, which leaves stock
     * behaviour in place during early boot.
     */
    private fun chargeLimitEnabled(): Boolean =
        HookConfig.isBootCompleted() &&
            HookConfig.safeGetBoolean(modulePrefs, "battery_charge_limit", false)

    private fun overheatShutdownDisabled(): Boolean =
        HookConfig.isBootCompleted() &&
            HookConfig.safeGetBoolean(modulePrefs, "battery_disable_overheat_shutdown", false)

    private fun hasFields(className: String, vararg names: String): Boolean = try {
        val klass = Class.forName(className, false, appClassLoader)
        // Every requested name must be among the class's own declared fields; inherited fields do
        // not count.
        names.all { name -> klass.declaredFields.any { it.name == name } }
    } catch (_: Throwable) {
        false
    }

    private fun isVoidMethod(className: String, methodName: String): Boolean = try {
        val klass = Class.forName(className, false, appClassLoader)
        val methods = klass.declaredMethods.filter { it.name == methodName }
        // If the method is overloaded, every overload must return void; no matching method at all
        // also yields false.
        methods.isNotEmpty() && methods.all { it.returnType == Void.TYPE }
    } catch (_: Throwable) {
        false
    }

    private fun reportOnce(key: String, message: () -> String) {
        // putIfAbsent returns null only for the first caller with a key, so the message is built
        // and logged once; the key stays marked even if logging throws.
        if (reportedFailures.putIfAbsent(key, true) == null) {
            try {
                ErrorLogger.log(TAG, message())
            } catch (_: Throwable) {
            }
        }
    }
}
