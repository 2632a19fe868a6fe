/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers (the generated IActivityManagerProxyImpl_Impl): an InvocationHandler that calls each
 * method on the instance it wraps. Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class IActivityManagerProxy_io_github_devola_sun_motorolatweak(private val instance: Any) : InvocationHandler {

    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? = method.invoke(instance, *(args ?: emptyArray()))
}
