/*
 * Creates a dynamic proxy for one given interface, defined in the class loader that
 * IActivityManagerProxyCaller reports, whose calls go to a handler wrapping the supplied instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate.impl

import com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate.IActivityManagerProxy_io_github_devola_sun_motorolatweak
import com.torsazo.yukihookapi.hook.xposed.parasitic.activity.delegate.caller.IActivityManagerProxyCaller
import java.lang.reflect.Proxy

/**
 * clazz must be a non-null interface visible to that loader, otherwise newProxyInstance throws.
 */
object IActivityManagerProxyImpl_Impl {

    // The class loader accessor is internal to the YukiHookAPI core module
    fun createWrapper(clazz: Class<*>?, instance: Any) = Proxy.newProxyInstance(
        IActivityManagerProxyCaller.currentClassLoader,
        arrayOf(clazz),
        IActivityManagerProxy_io_github_devola_sun_motorolatweak(instance)
    )
}
