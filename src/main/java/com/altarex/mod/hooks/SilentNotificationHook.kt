/*
 * Changes SystemUI notification handling through Xposed hooks, which act only while the
 * notification_keep_silent_visible preference is on. Building or attaching a RankingCoordinator
 * registers its minimized and silent sectioners with SilentNotificationSections, whose routing
 * moves notifications the minimized sectioner would claim into the silent section. Rows are kept
 * out of the minimized state, and each NotificationStackScrollLayout gets a
 * SilentNotificationShadeLimit that rewrites mMaxDisplayedNotifications before layout work. Each
 * hook body runs inside runCatching and sends failures to report, so a missing class or field
 * leaves that part of stock behavior in place.
 */
package com.altarex.mod.hooks

import android.util.Log
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

object SilentNotificationHook : YukiBaseHooker() {
    private const val TAG = "MotoSilentNotification"

    /**
     * Queried on every hook call; the hooks stay installed while it is off and check it
     * themselves.
     */
    fun enabled(): Boolean =
        HookConfig.safeGetBoolean(modulePrefs, "notification_keep_silent_visible", false)

    /**
     * Stage names already reported, so each stage logs only its first failure.
     */
    private val errors = ConcurrentHashMap.newKeySet<String>()
    /**
     * One policy per stack layout, under weak keys; layouts built before the constructor hook have
     * no entry and are ignored by updateShadeLimit.
     */
    private val shadeLimits = WeakHashMap<Any, SilentNotificationShadeLimit>()
    /**
     * Updater classes whose onPreDraw is already hooked, so later layouts sharing that class add
     * no second hook.
     */
    private val hookedUpdaters = mutableSetOf<Class<*>>()
    private val sections = SilentNotificationSections()
    private var loggedPromotion = false

    override fun onHook() {
        installShadeLimitHook()
        runCatching {
            val coordinator = XposedHelpers.findClass(
                "com.android.systemui.statusbar.notification.collection.coordinator.RankingCoordinator",
                appClassLoader,
            )
            XposedBridge.hookAllConstructors(coordinator, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        // If a sectioner field is still null here, registerSections returns early
                        // and the attach hook retries; register skips a pair it already holds.
                        if (!param.hasThrowable()) registerSections(param.thisObject)
                    }.onFailure { report("register sections", it) }
                }
            })

            XposedBridge.hookAllMethods(coordinator, "attach", object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    runCatching { registerSections(param.thisObject) }
                        .onFailure { report("register sections at attach", it) }
                }
            })
        }.onFailure { report("install section hooks (stock behavior retained)", it) }

        runCatching {
            val row = XposedHelpers.findClass(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow",
                appClassLoader,
            )
            XposedBridge.hookAllMethods(row, "setIsMinimized", object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    runCatching {
                        // Only a true first argument is turned into false, so rows are never
                        // minimized while the feature is on.
                        if (enabled() && param.args.firstOrNull() == true) param.args[0] = false
                    }.onFailure { report("row presentation", it) }
                }
            })
        }.onFailure { report("install row hook (stock behavior retained)", it) }
    }

    private fun installShadeLimitHook() {
        runCatching {
            val host = XposedHelpers.findClass(
                "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout",
                appClassLoader,
            )
            XposedBridge.hookAllConstructors(host, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        if (param.hasThrowable()) return
                        val owner = param.thisObject
                        // Created before the updater lookup, so the policy exists even if that
                        // lookup fails; getOrPut keeps it if the hook fires again for the same
                        // object.
                        shadeLimits.getOrPut(owner) { SilentNotificationShadeLimit() }
                        val updater = XposedHelpers.getObjectField(owner, "mChildrenUpdater")
                        // Keyed by class because hookMethod affects every instance of that class.
                        if (updater != null && !hookedUpdaters.contains(updater.javaClass)) {
                            val preDraw = updater.javaClass.getDeclaredMethod("onPreDraw")
                            XposedBridge.hookMethod(preDraw, object : XC_MethodHook() {
                                override fun beforeHookedMethod(param: MethodHookParam) {
                                    runCatching {
                                        // this$0 holds the enclosing stack layout of the inner
                                        // updater; that object is the key in shadeLimits.
                                        val stack = XposedHelpers.getObjectField(param.thisObject, "this\$0")
                                            ?: return
                                        updateShadeLimit(stack)
                                    }.onFailure { report("shade limit before layout", it) }
                                }
                            })
                            hookedUpdaters.add(updater.javaClass)
                        }
                    }.onFailure { report("register shade limit", it) }
                }
            })
            // Updating before these entry points keeps the limit right for measuring and child
            // updates, not only at pre-draw.
            listOf(
                "requestChildrenUpdate", "updateContentHeight",
                "onMeasure", "setExpandedHeight",
            ).forEach { method ->
                XposedBridge.hookAllMethods(host, method, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching { updateShadeLimit(param.thisObject) }
                            .onFailure { report("shade limit " + method, it) }
                    }
                })
            }
        }.onFailure { report("install shade limit", it) }
    }

    fun updateShadeLimit(host: Any) {
        val policy = shadeLimits[host] ?: return
        val ambient = XposedHelpers.getObjectField(host, "mAmbientState") ?: return
        val current = XposedHelpers.getIntField(host, "mMaxDisplayedNotifications")
        val next = policy.update(
            current,
            enabled(),
            XposedHelpers.getIntField(ambient, "mStatusBarState"),
            XposedHelpers.getBooleanField(ambient, "mShadeExpanded"),
            XposedHelpers.getBooleanField(ambient, "mDozing"),
        )
        // Writes and logs only on change. Example: with state 0, shade expanded and not dozing, a
        // limit of 3 becomes -1 and logs "3 -> -1".
        if (next != current) {
            XposedHelpers.setIntField(host, "mMaxDisplayedNotifications", next)
            Log.i(TAG, "Shade notification limit $current -> $next")
        }
    }

    private fun registerSections(coordinator: Any) {
        val minimized = XposedHelpers.getObjectField(coordinator, "mMinimizedNotifSectioner") ?: return
        val silent = XposedHelpers.getObjectField(coordinator, "mSilentNotifSectioner") ?: return
        // Called once for each isInSection method not yet hooked, which is one method when both
        // sectioners share a class.
        sections.register(minimized, silent) { membership ->
            XposedBridge.hookMethod(membership, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    runCatching {
                        if (!enabled() || param.hasThrowable()) return
                        val stock = param.result as? Boolean ?: return
                        // invokeOriginalMethod skips installed hooks, so the minimized predicate
                        // yields its stock answer instead of the rerouted false; a non-Boolean
                        // return counts as false.
                        val result = sections.route(param.thisObject, stock) { original, method ->
                            XposedBridge.invokeOriginalMethod(
                                method,
                                original,
                                param.args,
                            ) == true
                        }
                        if (result != stock) param.result = result
                        // Logged once, the first time a notification the silent sectioner rejected
                        // is accepted through the minimized check.
                        if (result && !stock && !loggedPromotion) {
                            loggedPromotion = true
                            Log.i(TAG, "Minimized notification retained as silent card")
                        }
                    }.onFailure { report("section membership", it) }
                }
            })

            Log.i(
                TAG,
                "Hooked section predicate ${membership.declaringClass.name}; enabled=${enabled()}",
            )
        }
    }

    fun report(stage: String, error: Throwable) {
        // add returns false for a known stage, so later errors there are dropped.
        if (errors.add(stage)) ErrorLogger.log(TAG, stage, error)
    }
}
