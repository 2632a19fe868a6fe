package com.altarex.mod

import com.torsazo.yukihookapi.YukiHookAPI
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.callbacks.XC_LoadPackage

/**
 * The glue the hook library generates for HookEntry (HookEntry_YukiHookXposedInit calls it): gives
 * the library the module's package name and path, then runs HookEntry's hooks for each loaded package.
 */
object HookEntry_Impl {

    private const val modulePackageName = BuildConfig.APPLICATION_ID

    fun callInitZygote(sparam: IXposedHookZygoteInit.StartupParam) {
        YukiHookAPI.onModuleLoaded(modulePackageName, sparam.modulePath)
    }

    fun callHandleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        YukiHookAPI.onPackageLoaded(lpparam) { HookEntry.onHook() }
    }
}
