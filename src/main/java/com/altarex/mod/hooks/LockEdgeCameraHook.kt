/*
 * Installs one hook that runs before every ViewGroup.dispatchTouchEvent and passes each event to
 * handle, which tracks a single swipe in the shared gesture field. A DOWN near the right edge
 * opens a gesture, and each MOVE checks distance and direction and launches the camera at most
 * once. UP or CANCEL clears the gesture, and any event seen while the keyguard is unlocked
 * discards it.
 */
package com.altarex.mod.hooks

import android.app.KeyguardManager
import android.content.Intent
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.altarex.mod.ErrorLogger
import com.altarex.mod.HookConfig
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import kotlin.math.abs

object LockEdgeCameraHook : YukiBaseHooker() {
    private const val TAG = "AltaRexMod"
    /**
     * One field is shared by every hooked ViewGroup, and nested parents each see the same event,
     * so they all read and reset this single state.
     */
    private var gesture: Gesture? = null

    override fun onHook() {
        runCatching {
            XposedBridge.hookAllMethods(
                ViewGroup::class.java,
                "dispatchTouchEvent",
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        // Errors are logged instead of thrown, so a failing gesture check cannot
                        // break touch dispatch.
                        runCatching {
                            handle(param)
                        }.onFailure {
                            ErrorLogger.log(TAG, "Lock edge camera gesture failed", it)
                        }
                    }
                },
            )
        }.onFailure {
            ErrorLogger.log(TAG, "Lock edge camera hook install failed", it)
        }
    }

    // A leftward swipe starting at the right screen edge on the keyguard opens the secure camera.
    private fun handle(param: XC_MethodHook.MethodHookParam) {
        if (!HookConfig.safeGetBoolean(modulePrefs, "lock_edge_camera", false)) return
        val view = param.thisObject as? View ?: return
        val event = param.args.firstOrNull() as? MotionEvent ?: return
        val context = view.context
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        if (keyguard?.isKeyguardLocked != true) {
            gesture = null
            return
        }
        val displayWidth = context.resources.displayMetrics.widthPixels
        // The edge zone and the required travel scale with density: at density 3, a DOWN within 72
        // px of the right edge qualifies, and the swipe must cover 288 px.
        val edge = 24f * context.resources.displayMetrics.density
        val travel = 96f * context.resources.displayMetrics.density
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gesture = if (event.rawX >= displayWidth - edge) {
                    Gesture(event.rawX, event.rawY)
                } else {
                    null
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val state = gesture ?: return
                val leftwardTravel = state.startX - event.rawX
                val verticalTravel = abs(event.rawY - state.startY)
                // The swipe must be mostly horizontal: 300 px leftward with 150 px vertical passes
                // because 300 > 225, and the triggered flag blocks repeat launches.
                if (
                    leftwardTravel >= travel &&
                    leftwardTravel > verticalTravel * 1.5f &&
                    !state.triggered
                ) {
                    state.triggered = true
                    context.startActivity(
                        Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        )
                    )
                }
                // Setting a result skips the original dispatch, so after the launch the rest of
                // the swipe never reaches the keyguard views.
                if (state.triggered) param.result = true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                // The ending event is also consumed when the camera fired, and the state is reset
                // for the next DOWN.
                val state = gesture
                gesture = null
                if (state?.triggered == true) param.result = true
            }
        }
    }

    private data class Gesture(
        val startX: Float,
        val startY: Float,
        var triggered: Boolean = false,
    )
}
