/*
 * Serves as an Xposed entry point: it forwards both the zygote-init and the package-load callbacks
 * first to HookEntry_Impl and then to YukiXposedEventCaller. The file-level suppression lets this
 * code reach YukiXposedEventCaller members that are not normally visible from here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.altarex.mod

import com.torsazo.yukihookapi.hook.xposed.bridge.event.caller.YukiXposedEventCaller
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.callbacks.XC_LoadPackage

class HookEntry_YukiHookXposedInit : IXposedHookZygoteInit, IXposedHookLoadPackage {

    override fun initZygote(sparam: IXposedHookZygoteInit.StartupParam) {
        HookEntry_Impl.callInitZygote(sparam)
        YukiXposedEventCaller.callInitZygote(sparam)
    }

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        HookEntry_Impl.callHandleLoadPackage(lpparam)
        YukiXposedEventCaller.callHandleLoadPackage(lpparam)
    }
}
