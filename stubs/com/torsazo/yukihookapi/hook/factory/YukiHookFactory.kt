/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers (HookEntry): the `encase {}` an entry's onHook() is written with. Native method patching is
 * not rebuilt.
 */
package com.torsazo.yukihookapi.hook.factory

import com.torsazo.yukihookapi.EncaseParam
import com.torsazo.yukihookapi.YukiHookAPI
import com.torsazo.yukihookapi.hook.xposed.proxy.IYukiHookXposedInit

/** Runs [initiate] on the package being loaded. */
fun IYukiHookXposedInit.encase(initiate: EncaseParam.() -> Unit) = YukiHookAPI.encase(initiate)
