/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers (the generated HookEntry_YukiHookXposedInit): where the library hands Xposed events to the
 * module's own event listeners. This module registers none, so nothing is done here. Native method
 * patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.xposed.bridge.event.caller

import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.callbacks.XC_LoadPackage

object YukiXposedEventCaller {

    fun callInitZygote(sparam: IXposedHookZygoteInit.StartupParam) {
    }

    fun callHandleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
    }
}
