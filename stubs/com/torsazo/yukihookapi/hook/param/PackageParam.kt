/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the hooks' view of the loading app. Native method patching is not rebuilt: hooks go to
 * the Xposed stand-in (XposedBridge.hookMethod), which records them.
 *
 * How an entry runs hookers: for the package being loaded it makes
 *     PackageParam(PackageParamWrapper(lpparam.packageName, lpparam.classLoader, lpparam))
 * and calls loadHooker(hooker) on it; loadHooker logs the hooker, gives it this same state, then
 * runs its onHook(). A class or member that is missing is logged through XposedBridge.log, not thrown.
 */
package com.torsazo.yukihookapi.hook.param

import com.torsazo.kavaref.MemberResolver
import com.torsazo.yukihookapi.hook.core.HookCreator
import com.torsazo.yukihookapi.hook.core.YukiMemberHookCreator
import com.torsazo.yukihookapi.hook.core.placeYukiHook
import com.torsazo.yukihookapi.hook.entity.YukiBaseHooker
import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

/** What the entry knows of the app being loaded. */
class PackageParamWrapper(
    val packageName: String,
    val appClassLoader: ClassLoader?,
    val lpparam: XC_LoadPackage.LoadPackageParam?,
)

open class PackageParam(internal var wrapper: PackageParamWrapper? = null) {

    /** The loading app's class loader; null until an entry has given the state. */
    val appClassLoader: ClassLoader?
        get() = wrapper?.appClassLoader

    fun prefs(name: String) = YukiHookPrefsBridge.from(name)

    /** A class by name, looked up only when hooked. */
    fun findClass(name: String, loader: ClassLoader? = appClassLoader) = HookClass(name, loader)

    fun loadHooker(hooker: YukiBaseHooker) {
        XposedBridge.log("YukiHookAPI: loading hooker ${hooker.javaClass.simpleName} in ${wrapper?.packageName}")
        hooker.wrapper = wrapper
        hooker.onHook()
    }

    fun HookClass.hook(initiate: YukiMemberHookCreator.() -> Unit) {
        val creator = YukiMemberHookCreator().apply(initiate)
        val hookClass = XposedHelpers.findClassIfExists(name, loader)
        if (hookClass == null) {
            XposedBridge.log("YukiHookAPI: class $name not found in ${wrapper?.packageName}")
        } else {
            creator.placeHooks(hookClass)
        }
    }

    fun Class<*>.hook(initiate: YukiMemberHookCreator.() -> Unit) {
        YukiMemberHookCreator().apply(initiate).placeHooks(this)
    }

    /** Hooks the one member a KavaRef result stands for. */
    fun MemberResolver.hook(initiate: HookCreator.() -> Unit) {
        val creator = HookCreator().apply(initiate)
        placeYukiHook(self, creator.beforeCallback, creator.afterCallback)
    }
}

class HookClass internal constructor(internal val name: String, internal val loader: ClassLoader?)
