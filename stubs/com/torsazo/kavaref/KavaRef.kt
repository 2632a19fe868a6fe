/*
 * Stand-in for the KavaRef reflection library (com.torsazo.kavaref), written from this project's
 * callers (LauncherHooker): filters a class's declared methods and constructors. Hooking a result is
 * PackageParam's `hook {}` (the hook library stand-in); native method patching is not rebuilt.
 */
package com.torsazo.kavaref

import java.lang.reflect.Constructor
import java.lang.reflect.Member
import java.lang.reflect.Method
import kotlin.reflect.KClass

class KavaRef {
    companion object {
        fun Class<*>.resolve() = MemberScope(this)
    }
}

/** The declared members of one class (superclasses are not searched). */
class MemberScope internal constructor(private val declaringClass: Class<*>) {

    fun method(condition: MethodCondition.() -> Unit): List<MethodResolver> {
        val rules = MethodCondition().apply(condition)
        return declaringClass.declaredMethods
            .filter { (rules.name == null || it.name == rules.name) && rules.accepts(it.parameterTypes) }
            .map { MethodResolver(it) }
    }

    fun constructor(condition: ConstructorCondition.() -> Unit): List<ConstructorResolver> {
        val rules = ConstructorCondition().apply(condition)
        return declaringClass.declaredConstructors
            .filter { rules.accepts(it.parameterTypes) }
            .map { ConstructorResolver(it) }
    }
}

/** Every condition given must hold; parameter types are matched exactly and in order. */
open class MemberCondition internal constructor() {
    var parameterCount: Int? = null
    private var parameterTypes: List<Class<*>>? = null

    /** Takes Class or KClass; a KClass stands for its Java class (Boolean::class is boolean). */
    fun parameters(vararg types: Any) {
        parameterTypes = types.map { if (it is KClass<*>) it.java else it as Class<*> }
    }

    internal fun accepts(types: Array<Class<*>>) =
        (parameterCount == null || types.size == parameterCount) &&
            (parameterTypes == null || types.toList() == parameterTypes)
}

class MethodCondition internal constructor() : MemberCondition() {
    var name: String? = null
}

class ConstructorCondition internal constructor() : MemberCondition()

open class MemberResolver internal constructor(val self: Member)

class MethodResolver internal constructor(self: Method) : MemberResolver(self)

class ConstructorResolver internal constructor(self: Constructor<*>) : MemberResolver(self)
