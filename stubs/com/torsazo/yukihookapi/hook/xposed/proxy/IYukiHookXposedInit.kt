/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers (HookEntry): the interface a module's hook entry implements. Native method patching is not
 * rebuilt.
 */
package com.torsazo.yukihookapi.hook.xposed.proxy

interface IYukiHookXposedInit {

    /** Called once for each package the framework loads; its encase {} picks that package's hookers. */
    fun onHook()
}
