/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers (HookEntry and the generated HookEntry_Impl): the entry side. The generated entry gives it
 * the module's package name and path, then, for each package the framework loads, runs the entry's
 * onHook() with that package's state; loadApp / loadSystem run their hookers only in their own
 * package. What the entry throws is logged through XposedBridge.log, not thrown. Native method
 * patching is not rebuilt.
 */
package com.torsazo.yukihookapi

import com.torsazo.yukihookapi.hook.param.PackageParam
import com.torsazo.yukihookapi.hook.param.PackageParamWrapper
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage

object YukiHookAPI {

    /** The module app's package name; the prefs bridge reads the settings from its data directory. */
    var modulePackageName = ""
        private set

    private var loadingPackage: PackageParamWrapper? = null

    /** Called by the generated entry when the framework starts the module (initZygote). */
    fun onModuleLoaded(packageName: String, modulePath: String?) {
        modulePackageName = packageName
        XposedBridge.log("YukiHookAPI: module $packageName loaded from $modulePath")
    }

    /** Called by the generated entry for each loaded package; [onHook] is the entry's onHook. */
    fun onPackageLoaded(lpparam: XC_LoadPackage.LoadPackageParam, onHook: () -> Unit) {
        loadingPackage = PackageParamWrapper(lpparam.packageName, lpparam.classLoader, lpparam)
        try {
            onHook()
        } catch (t: Throwable) {
            XposedBridge.log("YukiHookAPI: hooking ${lpparam.packageName} failed: $t")
        } finally {
            loadingPackage = null
        }
    }

    internal fun encase(initiate: EncaseParam.() -> Unit) {
        EncaseParam(loadingPackage ?: return).initiate()
    }
}

/** Receiver of encase {}: the package being loaded. */
class EncaseParam internal constructor(private val loading: PackageParamWrapper) : PackageParam(loading) {

    fun loadApp(name: String, initiate: PackageParam.() -> Unit) {
        if (loading.packageName == name) initiate()
    }

    /** The system framework (system_server), loaded as package "android". */
    fun loadSystem(initiate: PackageParam.() -> Unit) = loadApp("android", initiate)
}
