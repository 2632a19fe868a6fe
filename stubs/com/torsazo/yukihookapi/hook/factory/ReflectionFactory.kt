/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: `current()` reflection on an object. Fields and methods are searched in the object's
 * class and its superclasses. A missing one is logged through XposedBridge.log, and then reads give
 * the type's default, set() and call() do nothing. Native method patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.factory

import com.torsazo.yukihookapi.hook.core.finder.MethodRules
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Method

fun <T : Any> T.current() = CurrentClass(this)

inline fun <T : Any> T.current(initiate: CurrentClass.() -> Unit): T {
    current().initiate()
    return this
}

class CurrentClass internal constructor(private val bound: Any) {

    fun field(initiate: FieldRules.() -> Unit): FieldInstance {
        val name = FieldRules().apply(initiate).name
        val field = generateSequence<Class<*>>(bound.javaClass) { it.superclass }
            .firstNotNullOfOrNull { c -> c.declaredFields.firstOrNull { it.name == name } }
        if (field == null) XposedBridge.log("YukiHookAPI: field $name not found in ${bound.javaClass.name}")
        return FieldInstance(bound, field?.apply { isAccessible = true })
    }

    fun method(initiate: MethodRules.() -> Unit): MethodInstance {
        val rules = MethodRules().apply(initiate)
        val method = rules.findIn(bound.javaClass, withSuperClasses = true).firstOrNull()
        if (method == null) XposedBridge.log("YukiHookAPI: no method matching [$rules] in ${bound.javaClass.name}")
        return MethodInstance(bound, method?.apply { isAccessible = true })
    }
}

class FieldRules internal constructor() {
    var name = ""
}

class FieldInstance internal constructor(private val bound: Any, private val field: Field?) {

    fun set(any: Any?) {
        field?.set(bound, any)
    }

    fun any(): Any? = field?.get(bound)

    fun int() = any() as? Int ?: 0

    fun boolean() = any() as? Boolean ?: false

    fun string() = any() as? String ?: ""
}

class MethodInstance internal constructor(private val bound: Any, private val method: Method?) {

    fun call(vararg args: Any?): Any? = method?.invoke(bound, *args)
}
