/*
 * Hooks the keyguard PIN controller and its password entry so that, when the module preference is
 * on and the policy accepts the configured length, the OK button is hidden and verification runs
 * after the last digit. Attaching a controller builds one State that is reachable from both the
 * controller and its entry view, so hooks on either side share the same flags. The append hook
 * marks a keypress and then calls verifyPasswordAndUnlock. The verify hook blocks any call the
 * policy rejects. Backspace and reset clear the flags, and lifecycle hooks re-run refresh so
 * preference changes take effect.
 */
package com.altarex.mod.hooks

import android.view.View
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/* Normal keypad/backspace events update the entry only; we call the stock verifier once the configured PIN length is
reached. Any failure restores the stock OK button and leaves the stock UI in charge. */
object LockPinAutoConfirmHook : YukiBaseHooker() {
    private const val TAG = "AltaRexMod"
    private const val PIN_CONTROLLER = "com.android.keyguard.KeyguardPINViewController"
    /**
     * Entry views and controllers point to the same State; weak keys let an entry drop out once
     * its keyguard view or controller is collected.
     */
    private val entries = WeakHashMap<View, State>()
    private val controllers = WeakHashMap<Any, State>()
    /**
     * Stage names already logged, so report logs each stage at most once per process.
     */
    private val reported = mutableSetOf<String>()

    /**
     * A missing class or method throws inside runCatching and stops installation there. Hooks
     * installed before that point stay in place but do nothing, because they only act on a State
     * that attach registers.
     */
    override fun onHook() {
        runCatching {
            val pinController = Class.forName(PIN_CONTROLLER, false, appClassLoader)
            val passwordText = Class.forName(
                "com.android.keyguard.PasswordTextView",
                false,
                appClassLoader
            )
            val abstractController = Class.forName(
                "com.android.keyguard.KeyguardAbsKeyInputViewController",
                false,
                appClassLoader
            )
            // Looked up on the abstract controller because that class declares the method; the
            // hook still sees the PIN controller instance as thisObject.
            val verify = abstractController.getDeclaredMethod("verifyPasswordAndUnlock")
            val append = XposedHelpers.findMethodExact(
                passwordText,
                "append",
                Char::class.javaPrimitiveType
            )
            val backspace = passwordText.getDeclaredMethod("deleteLastChar")
            val reset = XposedHelpers.findMethodExact(
                passwordText,
                "reset",
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType
            )
            // Only registered controllers are affected, and only while managed. A verify call goes
            // through when the entry is enabled and the policy accepts the target, current length
            // and both flags.
            XposedBridge.hookMethod(verify, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val state = controllers[param.thisObject] ?: return
                    runCatching {
                        refresh(state)
                        if (state.managed) {
                            val entry = state.entry.get() ?: return
                            if (!entry.isEnabled || !PinAutoConfirmPolicy.shouldSubmit(
                                    state.target,
                                    enteredLength(entry),
                                    state.appending,
                                    state.submitted
                                )
                            ) {
                                // Setting a result before the method runs skips the stock
                                // verification entirely.
                                param.result = null
                                return
                            }
                            // Stays true until backspace, reset or restore clears it.
                            state.submitted = true
                        }
                    }.onFailure { fail(state, "verify", it) }
                }
            })
            XposedBridge.hookMethod(append, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val state = entries[param.thisObject] ?: return
                    runCatching {
                        refresh(state)
                        // The flag is true only while a managed keypress is in progress. It is
                        // read both by the after-hook and by the verify call that the after-hook
                        // triggers.
                        state.appending = state.managed
                    }.onFailure { fail(state, "append start", it) }
                }

                override fun afterHookedMethod(param: MethodHookParam) {
                    val state = entries[param.thisObject] ?: return
                    runCatching {
                        val entry = state.entry.get() ?: return@runCatching
                        // Submits only if the stock append did not throw and the entry is shown
                        // and enabled. The call re-enters the verify hook while appending is still
                        // true, so the policy runs again there and sets submitted.
                        if (!param.hasThrowable() && state.managed && entry.isShown &&
                            entry.isEnabled && PinAutoConfirmPolicy.shouldSubmit(
                                state.target,
                                enteredLength(entry),
                                state.appending,
                                state.submitted
                            )
                        ) {
                            state.controller.get()?.let {
                                XposedHelpers.callMethod(it, "verifyPasswordAndUnlock")
                            }
                        }
                    }.onFailure { fail(state, "append finish", it) }
                    // Cleared outside runCatching, so appending is false again even when the block
                    // above failed or returned early.
                    state.appending = false
                }
            })
            // Shared by deleteLastChar and reset. Any edit clears both flags, so a later keypress
            // that reaches the target length can submit again.
            val edit = object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val state = entries[param.thisObject] ?: return
                    runCatching {
                        state.appending = false
                        state.submitted = false
                        refresh(state)
                    }.onFailure { fail(state, "edit", it) }
                }
            }
            XposedBridge.hookMethod(backspace, edit)
            XposedBridge.hookMethod(reset, edit)
            // Covers every onViewAttached overload; attach itself skips subclasses by comparing
            // the exact class name.
            val attaches = XposedBridge.hookAllMethods(
                pinController,
                "onViewAttached",
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        runCatching { attach(param.thisObject) }
                            .onFailure { report("attach", it) }
                    }
                }
            )
            // Without an attach hook no State is ever created; throwing here lets the install
            // failure be reported.
            check(attaches.isNotEmpty()) { "PIN attach entry point unavailable; keeping stock UI" }
            for (name in listOf(
                "updateAutoConfirmationState",
                "resetState",
                "onResume"
            )) {
                XposedBridge.hookAllMethods(pinController, name, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        val state = controllers[param.thisObject] ?: return
                        runCatching { refresh(state) }
                            .onFailure { fail(state, name, it) }
                    }
                })
            }
        }.onFailure { report("install (stock PIN UI retained)", it) }
    }

    /**
     * Re-attaching a known controller only refreshes it. A missing field or a wrong type throws
     * before anything is registered, and the caller reports that error.
     */
    private fun attach(controller: Any) {
        if (controller.javaClass.name != PIN_CONTROLLER) return
        controllers[controller]?.let { refresh(it); return }
        val pinView = XposedHelpers.getObjectField(controller, "mView") as View
        val entry = XposedHelpers.getObjectField(pinView, "mPasswordEntry") as View
        val button = XposedHelpers.getObjectField(pinView, "mOkButton") as View
        // Fails early if the entry text cannot be read
        enteredLength(entry)
        val state = State(controller, entry, button)
        controllers[controller] = state
        entries[entry] = state
        refresh(state)
    }

    /**
     * Example: the preference is on, the target is the default 6, and the policy accepts the
     * stored length. The button becomes INVISIBLE and target is set to 6. If the preference is off
     * or the state has failed, restore runs instead.
     */
    private fun refresh(state: State) {
        val controller = state.controller.get() ?: return
        val button = state.button.get() ?: return
        val prefs = modulePrefs
        val enabled = !state.failed && HookConfig.safeGetBoolean(
            prefs,
            "lock_pin_auto_confirm",
            false
        )
        val target = HookConfig.safeGetInt(prefs, "lock_pin_length", 6)
        val apply = enabled && PinAutoConfirmPolicy.applies(true, target, storedLength(controller))
        if (apply) {
            // Saves the visibility only on the switch into managed, so later refreshes don't
            // record the already hidden INVISIBLE value.
            if (!state.managed) state.originalVisibility = button.visibility
            button.visibility = View.INVISIBLE
            state.target = target
            state.managed = true
        } else restore(state)
    }

    /**
     * Any reflection failure or a negative user id yields -1, which is what the policy then
     * receives.
     */
    private fun storedLength(controller: Any): Int = runCatching {
        val utilities = XposedHelpers.getObjectField(controller, "mLockPatternUtils")
        val user = selectedUserId(controller)
        if (user < 0) -1 else (XposedHelpers.callMethod(utilities, "getPinLength", user) as Number)
            .toInt()
    }.getOrDefault(-1)

    /**
     * Tries each field and method pair in order, and the first one that returns a number wins. The
     * return inside the lambda exits selectedUserId itself. Failed pairs are swallowed; only the
     * static fallback can throw.
     */
    private fun selectedUserId(controller: Any): Int {
        listOf(
            "mSelectedUserInteractor" to "getSelectedUserId",
            "mUserInteractor" to "getSelectedUserId",
            "mUserTracker" to "getUserId"
        ).forEach { (fieldName, methodName) ->
            runCatching {
                val source = XposedHelpers.getObjectField(controller, fieldName)
                return (XposedHelpers.callMethod(source, methodName) as Number).toInt()
            }
        }
        val monitor = Class.forName("com.android.keyguard.KeyguardUpdateMonitor", false, appClassLoader)
        return (XposedHelpers.callStaticMethod(monitor, "getCurrentUser") as Number).toInt()
    }

    /**
     * Reads the field directly; a missing field or a non-CharSequence value throws, which attach
     * uses as its early check.
     */
    private fun enteredLength(entry: View): Int {
        val text = XposedHelpers.getObjectField(entry, "mText") as CharSequence
        return text.length
    }

    /**
     * Puts back the saved visibility only if this state hid the button, and leaves the button
     * alone otherwise.
     */
    private fun restore(state: State) {
        if (state.managed) state.button.get()?.visibility = state.originalVisibility
        state.managed = false
        state.appending = false
        state.submitted = false
    }
    /**
     * failed is never cleared, so refresh keeps this state unmanaged from then on. A restore error
     * is logged under its own stage so the original error is still reported.
     */
    private fun fail(state: State, stage: String, error: Throwable) {
        state.failed = true
        runCatching { restore(state) }.onFailure { report("restore", it) }
        report(stage, error)
    }

    private fun report(stage: String, error: Throwable) {
        if (reported.add(stage)) ErrorLogger.log(TAG, "LockPinAutoConfirm $stage", error)
    }

    /**
     * Weak references keep keyguard objects collectable; once the controller or button is gone,
     * refresh returns without changes.
     */
    private class State(controller: Any, entry: View, button: View) {
        val controller = WeakReference(controller)
        val entry = WeakReference(entry)
        val button = WeakReference(button)
        var originalVisibility = button.visibility
        /**
         * Stays 0 until refresh first manages the state.
         */
        var target = 0
        var managed = false
        var appending = false
        var submitted = false
        var failed = false
    }
}
