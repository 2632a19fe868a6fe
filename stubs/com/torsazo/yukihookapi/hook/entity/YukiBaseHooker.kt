/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the base of every hooker object. Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.entity

import com.torsazo.yukihookapi.hook.param.PackageParam

/** Runs through PackageParam.loadHooker, which gives it the loading package's state first. */
abstract class YukiBaseHooker : PackageParam() {

    abstract fun onHook()
}
