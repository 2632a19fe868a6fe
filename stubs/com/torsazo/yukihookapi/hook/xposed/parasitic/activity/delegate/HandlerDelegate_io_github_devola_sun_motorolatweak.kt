/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers (the generated HandlerDelegateImpl_Impl): a Handler.Callback that hands each message to
 * the callback it wraps. Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate

import android.os.Handler
import android.os.Message

class HandlerDelegate_io_github_devola_sun_motorolatweak(private val baseInstance: Handler.Callback?) : Handler.Callback {

    override fun handleMessage(msg: Message) = baseInstance?.handleMessage(msg) ?: false
}
