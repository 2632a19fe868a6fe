/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the conditions of `method {}`, used by injectMember and by current(). Native method
 * patching is not rebuilt.
 */
package com.torsazo.yukihookapi.hook.core.finder

import java.lang.reflect.Method

/** All given conditions must hold; parameter types are exact, a String is a class name. */
class MethodRules internal constructor() {
    var name = ""
    private var paramTypes: Array<out Any>? = null
    private var paramCountRange: IntRange? = null
    private var searchSuperClasses = false
    private var onlySuperClasses = false

    fun param(vararg paramType: Any) {
        paramTypes = paramType
    }

    fun emptyParam() {
        paramTypes = emptyArray()
    }

    var paramCount: Int
        get() = paramCountRange?.first ?: -1
        set(value) {
            paramCountRange = value..value
        }

    fun paramCount(numRange: IntRange) {
        paramCountRange = numRange
    }

    /** Also searches the superclasses (up to, not including, Object); with true only them. */
    fun superClass(isOnlySuperClass: Boolean = false) {
        searchSuperClasses = true
        onlySuperClasses = isOnlySuperClass
    }

    /** Matching declared methods, the class first, then each superclass searched. */
    internal fun findIn(hookClass: Class<*>, withSuperClasses: Boolean = searchSuperClasses): List<Method> {
        val classes = if (withSuperClasses) {
            generateSequence(hookClass) { it.superclass }.takeWhile { it != Any::class.java }
                .drop(if (onlySuperClasses) 1 else 0).toList()
        } else {
            listOf(hookClass)
        }
        return classes.flatMap { it.declaredMethods.filter(::matches) }
    }

    private fun matches(method: Method): Boolean {
        val types = method.parameterTypes
        val wanted = paramTypes
        return (name.isEmpty() || method.name == name) &&
            (paramCountRange?.contains(types.size) ?: true) &&
            (wanted == null || wanted.size == types.size &&
                wanted.indices.all { wanted[it] == types[it] || wanted[it] == types[it].name })
    }

    override fun toString() = "name=$name, param=${paramTypes?.joinToString()}, paramCount=$paramCountRange"
}
