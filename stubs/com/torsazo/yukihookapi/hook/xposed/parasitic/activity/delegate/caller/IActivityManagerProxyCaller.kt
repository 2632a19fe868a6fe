/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers (the generated IActivityManagerProxyImpl_Impl). Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate.caller

object IActivityManagerProxyCaller {

    /** The class loader the library was loaded by. */
    val currentClassLoader: ClassLoader?
        get() = IActivityManagerProxyCaller::class.java.classLoader
}
